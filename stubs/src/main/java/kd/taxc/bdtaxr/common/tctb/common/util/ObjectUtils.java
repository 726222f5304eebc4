// Stand-in for the tax base module's object helper: emptiness and a plain text form of a value.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class ObjectUtils {

    public static boolean isEmpty(Object value) {
        return EmptyCheckUtils.isEmpty(value);
    }

    public static String getStringByType(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }
}
