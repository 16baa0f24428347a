/*
 * Stand-in for an object utility of the maker's shared payroll library (not served by any
 * registry); handed on to the host platform's ObjectUtils.
 */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 对象工具。
 */
public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /**
     * True for null, an empty String, Collection or Map, and an empty array. Any other object,
     * a DynamicObject included, is not empty.
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
