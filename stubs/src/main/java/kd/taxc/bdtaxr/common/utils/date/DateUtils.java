// Stand-in for the tax base module's second date utility (utils package): formatting and month bounds.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static String format(Date date, String pattern) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.format(date, pattern);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getFirstDateOfMonth(date);
    }

    public static Date getLastDateOfMonth(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getLastDateOfMonth(date);
    }
}
