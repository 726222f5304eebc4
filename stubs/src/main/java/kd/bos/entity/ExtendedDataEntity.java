// Stand-in for the platform's ExtendedDataEntity: a record handed to a validator, with its position.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }
}
