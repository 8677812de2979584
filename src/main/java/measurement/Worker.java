/*
 * A HandlerThread that starts itself when constructed and runs posted Runnables one at a time, in
 * posting order, on its looper.
 */
package measurement;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The measurement worker thread: the measurement work runs on it, one task at a time.
 */
public final class Worker extends HandlerThread {
    private final Handler handler;

    Worker() {
        super("measurement");
        // The thread must start before getLooper, which waits until the looper exists, so the
        // Handler is bound to this thread.
        start();
        this.handler = new Handler(getLooper());
    }

    public void post(Runnable task) {
        // Posting never blocks; the task runs later on this thread.
        this.handler.post(task);
    }

    public void checkOnWorkerThread() {
        // Compares thread identity, so tasks posted here pass the check and any other thread
        // throws.
        if (Thread.currentThread() != this) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }
}
