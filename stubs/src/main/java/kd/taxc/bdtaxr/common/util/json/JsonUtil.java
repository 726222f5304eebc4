// Stand-in for the tax base module's JSON utility, on fastjson.
package kd.taxc.bdtaxr.common.util.json;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }
}
