// Stand-in for the platform's data-set row: values by 0-based index or by field name.
package kd.bos.algo;

public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : String.valueOf(v);
    }

    default Integer getInteger(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    default Long getLong(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
