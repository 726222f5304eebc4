// Stand-in for the tax base module's filter builder: turns a saved filter condition (JSON "FilterCondition" with
// FilterRow: FieldName, CompareType, Value / BaseDataIds, Logic, brackets) into a QFilter.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    public static QFilter buildFilter(String conditionJson, String entityName) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        JSONArray rows = JSON.parseObject(conditionJson).getJSONArray("FilterRow");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return parse(rows, new int[]{0});
    }

    // Rows left to right; a row's Logic ("0" and, "1" or) joins it to the next row; brackets group.
    private static QFilter parse(JSONArray rows, int[] pos) {
        QFilter result = null;
        String logic = "0";
        while (pos[0] < rows.size()) {
            JSONObject row = rows.getJSONObject(pos[0]);
            QFilter term;
            int open = count(row.getString("LeftBracket"), '(');
            if (open > 0) {
                row.put("LeftBracket", row.getString("LeftBracket").substring(1));
                term = parse(rows, pos);
            } else {
                term = rowFilter(row);
                pos[0]++;
            }
            result = result == null ? term : "1".equals(logic) ? result.or(term) : result.and(term);
            logic = row.getString("Logic");
            int close = count(row.getString("RightBracket"), ')');
            if (close > 0) {
                row.put("RightBracket", row.getString("RightBracket").substring(1));
                return result;
            }
        }
        return result;
    }

    private static int count(String text, char c) {
        return text == null ? 0 : (int) text.chars().filter(ch -> ch == c).count();
    }

    private static QFilter rowFilter(JSONObject row) {
        String field = row.getString("FieldName");
        List<Object> values = new ArrayList<>();
        JSONArray ids = row.getJSONArray("BaseDataIds");
        if (ids != null && !ids.isEmpty()) {
            field = field.contains(".") ? field.substring(0, field.lastIndexOf('.')) : field;
            for (int i = 0; i < ids.size(); i++) {
                values.add(Long.valueOf(ids.getJSONObject(i).getString("Value")));
            }
        } else if (row.getJSONArray("Value") != null) {
            JSONArray array = row.getJSONArray("Value");
            for (int i = 0; i < array.size(); i++) {
                values.add(array.getJSONObject(i).getString("Value"));
            }
        }
        switch (row.getString("CompareType")) {
            case "17":
                return new QFilter(field, "in", values);
            case "18":
                return new QFilter(field, "not in", values);
            case "1103":
                return new QFilter(field, "is null", null).or(new QFilter(field, "=", ""));
            case "1104":
                return new QFilter(field, "is not null", null).and(new QFilter(field, "!=", ""));
            case "59":
                return new QFilter(field, "like", "%" + values.get(0) + "%");
            case "60":
                return new QFilter(field, "like", values.get(0) + "%");
            case "106":
                return new QFilter(field, "!=", values.get(0));
            case "33":
                return new QFilter(field, ">", values.get(0));
            case "37":
                return new QFilter(field, "<", values.get(0));
            default:
                return values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values);
        }
    }
}
