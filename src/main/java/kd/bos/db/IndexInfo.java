/*
 * Describes one index by name and its fields in order. addIndexFieldInfo appends to the list
 * passed to the constructor, so that list must be mutable, and the caller sees every addition.
 */
package kd.bos.db;

import java.util.List;

/**
 * 索引信息：索引名及按顺序的索引字段。
 */
public class IndexInfo {

    private final String indexName;

    private final List<IndexFieldInfo> indexFieldInfos;

    public IndexInfo(String indexName, List<IndexFieldInfo> indexFieldInfos) {
        this.indexName = indexName;
        this.indexFieldInfos = indexFieldInfos;
    }

    public String getIndexName() {
        return indexName;
    }

    public void addIndexFieldInfo(IndexFieldInfo indexFieldInfo) {
        indexFieldInfos.add(indexFieldInfo);
    }

    /**
     * 索引字段：字段名及排序方式（ASC/DESC）。
     */
    public static class IndexFieldInfo {

        private final String fieldName;

        private final String sortType;

        public IndexFieldInfo(String fieldName, String sortType) {
            this.fieldName = fieldName;
            this.sortType = sortType;
        }
    }
}
