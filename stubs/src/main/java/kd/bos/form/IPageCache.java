// Stand-in for the platform's IPageCache: a string map kept per page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
