// Stand-in for the tax base module's formula definition cache: the formulas and parameters of the template last
// computed on a page, kept as JSON in its page cache.
package kd.taxc.bdtaxr.common.formula.service;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;

public class CacheFormulaService {

    public static final String FORMULAS = "formula_formulas";
    public static final String PARAMS = "formula_params";

    public static Map<String, String> getFormulas(IPageCache cache) {
        String json = cache == null ? null : cache.get(FORMULAS);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {});
    }

    public static Map<String, Object> getParams(IPageCache cache) {
        String json = cache == null ? null : cache.get(PARAMS);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, Object>>() {});
    }

    public static void setFormulas(IPageCache cache, Map<String, String> formulas, Map<String, Object> params) {
        if (cache != null) {
            cache.put(FORMULAS, JSON.toJSONString(formulas));
            cache.put(PARAMS, JSON.toJSONString(params));
        }
    }

    public static void deleteCache(IPageCache cache) {
        if (cache != null) {
            cache.remove(FORMULAS);
            cache.remove(PARAMS);
        }
    }
}
