/*
 * Moves the start of an upload job onto the measurement worker thread. It fetches the shared
 * MeasurementRuntime for the Service and posts a kind 11 TaskRunner there.
 */
package jobs;

import android.app.Service;
import android.app.job.JobParameters;

import app.tasks.TaskRunner;
import measurement.MeasurementRuntime;

/**
 * Does the work of AppMeasurementJobService for the Service that holds it.
 */
public final class JobServiceHelper {
    public final Service service;

    public JobServiceHelper(Service service) {
        this.service = service;
    }

    /**
     * The job is finished on the measurement worker, after the work queued there before it.
     */
    public void onStartJob(JobParameters params) {
        MeasurementRuntime runtime = MeasurementRuntime.get(this.service);
        // The post returns at once, so the job's start call does not block on the work. The flag
        // true and kind 11 are passed as they stand.
        runtime.worker.post(new TaskRunner(this, runtime.log, params, 11, true));
    }
}
