// Stand-in for the platform's algo RowMeta: the ordered fields of a DataSet; names are found ignoring case.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public int getFieldIndex(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    int find(String name) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
