/*
 * Stand-in for a date utility of the maker's shared payroll library (not served by any registry)
 * that formats with the host's field and time-zone settings. Here a date field prints as
 * yyyy-MM-dd, and a time in the system zone is the JVM's default zone.
 */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 按字段与系统时区格式化日期。
 */
public final class SWCInteDateTimeUtil {

    private SWCInteDateTimeUtil() {
    }

    /**
     * A date field of an entity as yyyy-MM-dd; null for a null date.
     */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * A time as yyyy-MM-dd HH:mm:ss in the system (JVM default) time zone; null for a null date.
     */
    public static String formatTimeWithSystemZone(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
