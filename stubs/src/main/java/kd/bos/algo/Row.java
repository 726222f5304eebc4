// Stand-in for the platform's algo Row: one row of a DataSet, read by field name (any case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int i) {
        return (String) DataType.StringType.convert(values[i]);
    }

    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    public Integer getInteger(int i) {
        return (Integer) DataType.IntegerType.convert(values[i]);
    }

    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    public Long getLong(int i) {
        return (Long) DataType.LongType.convert(values[i]);
    }

    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    public BigDecimal getBigDecimal(int i) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[i]);
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.getFieldIndex(field));
    }

    public Boolean getBoolean(int i) {
        return (Boolean) DataType.BooleanType.convert(values[i]);
    }

    public Boolean getBoolean(String field) {
        return getBoolean(meta.getFieldIndex(field));
    }

    public Date getDate(int i) {
        return (Date) DataType.DateType.convert(values[i]);
    }

    public Date getDate(String field) {
        return getDate(meta.getFieldIndex(field));
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
