/*
 * Drives the measurement service, its client and its upload processor through one
 * MeasurementRuntime, and checks the outcome in its SQLite store, shared preferences, log and job
 * scheduler. The calls are expected to be handed to the runtime's worker thread, so each test
 * makes its calls, drains the worker's looper and only then reads the tables. Helpers insert
 * upload queue rows directly and read a query's first column as strings.
 */
package measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.internal.measurement.zzaa;
import com.google.android.gms.internal.measurement.zzc;
import com.google.android.gms.internal.measurement.zzcu;
import com.google.android.gms.internal.measurement.zzd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MeasurementRuntime runtime = MeasurementRuntime.get(context);
    private final MeasurementServiceImpl service = runtime.service;
    private final AppMetadata app = new AppMetadata("app.tasks", "1:app");

    private void drain() {
        // Runs every message queued on the worker looper, and any they post, before returning.
        // Calls made after a drain need another drain.
        shadowOf(runtime.worker.getLooper()).idle();
    }

    private List<String> rows(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // getString on an INTEGER column gives its decimal text, so 5L and a retry count compare
        // as "5" and "3".
        try (Cursor cursor = runtime.store.getDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    private static EventParcel event(String name, String source) {
        Bundle params = new Bundle();
        // The "_cis" param carries the source that decides how a "_cmp" event is named when
        // stored.
        params.putString("_cis", source);
        return new EventParcel(name, new EventParams(params), "app", 1L);
    }

    private long queue(String uri, int uploadType) {
        ContentValues values = new ContentValues();
        values.put("app_id", app.appId);
        values.put("measurement_batch", new byte[]{1});
        values.put("upload_uri", uri);
        values.put("upload_type", uploadType);
        values.put("creation_timestamp", 1L);
        // Adds a queued batch straight to upload_queue, bypassing the processor. It returns the
        // rowid, which insert gives as -1 if no row was added.
        return runtime.store.getDatabase().insert("upload_queue", null, values);
    }

    @Test
    public void eventsAreStoredAndReferrerCampaignsRenamed() {
        service.logEvent(event("purchase", "x"), app);
        service.logEvent(event("_cmp", "referrer API"), app);
        service.logEvent(event("_cmp", "organic"), app);
        drain();
        // Worked example: "_cmp" from source "referrer API" is stored as "_cmpx", while "_cmp"
        // from "organic" and "purchase" keep their names.
        assertEquals(List.of("purchase", "_cmpx", "_cmp"), rows("SELECT name FROM events WHERE app_id=? ORDER BY rowid", app.appId));
    }

    @Test
    public void eesRuntimeEditsEventAndAddsCreatedOnes() {
        runtime.config.eesRuntimes.put(app.appId, new zzc() {
            @Override
            public boolean zzb(zzaa event) throws zzd {
                super.zzb(event);
                // event.zzb() is the name the runtime received. The expected
                // "user_engagement_edited" shows that "_e" reaches the runtime under that longer
                // name.
                zze().edit(new zzaa(event.zzb() + "_edited", event.timestamp, event.params));
                zze().zzf().add(new zzaa("created", 2L, new HashMap<>()));
                return true;
            }
        });
        service.logEvent(event("_e", "x"), app);
        drain();
        assertEquals(List.of("user_engagement_edited", "created"), rows("SELECT name FROM events ORDER BY rowid"));
    }

    @Test
    public void eventForPackageIsStoredUnderIt() {
        service.logEventForPackage(event("open", "x"), "other.app");
        drain();
        assertEquals(List.of("other.app"), rows("SELECT app_id FROM events"));
    }

    @Test
    public void userAttributeSetThenClearedByNull() {
        service.setUserAttribute(new UserAttribute("tier", "gold"), app);
        drain();
        assertEquals(List.of("gold"), rows("SELECT value FROM user_attributes WHERE app_id=? AND name='tier'", app.appId));
        // A null value deletes the row rather than storing null. The query with no WHERE clause
        // shows that no attribute row of any name is left.
        service.setUserAttribute(new UserAttribute("tier", null), app);
        drain();
        assertEquals(List.of(), rows("SELECT value FROM user_attributes"));
    }

    @Test
    public void conditionalPropertySetThenClearedByNull() {
        service.setConditionalProperty(new ConditionalProperty(new UserAttribute("promo", 5L)), app);
        drain();
        assertEquals(List.of("5"), rows("SELECT value FROM conditional_properties WHERE name='promo'"));
        service.setConditionalProperty(new ConditionalProperty(new UserAttribute("promo", null)), app);
        drain();
        assertEquals(List.of(), rows("SELECT value FROM conditional_properties"));
    }

    @Test
    public void clientUploadSuccessDeletesBatchAndReleasesSignalBatch() {
        long rowId = queue("https://sgtm.example/g/collect", 1);
        long signalRowId = queue("https://sgtm.example/signal", 4);
        // Here status 1 is success, and the third argument is the type 4 batch's rowid. The test
        // expects the first batch deleted, the type 4 batch kept with its upload_type changed to
        // 1, and an upload job scheduled.
        runtime.client.updateUploadStatus(new UploadStatus(rowId, 1, signalRowId));
        drain();
        assertEquals(List.of(String.valueOf(signalRowId)), rows("SELECT rowid FROM upload_queue"));
        assertEquals(List.of("1"), rows("SELECT upload_type FROM upload_queue"));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(MeasurementProcessor.UPLOAD_JOB_ID));
    }

    @Test
    public void failedUploadsBackOffUntilSuccess() {
        long rowId = queue("https://sgtm.example/g/collect", 1);
        // Status 3 reports a failed upload. The processor is expected to keep a BackoffState per
        // upload host, looked up here by the URI's host name, with a next retry time in the
        // future.
        service.updateUploadStatus(app, new UploadStatus(rowId, 3, 0));
        drain();
        BackoffState backoff = runtime.processor.backoffStates.get("sgtm.example");
        long firstRetry = backoff.nextRetryMillis;
        assertTrue(firstRetry > System.currentTimeMillis());
        service.updateUploadStatus(app, new UploadStatus(rowId, 3, 0));
        service.updateUploadStatus(app, new UploadStatus(rowId, 2, 0));
        drain();
        // Three failure reports (3, 3, then 2) leave the row's retry_count at 3, while the host's
        // retryCount reads 1 and its next retry has moved later.
        assertEquals(1, backoff.retryCount);
        assertTrue(backoff.nextRetryMillis > firstRetry);
        assertEquals(List.of("3"), rows("SELECT retry_count FROM upload_queue"));
        service.updateUploadStatus(app, new UploadStatus(rowId, 1, 0));
        drain();
        // A success report drops the host's backoff state and deletes the batch.
        assertTrue(runtime.processor.backoffStates.isEmpty());
        assertEquals(List.of(), rows("SELECT rowid FROM upload_queue"));
    }

    @Test
    public void statusForMissingBatchOnlyWarns() {
        service.updateUploadStatus(app, new UploadStatus(42L, 1, 7L));
        drain();
        // A status for a rowid that is not in upload_queue is only logged as a warning, and no
        // upload job is scheduled.
        assertTrue(ShadowLog.getLogsForTag(MeasurementLog.TAG).stream().anyMatch(log -> log.type == Log.WARN && log.msg.contains("Queued batch doesn't exist")));
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(MeasurementProcessor.UPLOAD_JOB_ID));
    }

    @Test
    public void waitingCallerGetsAppInstanceIdUnlessConsentDenied() throws Exception {
        long start = System.currentTimeMillis();
        String id = runtime.client.getAppInstanceId();
        // The worker wakes the caller at once rather than leaving it to its time limit.
        assertTrue(System.currentTimeMillis() - start < 5000L);
        assertEquals(id, service.getAppInstanceId(app));
        assertEquals(id, runtime.identity.appInstanceId.get());
        assertEquals(id, context.getSharedPreferences("measurement", 0).getString("app_instance_id", null));
        // commit() writes synchronously, so the denied analytics_storage consent is in place
        // before the next call. The id is then expected to be null and cleared from both memory
        // and preferences.
        context.getSharedPreferences("measurement", 0).edit().putBoolean("analytics_storage", false).commit();
        assertNull(runtime.client.getAppInstanceId());
        assertNull(runtime.identity.appInstanceId.get());
        assertNull(context.getSharedPreferences("measurement", 0).getString("app_instance_id", null));
    }

    @Test
    public void receiverGetsAppInstanceIdOrNullWithoutService() {
        List<String> results = new ArrayList<>();
        zzcu receiver = bundle -> results.add(bundle.getString(ResultDispatcher.RESULT_KEY));
        runtime.client.getAppInstanceId(receiver);
        drain();
        // With no service on the client, the receiver is still expected to get an answer, carrying
        // a null result.
        runtime.client.service = null;
        runtime.client.getAppInstanceId(receiver);
        drain();
        assertEquals(Arrays.asList(runtime.identity.appInstanceId.get(), null), results);
        assertNotNull(results.get(0));
    }

    @Test
    public void scheduledUploadJobFinishesOnWorker() {
        runtime.processor.triggerUpload(app.appId);
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(MeasurementProcessor.UPLOAD_JOB_ID);
        AppMeasurementJobService jobService = Robolectric.setupService(AppMeasurementJobService.class);
        // Builds JobParameters from the scheduled job's id and extras. onStartJob returning true
        // means the job goes on asynchronously and must later be ended with jobFinished.
        assertTrue(jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        drain();
        // After the worker drains, the job service is expected to have called jobFinished.
        assertTrue(shadowOf(jobService).getIsJobFinished());
    }
}
