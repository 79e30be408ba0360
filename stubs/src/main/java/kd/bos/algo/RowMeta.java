// Stand-in for the platform's data-set row layout: ordered fields, looked up by name without case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = this.fields.length - 1; i >= 0; i--) {
            indexes.put(this.fields[i].getName().toUpperCase(Locale.ENGLISH), i);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldIndex(String name) {
        Integer index = name == null ? null : indexes.get(name.toUpperCase(Locale.ENGLISH));
        if (index == null) {
            throw new IllegalArgumentException("No field named " + name + " in the row meta.");
        }
        return index;
    }
}
