/*
 * Opens the SQLite file measurement.db at schema version 1 and creates five tables on the first
 * open. putRow and deleteRow address rows by app_id and name, while upload_queue rows are
 * addressed by SQLite's implicit rowid. getDatabase calls getWritableDatabase each time, and
 * SQLiteOpenHelper reuses the open database after the first call.
 */
package measurement;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The measurement database: the upload queue, events, user attributes, conditional properties and
 * app instance ids. Used on the worker thread only.
 */
public final class MeasurementStore extends SQLiteOpenHelper {
    public final MeasurementRuntime runtime;

    MeasurementStore(MeasurementRuntime runtime) {
        super(runtime.context, "measurement.db", null, 1);
        this.runtime = runtime;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // upload_queue declares no key, so deleteBatch and incrementRetryCount find rows by the
        // implicit rowid. retry_count starts at 0.
        db.execSQL("CREATE TABLE upload_queue (app_id TEXT NOT NULL, measurement_batch BLOB NOT NULL, upload_uri TEXT NOT NULL, upload_headers TEXT, upload_type INTEGER NOT NULL, retry_count INTEGER NOT NULL DEFAULT 0, creation_timestamp INTEGER NOT NULL, associated_row_id INTEGER, last_upload_timestamp INTEGER)");
        db.execSQL("CREATE TABLE events (app_id TEXT NOT NULL, name TEXT NOT NULL, origin TEXT, timestamp INTEGER NOT NULL, params TEXT)");
        // The composite primary key is what lets putRow's CONFLICT_REPLACE overwrite a property
        // with the same name for the same app.
        db.execSQL("CREATE TABLE user_attributes (app_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (app_id, name))");
        db.execSQL("CREATE TABLE conditional_properties (app_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (app_id, name))");
        // One id per app, keyed by app_id.
        db.execSQL("CREATE TABLE app_instance_ids (app_id TEXT PRIMARY KEY, app_instance_id TEXT NOT NULL)");
    }

    /**
     * Called only when the version passed to super is raised above 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void checkOnWorkerThread() {
        this.runtime.worker.checkOnWorkerThread();
    }

    public void checkOpen() {
        if (!getDatabase().isOpen()) {
            throw new IllegalStateException("Measurement database is closed");
        }
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * The batch read from an upload_queue row. Its destination is the authority of upload_uri.
     */
    public QueuedBatch readBatch(String appId, long rowId, byte[] batch, String uploadUri, String uploadHeaders, int uploadType, int retryCount, long creationTimestamp, long associatedRowId, long lastUploadTimestamp) {
        return new QueuedBatch(Uri.parse(uploadUri).getAuthority());
    }

    public void deleteBatch(Long rowId) {
        // Deleting a rowid that no row has changes nothing.
        getDatabase().delete("upload_queue", "rowid=?", new String[]{String.valueOf(rowId)});
    }

    public void incrementRetryCount(Long rowId) {
        // The increment happens inside SQLite in one statement, so the current count never has to
        // be read first.
        getDatabase().execSQL("UPDATE upload_queue SET retry_count = retry_count + 1 WHERE rowid = ?", new Object[]{rowId});
    }

    /**
     * Writes one row, replacing the row that had the same key.
     */
    void putRow(String table, ContentValues values) {
        // CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so columns missing
        // from values fall back to their defaults instead of keeping old values. The events table
        // has no key and never conflicts.
        getDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void deleteRow(String table, String appId, String name) {
        getDatabase().delete(table, "app_id=? AND name=?", new String[]{appId, name});
    }
}
