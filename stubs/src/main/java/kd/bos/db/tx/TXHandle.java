/*
 * Stand-in for the host platform's transaction handle over the in-memory store: close() after
 * markRollback() puts the store back as it was when the transaction began; commit() keeps it.
 */
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = MemoryStore.snapshot();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void commit() {
        rollback = false;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
        }
    }
}
