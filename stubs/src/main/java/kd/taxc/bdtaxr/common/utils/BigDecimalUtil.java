// Stand-in for the tax base module's second decimal utility (utils package): converts values to BigDecimal.
package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    public static BigDecimal toBigDecimal(Object value) {
        return kd.taxc.bdtaxr.common.util.number.BigDecimalUtil.toBigDecimal(value);
    }
}
