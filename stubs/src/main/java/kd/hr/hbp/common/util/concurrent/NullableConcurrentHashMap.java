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
 * A synchronized map over a HashMap; with nullable false it refuses nulls as ConcurrentHashMap does.
 */
public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map;

    private final boolean nullable;

    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        this.map = Collections.synchronizedMap(new HashMap<>(initialCapacity));
        this.nullable = nullable;
    }

    @Override
    public V put(K key, V value) {
        if (!nullable && (key == null || value == null)) {
            throw new NullPointerException();
        }
        return map.put(key, value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
