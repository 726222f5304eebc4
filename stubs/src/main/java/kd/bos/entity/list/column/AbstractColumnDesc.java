// Stand-in for the platform's AbstractColumnDesc: a shown column of a list or grid (key and field key).
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {

    private final String key;
    private final String fieldKey;

    protected AbstractColumnDesc(String key, String fieldKey) {
        this.key = key;
        this.fieldKey = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String toString() {
        return key;
    }
}
