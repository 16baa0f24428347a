/*
 * Stand-in for the maker's application cache: a process-wide map per region.
 */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class SWCAppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private SWCAppCache() {
    }

    public static ISWCAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, key -> new ConcurrentHashMap<>());
        return new ISWCAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    /** Every region with its entries, sorted, for the runner to print. */
    public static Map<String, Map<String, Object>> all() {
        Map<String, Map<String, Object>> all = new TreeMap<>();
        REGIONS.forEach((region, values) -> {
            if (!values.isEmpty()) {
                all.put(region, new TreeMap<>(values));
            }
        });
        return all;
    }

    public static void clear() {
        REGIONS.clear();
    }
}
