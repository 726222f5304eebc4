// Stand-in for the platform's DynamicProperty: a property that reads and writes a DynamicObject by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return propertyType == null ? Object.class : propertyType;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
