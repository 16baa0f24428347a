/*
 * Stand-in for an array utility of the maker's shared payroll library (not served by any
 * registry).
 */
package kd.swc.hsbp.common.util;

/**
 * 数组工具。
 */
public final class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    /**
     * True for null or an empty array.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
