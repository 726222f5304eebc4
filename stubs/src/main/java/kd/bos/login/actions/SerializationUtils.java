// Stand-in for the platform's login-module JSON helper: objects to JSON text and back.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
