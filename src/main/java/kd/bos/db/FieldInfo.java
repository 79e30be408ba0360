/*
 * Mutable description of one table column, filled in through setters. Only the name and the data
 * type can be read back, and those are what the example prints from DB.getFieldInfo.
 */
package kd.bos.db;

/**
 * 表字段信息。
 */
public class FieldInfo {

    private String fieldName;
    private String dataType;
    private int fieldId;
    /**
     * Held as a long, so lengths above Integer.MAX_VALUE still fit.
     */
    private long dataLength;
    private int dataPrecision;
    private int dataScale;
    private String dataDefault;
    private boolean nullable;
    private String fieldComment;
    /** java.sql.Types中的类型 */
    private int jdbcDataType;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public void setDataDefault(String dataDefault) {
        this.dataDefault = dataDefault;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    /**
     * Expects a java.sql.Types constant such as Types.VARCHAR, not a database type name.
     */
    public void setJDBCDataType(int jdbcDataType) {
        this.jdbcDataType = jdbcDataType;
    }
}
