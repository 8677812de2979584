/*
 * JobService that hands each started job to a JobServiceHelper. It reports completion through
 * jobFinished(params), which never asks for the job to be rescheduled.
 */
package measurement;

import android.app.job.JobParameters;
import android.app.job.JobService;

import jobs.JobServiceHelper;

/**
 * The upload job that MeasurementProcessor.triggerUpload schedules.
 */
public final class AppMeasurementJobService extends JobService implements JobCallback {
    private final JobServiceHelper helper = new JobServiceHelper(this);

    @Override
    public boolean onStartJob(JobParameters params) {
        this.helper.onStartJob(params);
        // Returning true tells the system that the work goes on elsewhere, so the job stays active
        // until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job the system stops is not rescheduled.
        return false;
    }

    @Override
    public void jobFinished(JobParameters params) {
        jobFinished(params, false);
    }
}
