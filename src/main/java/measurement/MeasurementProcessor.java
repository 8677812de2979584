/*
 * Turns measurement calls into rows in MeasurementStore and schedules uploads. It takes the store,
 * config and event utilities from the MeasurementRuntime that creates it, and reaches the
 * runtime's worker and log through accessors. Its methods do database work directly, so they
 * belong on the worker thread. Events are appended. User attributes and conditional properties are
 * upserted by (app_id, name), so setting a name again replaces its value.
 */
package measurement;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;

/**
 * Applies the measurement calls to the store, on the worker thread.
 */
public final class MeasurementProcessor {
    public static final int UPLOAD_JOB_ID = 1;

    private final MeasurementRuntime runtime;
    public final MeasurementStore store;
    public final ConfigStore config;
    public final EventUtils eventUtils;
    /**
     * The destinations in backoff after a failed upload.
     */
    public final HashMap<String, BackoffState> backoffStates = new HashMap<>();

    MeasurementProcessor(MeasurementRuntime runtime) {
        this.runtime = runtime;
        // These are read once here, so the runtime must have created store, config and eventUtils
        // first. MeasurementRuntime's field initializers and constructor order make sure of this.
        this.store = runtime.store;
        this.config = runtime.config;
        this.eventUtils = runtime.eventUtils;
    }

    public static void checkInitialized(Object part) {
        MeasurementRuntime.checkInitialized(part);
    }

    public MeasurementLog log() {
        return this.runtime.log;
    }

    public Worker worker() {
        return this.runtime.worker;
    }

    public void checkRunning() {
        // isAlive is true from the moment Worker's constructor starts the thread until its looper
        // quits.
        if (!worker().isAlive()) {
            throw new IllegalStateException("Measurement worker is not running");
        }
    }

    /**
     * Opens the store, creating its tables the first time.
     */
    public void ensureReady() {
        // The first open runs MeasurementStore.onCreate, which builds all the tables. The open
        // throws if the database cannot be opened.
        this.store.getDatabase();
    }

    public void processEvent(EventParcel event, AppMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("app_id", metadata.appId);
        values.put("name", event.name);
        values.put("origin", event.origin);
        values.put("timestamp", event.timestamp);
        values.put("params", String.valueOf(event.params));
        // The events table has no key, so each call adds a new row, even for identical events.
        this.store.putRow("events", values);
    }

    public void processEventForPackage(EventParcel event, String packageName) {
        // Rows are filed under the package name as app id, with no GMP app id.
        processEvent(event, new AppMetadata(packageName, null));
    }

    public void setUserProperty(UserAttribute attribute, AppMetadata metadata) {
        putAttribute("user_attributes", attribute, metadata);
    }

    public void clearUserProperty(String name, AppMetadata metadata) {
        // Deleting a name that is not stored changes nothing.
        this.store.deleteRow("user_attributes", metadata.appId, name);
    }

    public void setConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        putAttribute("conditional_properties", property.attribute, metadata);
    }

    public void clearConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        // Only the attribute's name is used to find the row.
        this.store.deleteRow("conditional_properties", metadata.appId, property.attribute.name);
    }

    private void putAttribute(String table, UserAttribute attribute, AppMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("app_id", metadata.appId);
        values.put("name", attribute.name);
        // Every value is stored as text through String.valueOf. For example, the Long 5 becomes
        // "5".
        values.put("value", String.valueOf(attribute.value()));
        this.store.putRow(table, values);
    }

    /**
     * Schedules AppMeasurementJobService to upload what the app has queued.
     */
    public void triggerUpload(String appId) {
        Context context = this.runtime.context;
        // The fixed job id means each call replaces any pending upload job instead of queuing
        // another. A deadline override of 0 lets the job run as soon as the scheduler allows.
        // appId is not part of the job and appears only in the log.
        JobInfo job = new JobInfo.Builder(UPLOAD_JOB_ID, new ComponentName(context, AppMeasurementJobService.class)).setOverrideDeadline(0L).build();
        context.getSystemService(JobScheduler.class).schedule(job);
        log().verbose.logValue(appId, "Upload scheduled for");
    }
}
