// Stand-in for the sharding engine's hooks for parallel worker threads; the project implements it.
package kd.bos.xdb;

public interface ParallelExecuteContext {

    void init();

    void setup();

    void clear();

    boolean useArchiveRoute(String dbRoute);

    boolean writtenInTX(String routeKey, String querySQL);
}
