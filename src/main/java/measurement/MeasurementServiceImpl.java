/*
 * Implements the measurement service inside the app's process. Each write call posts a TaskRunner
 * to the processor's worker and returns at once, so the work runs one task at a time, in posting
 * order. getAppInstanceId instead reads and writes the store directly, on the calling thread.
 */
package measurement;

import android.content.ContentValues;
import android.database.Cursor;

import app.tasks.TaskRunner;

import java.util.UUID;

/**
 * The measurement service. Each call is queued on the worker thread as a TaskRunner.
 */
public final class MeasurementServiceImpl implements MeasurementService {
    public final MeasurementProcessor processor;

    MeasurementServiceImpl(MeasurementProcessor processor) {
        this.processor = processor;
    }

    public void setConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        this.processor.worker().post(new TaskRunner(this, property, metadata));
    }

    public void logEvent(EventParcel event, AppMetadata metadata) {
        this.processor.worker().post(new TaskRunner(this, event, metadata));
    }

    public void logEventForPackage(EventParcel event, String packageName) {
        this.processor.worker().post(new TaskRunner(this, event, packageName, 5));
    }

    public void setUserAttribute(UserAttribute attribute, AppMetadata metadata) {
        this.processor.worker().post(new TaskRunner(this, attribute, metadata));
    }

    @Override
    public void updateUploadStatus(AppMetadata metadata, UploadStatus status) {
        // Note the argument order: status comes before the service here, unlike the other posts.
        this.processor.worker().post(new TaskRunner(status, this, metadata, 7));
    }

    /**
     * The id kept for the app, made and stored the first time it is asked for.
     */
    @Override
    public String getAppInstanceId(AppMetadata metadata) {
        // Runs on the calling thread, not the worker.
        MeasurementStore store = this.processor.store;
        // try-with-resources closes the cursor even when the method returns from inside the block.
        try (Cursor cursor = store.getDatabase().query("app_instance_ids", new String[]{"app_instance_id"}, "app_id=?", new String[]{metadata.appId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        // A random UUID with its four dashes removed, which leaves 32 hex characters.
        String appInstanceId = UUID.randomUUID().toString().replace("-", "");
        ContentValues values = new ContentValues();
        values.put("app_id", metadata.appId);
        values.put("app_instance_id", appInstanceId);
        // Stored under app_id, the table's primary key, so later calls find this id and return it.
        store.putRow("app_instance_ids", values);
        return appInstanceId;
    }
}
