// Stand-in for the tax base module's (bdtaxr) rule filter service: expands assist-group values in a filter condition.
package kd.bos.service.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BdtaxrRuleFilterService {

    /**
     * A condition row on an assist-group field ("...assgrp...") names a group; it is widened to the group and its
     * sub-groups (bd_assistantdata_detail records whose parent is the group). Other rows stay as they are.
     */
    public String setAssgrpConditionJson(String conditionJson) {
        JSONObject condition = JSON.parseObject(conditionJson);
        JSONArray rows = condition == null ? null : condition.getJSONArray("FilterRow");
        if (rows == null) {
            return conditionJson;
        }
        for (Object one : rows) {
            JSONObject row = (JSONObject) one;
            String field = row.getString("FieldName");
            JSONArray values = row.getJSONArray("Value");
            if (field == null || !field.contains("assgrp") || values == null) {
                continue;
            }
            JSONArray widened = new JSONArray();
            for (Object v : values) {
                widened.add(v);
                Object id = v instanceof JSONObject ? ((JSONObject) v).get("Value") : v;
                if (!String.valueOf(id).matches("-?\\d+")) {
                    continue;
                }
                for (DynamicObject child : BusinessDataServiceHelper.load("bd_assistantdata_detail", "id",
                        new QFilter[]{new QFilter("parent", "=", Long.valueOf(String.valueOf(id)))})) {
                    JSONObject added = new JSONObject();
                    added.put("Value", String.valueOf(child.getPkValue()));
                    widened.add(v instanceof JSONObject ? added : String.valueOf(child.getPkValue()));
                }
            }
            row.put("Value", widened);
        }
        return condition.toJSONString();
    }
}
