// Stand-in for the platform's DynamicObject: a map-backed record made by entity name; entries and base-data
// references are nested records, an unset decimal reads 0 and an unknown entry is created empty.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.DataStore;

@JSONType(serializer = DynamicObjectJson.class)
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The keys this record holds a value for. */
    public Map<String, Object> getValueMap() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperty(key) != null;
    }

    public Object get(String key) {
        Object v = values.get(key);
        if (v != null || values.containsKey(key)) {
            return v;
        }
        int dot = key.indexOf('.');
        if (dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, dot))).get(key.substring(dot + 1));
        }
        IDataEntityProperty p = type.getProperty(key);
        if (p != null && !p.getName().equals(key) && values.containsKey(p.getName())) {
            return values.get(p.getName());
        }
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(p.getName());
        }
        if (p instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (p instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (key.endsWith("_id") && key.length() > 3) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (ref != null) {
                return ref;
            }
            if (type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
                return 0L;
            }
        }
        return null;
    }

    public Object get(int index) {
        return get(nameAt(index));
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && key.length() > 3 && !values.containsKey(key)
                && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            set(key.substring(0, key.length() - 3), value);
            return;
        }
        IDataEntityProperty p = type.ensureProperty(key, value);
        if (p != null) {
            key = p.getName();
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = isZeroId(value) ? null : DataStore.ref(((BasedataProp) p).getBaseEntityId(), value);
        }
        if (value instanceof String && p instanceof kd.bos.entity.property.FieldProp
                && ((kd.bos.entity.property.FieldProp) p).getPropertyType() == OrmLocaleValue.class) {
            value = new OrmLocaleValue((String) value);
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getDynamicObjectType() == null) {
                rows.setDynamicObjectType(((DynamicCollectionProperty) p).getItemType());
            }
            rows.setParent(this);
        }
        values.put(key, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    private static boolean isZeroId(Object v) {
        return (v instanceof Number && ((Number) v).longValue() == 0L) || "".equals(v) || "0".equals(v);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return values.containsKey(key) ? null : "";
        }
        return DataStore.asString(v);
    }

    public String getString(int index) {
        return getString(nameAt(index));
    }

    public long getLong(int index) {
        return getLong(nameAt(index));
    }

    public int getInt(int index) {
        return getInt(nameAt(index));
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(nameAt(index));
    }

    public boolean getBoolean(int index) {
        return getBoolean(nameAt(index));
    }

    public Date getDate(int index) {
        return getDate(nameAt(index));
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(nameAt(index));
    }

    private String nameAt(int index) {
        return type.getProperties().get(index).getName();
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String key) {
        return DataStore.toLong(get(key));
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String key) {
        return (int) DataStore.toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        BigDecimal d = DataStore.toBigDecimal(get(key));
        return d == null ? BigDecimal.ZERO : d;
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String key) {
        return DataStore.toBoolean(get(key));
    }

    public Date getDate(String key) {
        return DataStore.toDate(get(key));
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new OrmLocaleValue(v == null ? "" : String.valueOf(v));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(key);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : key;
        return isZeroId(v) ? null : DataStore.ref(entity, v);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = key.indexOf('.');
        if (v == null && dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, dot))).getDynamicObjectCollection(key.substring(dot + 1));
        }
        IDataEntityProperty p = type.getProperty(key);
        DynamicObjectType itemType;
        if (p instanceof DynamicCollectionProperty) {
            itemType = ((DynamicCollectionProperty) p).getItemType();
        } else {
            itemType = type.newEntryType(key);
            p = type.ensureProperty(key, new DynamicObjectCollection(itemType, null));
        }
        DynamicObjectCollection rows = p instanceof MulBasedataProp
                ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                if (o instanceof DynamicObject) {
                    rows.add((DynamicObject) o);
                }
            }
        }
        values.put(key, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
