// Stand-in for the host platform's transactions (kd.bos): the outermost scope snapshots the store
// and rolls it back when marked for rollback.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
