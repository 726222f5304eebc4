// Stand-in for the platform's FilterColumn: one field of a list's filter panel with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {

    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<?> values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }
}
