// Stand-in for the tax base module's page-cache reader: a JSON value of the page cache as an object.
package kd.taxc.bdtaxr.common.util.tree;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

public class TreeUtils {

    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }
}
