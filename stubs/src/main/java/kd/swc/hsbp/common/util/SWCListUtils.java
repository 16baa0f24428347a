/*
 * Stand-in for a list utility of the maker's shared payroll library (not served by any registry).
 */
package kd.swc.hsbp.common.util;

import java.util.List;

/**
 * 列表工具。
 */
public final class SWCListUtils {

    private SWCListUtils() {
    }

    /**
     * True for null or an empty list.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
