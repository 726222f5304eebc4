// Stand-in for the platform's TableValueSetter: values of several new entry rows, by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableValueSetter {

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final Set<String> fields = new LinkedHashSet<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            this.fields.add(field);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        int i = 0;
        for (String field : fields) {
            if (i < values.length) {
                row.put(field, values[i++]);
            }
        }
        rows.add(row);
    }

    public void set(String field, Object value, int rowIndex) {
        fields.add(field);
        while (rows.size() <= rowIndex) {
            rows.add(new HashMap<>());
        }
        rows.get(rowIndex).put(field, value);
    }

    public Object get(String field, int rowIndex) {
        return rowIndex < rows.size() ? rows.get(rowIndex).get(field) : null;
    }

    public int getCount() {
        return rows.size();
    }

    public Set<String> getFields() {
        return fields;
    }
}
