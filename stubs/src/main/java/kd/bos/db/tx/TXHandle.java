// Stand-in for the platform's TXHandle: a transaction scope that can be marked for rollback and closed.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /**
     * Closing commits or undoes nothing here, and markRollback only sets a flag, because every
     * statement has already been committed. The platform's transaction scope ends the transaction
     * on close and rolls it back if it was marked.
     */
    @Override
    public void close() {
    }
}
