/*
 * Stand-in for the host platform's sharding hint, set while the context is open. The in-memory
 * store has one shard, so a hint changes no result and closing has nothing to clear.
 */
package kd.bos.xdb.hint;

public final class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
