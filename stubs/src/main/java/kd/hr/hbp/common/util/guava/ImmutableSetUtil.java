/*
 * Stand-in for a utility of the maker's shared HR library (not served by any registry): builds an
 * immutable set from its arguments, on top of Guava's ImmutableSet.
 */
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 不可变集合工具。
 */
public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    /**
     * An immutable set of the given elements, in their order, duplicates dropped.
     */
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
