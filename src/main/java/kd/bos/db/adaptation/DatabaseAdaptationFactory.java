/*
 * Contract for getting helpers for a database type: a data-source URL creator and a primary-key
 * temp table operator.
 */
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.db.pktemptable.table.PKTempTableOperator;

public interface DatabaseAdaptationFactory {
    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType);
    public PKTempTableOperator getPKTemptableOperator(DBType dbType);
}
