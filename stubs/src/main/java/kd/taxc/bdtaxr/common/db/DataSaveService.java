// Stand-in for the tax base module's declaration data writer: cell values keyed "entity#row#field" are written to the
// records of each table row ("entity#row#id" names an existing record; new rows are linked to the main record by sbbid
// and numbered by ewblxh).
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataSaveService {

    public static void mapToTable(String mainEntity, Map<String, String> values) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String[] parts = entry.getKey().split("#");
            if (parts.length != 3) {
                continue;
            }
            rows.computeIfAbsent(parts[0] + "#" + parts[1], k -> new LinkedHashMap<>()).put(parts[2], entry.getValue());
        }
        String mainId = values.get(mainEntity + "#1#id");
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            String[] key = row.getKey().split("#");
            Map<String, String> fields = row.getValue();
            String id = fields.remove("id");
            DynamicObject record = id != null && !id.isEmpty() && !"0".equals(id)
                    ? BusinessDataServiceHelper.loadSingle(Long.valueOf(id), key[0]) : null;
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(key[0]);
                if (!key[0].equals(mainEntity) && mainId != null) {
                    record.set("sbbid", Long.valueOf(mainId));
                    record.set("ewblxh", key[1]);
                }
            }
            for (Map.Entry<String, String> field : fields.entrySet()) {
                record.set(field.getKey(), typed(record.get(field.getKey()), field.getValue()));
            }
            changed.add(record);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    // Keeps the type of a decimal field; other values stay text.
    private static Object typed(Object current, String value) {
        if (current instanceof BigDecimal) {
            return value == null || value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
        }
        return value;
    }
}
