/*
 * Stand-in for a date utility of the maker's shared payroll library (not served by any registry):
 * formats and strictly parses dates with a pattern, in the JVM's default time zone.
 */
package kd.swc.hsbp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具。
 */
public final class SWCDateTimeUtils {

    private SWCDateTimeUtils() {
    }

    /**
     * The date in the given pattern.
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The date as yyyy-MM-dd.
     */
    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /**
     * Parses the whole value in the pattern, not leniently ("2024-02-30" and "2024/01/05" fail for
     * yyyy-MM-dd); throws IllegalArgumentException when it does not fit.
     */
    public static Date parseDate(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() != value.length()) {
            throw new IllegalArgumentException("'" + value + "' is not a date of pattern " + pattern);
        }
        return date;
    }
}
