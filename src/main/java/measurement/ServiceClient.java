/*
 * Offers the app's measurement calls. Each one is posted to the runtime's worker as a TaskRunner,
 * with the package name as app id. The blocking getAppInstanceId waits on a new AtomicReference
 * for up to ten seconds. The receiver variant and updateUploadStatus return at once.
 * MeasurementRuntime sets service right after constructing the client.
 */
package measurement;

import android.os.SystemClock;

import app.tasks.TaskRunner;

import com.google.android.gms.internal.measurement.zzcu;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's side of the connection to the measurement service. Its calls run on the worker thread.
 */
public final class ServiceClient {
    private static final long WAIT_MILLIS = 10000L;

    public final MeasurementRuntime runtime;
    /**
     * The bound service, null while none is bound.
     */
    public MeasurementService service;
    private long lastActiveMillis;

    ServiceClient(MeasurementRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Records when the service was last used.
     */
    public void markActive() {
        // elapsedRealtime counts from boot and ignores wall-clock changes, so differences between
        // readings stay correct.
        this.lastActiveMillis = SystemClock.elapsedRealtime();
    }

    private AppMetadata metadata() {
        // Calls from here carry no GMP app id.
        return new AppMetadata(this.runtime.context.getPackageName(), null);
    }

    /**
     * Waits for the worker to fetch the id, for at most WAIT_MILLIS. Null when there is none.
     */
    public String getAppInstanceId() throws InterruptedException {
        AtomicReference<String> reference = new AtomicReference<>();
        // The post happens while the lock is held, so any notify on reference from the worker can
        // only come after wait has released the lock.
        synchronized (reference) {
            this.runtime.worker.post(new TaskRunner(this, reference, metadata()));
            // wait ends on a notify, after WAIT_MILLIS, or spuriously. The reference is then read
            // whatever its state, so a timeout gives null.
            reference.wait(WAIT_MILLIS);
        }
        return reference.get();
    }

    public void getAppInstanceId(zzcu receiver) {
        this.runtime.worker.post(new TaskRunner(this, metadata(), receiver, 9));
    }

    public void updateUploadStatus(UploadStatus status) {
        this.runtime.worker.post(new TaskRunner(status, this, metadata(), 10));
    }
}
