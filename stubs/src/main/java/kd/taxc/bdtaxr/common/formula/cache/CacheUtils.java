// Stand-in for the tax base module's formula result cache: the computed cell values of a page, kept as JSON in its
// page cache.
package kd.taxc.bdtaxr.common.formula.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;

public class CacheUtils {

    public static final String DATA_RESULT = "formula_dataresult";
    private static final CacheUtils INSTANCE = new CacheUtils();

    public static CacheUtils getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getDataResult(IPageCache cache) {
        String json = cache == null ? null : cache.get(DATA_RESULT);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {});
    }

    public void setDataResult(IPageCache cache, Map<String, String> data) {
        if (cache == null) {
            return;
        }
        if (data == null) {
            cache.remove(DATA_RESULT);
        } else {
            cache.put(DATA_RESULT, JSON.toJSONString(data));
        }
    }

    public void deleteCache(IPageCache cache) {
        if (cache != null) {
            cache.remove(DATA_RESULT);
        }
    }
}
