/*
 * Stand-in for the host platform's sharding hint: the hint is held while the context is open and
 * cleared on close. The in-memory store has one shard, so a hint changes no result.
 */
package kd.bos.xdb.hint;

import java.util.Arrays;

public final class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        CURRENT.set(table + " " + Arrays.toString(conditions));
        return new ShardingHintContext();
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
