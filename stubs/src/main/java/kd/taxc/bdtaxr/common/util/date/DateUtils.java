// Stand-in for the tax base module's date utility: formats, parses, shifts and bounds dates (month, quarter, year, tax period).
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";
    public static final List<String> seasonStartMonth = Arrays.asList("1", "4", "7", "10");
    public static final List<String> seasonEndMonth = Arrays.asList("3", "6", "9", "12");

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    // Reads "yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" (also with '/' as separator).
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim().replace('/', '-');
        String pattern;
        if (value.length() <= 4) {
            pattern = "yyyy";
        } else if (value.length() <= 7) {
            pattern = "yyyy-MM";
        } else if (value.length() <= 10) {
            pattern = YYYY_MM_DD;
        } else if (value.length() <= 16) {
            pattern = "yyyy-MM-dd HH:mm";
        } else {
            pattern = "yyyy-MM-dd HH:mm:ss";
            value = value.length() > 19 ? value.substring(0, 19) : value;
        }
        Date date = stringToDate(value, pattern);
        if (date == null) {
            throw new IllegalArgumentException("unparseable date: " + text);
        }
        return date;
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text);
    }

    // Reads a date written as "2024年3月15日" (day optional).
    public static Date formatDateStr2(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.replace("年", "-").replace("月", "-").replace("日", "").split("-");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) - 1,
                parts.length > 2 && !parts[2].trim().isEmpty() ? Integer.parseInt(parts[2].trim()) : 1);
        return calendar.getTime();
    }

    private static Calendar day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date trunc(Date date) {
        return date == null ? null : day(date).getTime();
    }

    public static Date getDayFirst(Date date) {
        return trunc(date);
    }

    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = day(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date addMonth(Date date, int months) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    public static Date addYear(Date date, int years) {
        return addMonth(date, years * 12);
    }

    public static int getYearOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public static int getMonthOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = day(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = day(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth(date);
    }

    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        return format(getFirstDateOfMonth(date), pattern);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    public static String getLastMonthFirstDateStr(String pattern) {
        return format(getFirstDateOfMonth(addMonth(new Date(), -1)), pattern);
    }

    public static Date getFirstDateOfSeason(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = day(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
        return calendar.getTime();
    }

    public static Date getLastDateOfSeason(Date date) {
        return date == null ? null : getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = day(date);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Date getLastDateOfYear1(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = day(date);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getTime();
    }

    // First day of the month that lies the given number of months away.
    public static Date getMinDateBeforeSomeMonth(Date date, int months) {
        return getFirstDateOfMonth(addMonth(date, months));
    }

    // Last day of the month that lies the given number of months away.
    public static Date getMaxDateBeforeSomeMonth(Date date, int months) {
        return getLastDateOfMonth(addMonth(date, months));
    }

    // Number of calendar months covered by the two dates, both counted (same month gives 1).
    public static int getMonthDiff(Date start, Date end) {
        return (getYearOfDate(end) - getYearOfDate(start)) * 12 + getMonthOfDate(end) - getMonthOfDate(start) + 1;
    }

    // Months covered by the two dates as "yyyy-MM", both ends included.
    public static List<String> getMonthBetween(Date start, Date end) {
        List<String> months = new ArrayList<>();
        Date month = getFirstDateOfMonth(start);
        Date last = getFirstDateOfMonth(end);
        while (!month.after(last)) {
            months.add(formatMonth(month));
            month = addMonth(month, 1);
        }
        return months;
    }

    public static long getDayDiff(Date start, Date end) {
        return (trunc(end).getTime() - trunc(start).getTime()) / (24L * 3600 * 1000);
    }

    // True when the period [start1, end1] does not overlap [start2, end2].
    public static boolean checkTimeRepeat(Date start1, Date end1, Date start2, Date end2) {
        return end1.before(start2) || end2.before(start1);
    }

    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        if (date == null || start == null) {
            return false;
        }
        return !date.before(start) && (end == null || !date.after(end));
    }

    // "month", "season" or "year" from the length of the period; null for other lengths.
    public static String getTaxLimit(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        int months = getMonthDiff(start, end);
        if (months == 1) {
            return "month";
        } else if (months == 3) {
            return "season";
        } else if (months == 12) {
            return "year";
        }
        return null;
    }

    public static String getTaxLimitTips(Date start, Date end) {
        String limit = getTaxLimit(start, end);
        if ("month".equals(limit)) {
            return format(start, "yyyy年MM月");
        } else if ("season".equals(limit)) {
            return getYearOfDate(start) + "年第" + ((getMonthOfDate(start) - 1) / 3 + 1) + "季度";
        } else if ("year".equals(limit)) {
            return getYearOfDate(start) + "年";
        }
        return format(start) + "~" + format(end);
    }

    // True when start and end are the first and last day of one month / quarter / year.
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        Date first;
        Date last;
        if ("month".equals(taxLimit)) {
            first = getFirstDateOfMonth(start);
            last = getLastDateOfMonth(start);
        } else if ("season".equals(taxLimit)) {
            first = getFirstDateOfSeason(start);
            last = getLastDateOfSeason(start);
        } else if ("year".equals(taxLimit)) {
            first = getFirstDateOfYear(start);
            last = getLastDateOfYear1(start);
        } else {
            return !start.after(end);
        }
        return first.equals(trunc(start)) && last.equals(trunc(end));
    }

    private static Map<String, Date> period(Date start, Date end) {
        Map<String, Date> map = new HashMap<>(2);
        map.put("startDate", start);
        map.put("endDate", end);
        return map;
    }

    // Period kind of a tax limit or declaration deadline: "season"/"ajsb", "year"/"ansb", otherwise month.
    private static String kind(String taxLimit) {
        if ("season".equals(taxLimit) || "ajsb".equals(taxLimit)) {
            return "season";
        }
        return "year".equals(taxLimit) || "ansb".equals(taxLimit) ? "year" : "month";
    }

    // The period (month, quarter, year) that contains the date.
    public static Map<String, Date> getPeriodByTaxLimit(Date date, String taxLimit) {
        if ("season".equals(kind(taxLimit))) {
            return period(getFirstDateOfSeason(date), getLastDateOfSeason(date));
        } else if ("year".equals(kind(taxLimit))) {
            return period(getFirstDateOfYear(date), getLastDateOfYear1(date));
        }
        return period(getFirstDateOfMonth(date), getLastDateOfMonth(date));
    }

    // The period (month, quarter, year) before the one that contains the date.
    public static Map<String, Date> getPrePeriodByTaxLimit(Date date, String taxLimit) {
        if ("season".equals(kind(taxLimit))) {
            return getPeriodByTaxLimit(addMonth(getFirstDateOfSeason(date), -3), taxLimit);
        } else if ("year".equals(kind(taxLimit))) {
            return getPeriodByTaxLimit(addYear(getFirstDateOfYear(date), -1), taxLimit);
        }
        return getPeriodByTaxLimit(addMonth(getFirstDateOfMonth(date), -1), "month");
    }
}
