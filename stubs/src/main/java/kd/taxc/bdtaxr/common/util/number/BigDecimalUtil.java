// Stand-in for the tax base module's decimal utility: converts values to BigDecimal and adds, subtracts, multiplies, divides, rounds.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

    // null, blank or unreadable values count as zero.
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim().replace(",", "");
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal setScale(Object value) {
        return toBigDecimal(value).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal addObjects(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : values) {
            sum = sum.add(toBigDecimal(value));
        }
        return sum;
    }

    public static BigDecimal addWithHalfUp(BigDecimal... values) {
        return addObjects((Object[]) values).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return subtractObject(a, b).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    // null when the divisor is zero.
    public static BigDecimal divideObject(Object a, Object b, int scale, int roundingMode) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return null;
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.valueOf(roundingMode));
    }

    public static BigDecimal divideObject(Object a, Object b, int scale) {
        return divideObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }
}
