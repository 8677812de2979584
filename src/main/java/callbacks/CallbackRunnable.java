/*
 * Delivers a stored value to a stored target when the Runnable is posted and run. Only kind 2 does
 * anything: it casts the target to ResultCallback and passes the value.
 */
package callbacks;

import app.tasks.ResultCallback;

/**
 * Hands a value to a callback, chosen by kind. Kind 2 gives a result to a ResultCallback.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public CallbackRunnable(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // With any other kind, run does nothing. A kind 2 target that is not a ResultCallback
        // throws ClassCastException.
        if (this.kind == 2) {
            ((ResultCallback) this.target).onResult(this.value);
        }
    }
}
