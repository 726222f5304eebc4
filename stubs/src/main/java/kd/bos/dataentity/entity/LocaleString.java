// Stand-in for the platform's LocaleString: a text by language, read in the current language (zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        String v = get(LANG);
        return v != null ? v : values().stream().findFirst().orElse(null);
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
