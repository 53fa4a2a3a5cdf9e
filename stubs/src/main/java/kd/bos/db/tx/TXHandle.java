// Stand-in for the host platform's transaction handle (kd.bos).
package kd.bos.db.tx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

import java.util.Map;

public class TXHandle implements AutoCloseable {
    /**
     * Depth is shared by all threads; host transactions are per thread.
     */
    private static int depth;
    private final Map<String, Map<Long, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(boolean isNew) {
        synchronized (TXHandle.class) {
            snapshot = depth == 0 || isNew ? DataStore.snapshot() : null;
            depth++;
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            depth--;
            if (rollback && snapshot != null) {
                DataStore.restore(snapshot);
            }
        }
    }
}
