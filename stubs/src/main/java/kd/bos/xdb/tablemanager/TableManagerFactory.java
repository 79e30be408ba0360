// Stand-in for the sharding engine's table-manager factory type; the project implements it.
package kd.bos.xdb.tablemanager;

public interface TableManagerFactory {

    TableManager getTableManager();
}
