package kd.bos.db.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Column metadata of a table, read from the database's catalog.
 */
public interface IMeta {

    /**
     * @return every column in ordinal order; empty when the table does not exist
     */
    List<Column> queryColumns(DBRoute dbRoute, String table);
}
