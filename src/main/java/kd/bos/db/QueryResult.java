/*
 * Pairs a query's result with the QueryResource that still has to be released once the result is
 * used; both are fixed when it is built.
 */
package kd.bos.db;

/**
 * 查询结果及其延迟释放的资源（结果未读完时连接等仍占用，由resource释放；已释放时为null）。
 */
final class QueryResult<T> {

    private final T result;

    private final QueryResource resource;

    QueryResult(T result, QueryResource resource) {
        this.result = result;
        this.resource = resource;
    }

    T getResult() {
        return result;
    }

    QueryResource getResource() {
        return resource;
    }
}
