// Stand-in for the platform's PageCache: the string map of one page, shared by every holder of the page id.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        synchronized (PAGES) {
            values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
        }
    }

    public PageCache(Object pageId) {
        this(String.valueOf(pageId));
    }

    public static void release(String pageId) {
        synchronized (PAGES) {
            PAGES.remove(pageId);
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
