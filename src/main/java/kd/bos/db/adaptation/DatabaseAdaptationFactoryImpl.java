/*
 * Maps a database type to its adaptation helpers. URL creators are two instances built once per
 * factory and returned on every call, and they cover only PostgreSQL and GaussDB. Temp-table
 * operators are passed straight through from PKTempTableOperatorFactory.
 */
package kd.bos.db.adaptation;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreatorGaussDBImpl;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreatorPGImpl;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;

public class DatabaseAdaptationFactoryImpl implements DatabaseAdaptationFactory {
    private final DataSourceURLCreator pgDataSourceURLCreator=new DataSourceURLCreatorPGImpl();
    private final DataSourceURLCreator gaussDBDataSourceURLCreator=new DataSourceURLCreatorGaussDBImpl();

    @Override
    public DataSourceURLCreator getDataSourceURLCreator(DBType dbType) {
        switch (dbType) {
            case PostgreSQL:
                return pgDataSourceURLCreator;
            case GaussDB:
                return gaussDBDataSourceURLCreator;
            default:
                // Every other database type has no URL creator here and fails at once with
                // UnsupportedOperationException.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public PKTempTableOperator getPKTemptableOperator(DBType dbType) {
        return PKTempTableOperatorFactory.get(dbType);
    }
}
