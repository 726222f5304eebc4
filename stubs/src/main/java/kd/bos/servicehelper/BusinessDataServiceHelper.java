// Stand-in for the platform's BusinessDataServiceHelper: loads whole records (references and entries as nested
// records) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub: every matching record comes back whole from the
     * store, while the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return DataStore.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> all = DataStore.load(entityName, filters, orderBy, -1);
        int from = Math.min(all.size(), pageIndex * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return byPks(pks, type.getName()).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, Object[] pks) {
        return byPks(pks, entityName).toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> byPks(Object[] pks, String entityName) {
        List<DynamicObject> list = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = DataStore.find(entityName, pk);
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return DataStore.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.load(entityName, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * No cache is involved in this stub; this reads the store exactly as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(byPks(pks, entityName));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : list) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
