// Stand-in for the tax base module's value conversion rules: source value -> {rule id -> {target field -> values}},
// read from the value rule (ttc_value_rules, entries: sourcevalue, targetfield, targetvalue).
package kd.taxc.bdtaxr.common.helper.ttc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ValueRulesServiceHelper {

    public static TaxResult<Map<String, Map<String, Map<String, List<String>>>>> queryTargetValueBySourceValue(
            Long orgId, Long taxSystemId, Long ruleId, List<String> sourceValues) {
        Map<String, Map<String, Map<String, List<String>>>> data = new HashMap<>();
        QFilter filter = new QFilter("id", "=", ruleId).and(new QFilter("entryentity.sourcevalue", "in", sourceValues));
        for (DynamicObject row : QueryServiceHelper.query("ttc_value_rules",
                "entryentity.sourcevalue as sourcevalue, entryentity.targetfield as targetfield, entryentity.targetvalue as targetvalue",
                new QFilter[]{filter})) {
            String source = row.getString("sourcevalue");
            if (!sourceValues.contains(source)) {
                continue;
            }
            String target = row.getString("targetfield") == null ? "targetvalue" : row.getString("targetfield");
            data.computeIfAbsent(source, k -> new HashMap<>()).computeIfAbsent(String.valueOf(ruleId), k -> new HashMap<>())
                    .computeIfAbsent(target, k -> new ArrayList<>()).add(row.getString("targetvalue"));
        }
        for (String source : sourceValues) {
            data.computeIfAbsent(source, k -> new HashMap<>());
        }
        TaxResult<Map<String, Map<String, Map<String, List<String>>>>> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}
