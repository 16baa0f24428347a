/*
 * Stand-in for an object utility of the maker's shared payroll library (not served by any
 * registry).
 */
package kd.swc.hsbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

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
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
