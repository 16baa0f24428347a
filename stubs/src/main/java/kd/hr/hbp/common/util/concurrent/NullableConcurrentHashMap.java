/*
 * Stand-in for a map of the maker's shared HR library (not served by any registry): a thread-safe
 * map that, unlike ConcurrentHashMap, can hold null keys and null values. The module only builds
 * one with (16, true) and never reads it.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 可存放 null 键与 null 值的线程安全 Map。
 */
public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        this.map = Collections.synchronizedMap(new HashMap<>(initialCapacity));
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
