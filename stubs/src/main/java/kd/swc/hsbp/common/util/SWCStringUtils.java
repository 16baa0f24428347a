/*
 * Stand-in for a string utility of the maker's shared payroll library (not served by any
 * registry).
 */
package kd.swc.hsbp.common.util;

import java.util.Objects;

/**
 * 字符串工具。
 */
public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
