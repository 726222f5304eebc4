// Stand-in for the tax base module's data source field roles: for a data source (tctb_custom_datasource) the field that
// plays each role ("orgstate" organisation, "datastate" date, "monthstate" month, "yearstate" year), from its entries
// (entryentity.fieldname, entryentity.fieldstate).
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RuleConfigUtils {

    public static Map<String, String> get(Long dataSourceId) {
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource",
                "entryentity.fieldname as fieldname, entryentity.fieldstate as fieldstate",
                new QFilter[]{new QFilter("id", "=", dataSourceId)})) {
            String state = row.getString("fieldstate");
            if (state != null && !state.isEmpty()) {
                map.put(state, row.getString("fieldname"));
            }
        }
        return map;
    }
}
