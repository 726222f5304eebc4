// Stand-in for the platform's app metadata: reads the app registry (app-registry.properties on the classpath).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class AppRegistry {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = AppRegistry.class.getClassLoader().getResourceAsStream("app-registry.properties")) {
            if (in != null) {
                PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The raw value of a key, or null. */
    public static String get(String key) {
        return PROPS.getProperty(key);
    }

    /** The comma-separated values of a key, trimmed; empty when the key is absent. */
    public static List<String> list(String key) {
        String value = get(key);
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /** The keys starting with a prefix (prefix removed) and their values. */
    public static java.util.Map<String, String> withPrefix(String prefix) {
        java.util.Map<String, String> result = new java.util.TreeMap<>();
        for (String key : PROPS.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), PROPS.getProperty(key).trim());
            }
        }
        return result;
    }

    /** Creates an instance of a registered class by name. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
