// Stand-in for the platform's ObjectUtils: emptiness and null checks of any value.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean anyNull(Object... values) {
        if (values == null) {
            return true;
        }
        for (Object v : values) {
            if (v == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean allNotNull(Object... values) {
        return !anyNull(values);
    }

    public static String getStringByType(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }
}
