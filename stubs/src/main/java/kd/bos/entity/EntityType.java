// Stand-in for the platform's EntityType: an entity (or entry) type with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;
    private String alias;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public String getAlias() {
        // With no alias set, the stub makes one up from the name; the platform takes the table
        // name from metadata.
        return alias == null ? "t_" + getName() : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
