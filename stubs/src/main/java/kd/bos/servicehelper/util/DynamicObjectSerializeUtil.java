// Stand-in for the platform's DynamicObjectSerializeUtil: records to JSON text and back.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Writes records as a fastjson list of field maps, with references reduced to entity name and id;
 * the type argument is ignored, unlike the platform's type-driven serializer.
 */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] records, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : records) {
            list.add(o instanceof DynamicObject ? toMap((DynamicObject) o) : o);
        }
        return JSON.toJSONString(list, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
    }

    private static Map<String, Object> toMap(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : record.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("_entity", ((DynamicObject) v).getDataEntityType().getName());
                ref.put("id", ((DynamicObject) v).getPkValue());
                v = ref;
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
