// Stand-in for the tax base module's record copier: copies field values between records (header with id, or all without ids).
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {

    // Copies the header fields with the id (no entries): the copy stands for the same record in another entity.
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.getValueMap().entrySet()) {
            if (!(entry.getValue() instanceof DynamicObjectCollection)) {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }

    // Copies all fields and entry rows; the copies get no ids (they become new rows when saved).
    public static void copyDynamicObjectWithoutEntityid(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.getValueMap().entrySet()) {
            if ("id".equals(entry.getKey())) {
                continue;
            }
            if (entry.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                    copyDynamicObjectWithoutEntityid(row, rows.addNew());
                }
            } else {
                target.set(entry.getKey(), entry.getValue());
            }
        }
    }
}
