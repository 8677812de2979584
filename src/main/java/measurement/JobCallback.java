/*
 * Lets a helper report a finished job without knowing which JobService class it belongs to.
 */
package measurement;

import android.app.job.JobParameters;

/**
 * A JobService that is told when its job is done.
 */
public interface JobCallback {
    void jobFinished(JobParameters params);
}
