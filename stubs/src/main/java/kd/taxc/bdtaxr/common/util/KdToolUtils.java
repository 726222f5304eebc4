// Stand-in for the tax base module's list helper: sorts rows by the order of a field's values, then by a second field.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class KdToolUtils {

    public static DynamicObjectCollection customSortList(String field, List<?> order, String secondField, DynamicObjectCollection rows) {
        List<String> keys = new ArrayList<>();
        order.forEach(o -> keys.add(String.valueOf(o)));
        Comparator<DynamicObject> byOrder = Comparator.comparingInt(r -> {
            int index = keys.indexOf(String.valueOf(r.get(field)));
            return index < 0 ? Integer.MAX_VALUE : index;
        });
        Comparator<DynamicObject> bySecond = Comparator.comparing(r -> r.get(secondField) == null ? "" : String.valueOf(r.get(secondField)));
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(byOrder.thenComparing(bySecond));
        rows.clear();
        rows.addAll(sorted);
        return rows;
    }
}
