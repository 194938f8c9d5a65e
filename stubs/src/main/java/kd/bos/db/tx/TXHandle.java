// Stand-in for the platform's kd.bos.db.tx.TXHandle (a transaction scope; here a plain handle, the in-memory store has no transactions).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /**
     * Empty here; the platform marks the scope for rollback on close.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
