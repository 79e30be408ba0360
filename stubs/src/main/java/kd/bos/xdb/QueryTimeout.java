// Stand-in for the sharding engine's query-timeout scope.
package kd.bos.xdb;

public interface QueryTimeout extends AutoCloseable {

    int getSeconds();

    @Override
    void close();
}
