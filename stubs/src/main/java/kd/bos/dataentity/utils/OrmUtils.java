// Stand-in for the platform's OrmUtils: the type describing a plain Java class.
package kd.bos.dataentity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    private static final Map<IDataEntityType, Class<?>> CLASSES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        DynamicObjectType type = new DynamicObjectType(cls.getSimpleName());
        CLASSES.put(type, cls);
        return type;
    }

    public static Class<?> classOf(IDataEntityType type) {
        return CLASSES.getOrDefault(type, Map.class);
    }
}
