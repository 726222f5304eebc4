// Stand-in for the platform's DynamicObjectType: a named record type whose properties grow as fields are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
        return property;
    }

    /** The property under a name, made from the kind of value when the type does not know it yet. */
    public IDataEntityProperty ensureProperty(String key, Object value) {
        IDataEntityProperty p = properties.get(key);
        boolean untyped = p != null && p.getClass() == FieldProp.class && p.getPropertyType() == Object.class;
        if ((p != null && !(untyped && value != null)) || key == null || key.isEmpty()) {
            return p;
        }
        if (untyped) {
            key = p.getName();
        }
        DynamicProperty made;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            made = new EntryProp(key, itemType != null ? itemType : newEntryType(key));
        } else if (value instanceof DynamicObject) {
            made = new BasedataProp(key, ((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof BigDecimal) {
            made = new DecimalProp(key);
        } else if (value instanceof Date) {
            made = new DateTimeProp(key);
        } else if (value instanceof Boolean) {
            made = new BooleanProp(key);
        } else if (value instanceof Long || value instanceof Integer) {
            made = new LongProp(key);
        } else if (value instanceof String) {
            made = new TextProp(key);
        } else {
            made = new FieldProp(key, value == null ? Object.class : value.getClass());
        }
        return addProperty(made);
    }

    public EntryType newEntryType(String entryName) {
        EntryType t = new EntryType(entryName);
        t.setParent(this);
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
