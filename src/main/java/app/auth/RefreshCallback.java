/*
 * A ProtocolCallback with a cancel flag, which is volatile so a cancel made on one thread is seen
 * on others.
 */
package app.auth;

public abstract class RefreshCallback implements ProtocolCallback {
    // attributes
    private volatile boolean cancelled = false;    // false by default

    // methods
    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
