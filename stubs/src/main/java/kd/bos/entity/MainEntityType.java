// Stand-in for the platform's MainEntityType: a bill or base-data type with its entries and all their fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item != null) {
                    collectEntities(item, all);
                }
            }
        }
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    /** A field by name, or by "entry.field", in this type or any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            EntityType entry = getAllEntities().get(name.substring(0, dot));
            return entry == null ? null : entry.getProperty(name.substring(dot + 1));
        }
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
