/*
 * Runs one of several unrelated background tasks, picked by the integer kind fixed at
 * construction, with the untyped fields payload, key and target holding that task's inputs. Each
 * case casts the fields to the types it expects, so a runner must be built with objects that match
 * its kind. The typed constructors fix the kind for three measurement-service calls and one client
 * call; the generic constructors accept any kind. The tasks are: delivering a background result to
 * a handler, probing a stream URL before playback, replaying lifecycle callbacks, routing
 * measurement events, properties and upload results into the processor, fetching the app instance
 * id, finishing a job, and switching constraint proxy components. run does the whole task on the
 * calling thread and passes results on through handlers, atomic references, receivers or
 * completion callbacks.
 */
package app.tasks;

import lifecycle.LifecycleState;

import player.PlaybackStarter;
import player.StreamHeaders;
import player.StreamPlayer;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.impl.background.systemalarm.ConstraintProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzaa;
import com.google.android.gms.internal.measurement.zzc;
import com.google.android.gms.internal.measurement.zzcu;
import com.google.android.gms.internal.measurement.zzd;

import callbacks.CallbackRunnable;
import components.ComponentToggle;
import jobs.JobServiceHelper;

import measurement.AppMetadata;
import measurement.BackoffState;
import measurement.ConditionalProperty;
import measurement.ConfigStore;
import measurement.ConsentType;
import measurement.EventNames;
import measurement.EventParams;
import measurement.EventParcel;
import measurement.EventUtils;
import measurement.IdentityState;
import measurement.JobCallback;
import measurement.MeasurementLog;
import measurement.MeasurementPrefs;
import measurement.MeasurementProcessor;
import measurement.MeasurementRuntime;
import measurement.MeasurementService;
import measurement.MeasurementServiceImpl;
import measurement.MeasurementStore;
import measurement.QueuedBatch;
import measurement.ResultDispatcher;
import measurement.ServiceClient;
import measurement.UploadStatus;
import measurement.UserAttribute;

import logging.WorkLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run. Kinds 0 through 11 have their own cases, and any other value
     * falls to the default branch, which reads the fields as a pending broadcast result, a context
     * and an intent.
     */
    public final int kind;
    /**
     * The meaning of payload, key and target depends on kind. For kind 4, payload is the event,
     * key the metadata and target the service. Kind 7 puts the service in payload and the upload
     * status in target.
     */
    public Object payload;
    public Object key;
    public Object target;

    /**
     * Leaves kind at 0 and all three fields null, so a caller must assign the callable, callback
     * and handler through the public fields before run is called.
     */
    public TaskRunner() {
        kind = 0;
    }

    /**
     * Takes target first. The constructor below takes payload first, so the same arguments given
     * to the other constructor end up in swapped roles.
     */
    public TaskRunner(Object target, Object payload, Object key, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.key = key;
    }

    /**
     * The boolean is never read. It only gives this constructor a signature distinct from the one
     * above.
     */
    public TaskRunner(Object payload, Object key, Object target, int kind, boolean unused) {
        this.kind = kind;
        this.payload = payload;
        this.key = key;
        this.target = target;
    }

    /**
     * Kind 3, a conditional property write. requireNonNull makes a missing service throw here, at
     * construction, rather than later inside run.
     */
    public TaskRunner(MeasurementServiceImpl service, ConditionalProperty property, AppMetadata metadata) {
        this.kind = 3;
        this.payload = property;
        this.key = metadata;
        Objects.requireNonNull(service);
        this.target = service;
    }

    /**
     * Kind 4, an event that may pass through the EES runtime before processing.
     */
    public TaskRunner(MeasurementServiceImpl service, EventParcel event, AppMetadata metadata) {
        this.kind = 4;
        this.payload = event;
        this.key = metadata;
        Objects.requireNonNull(service);
        this.target = service;
    }

    /**
     * Kind 6, a user property write or clear.
     */
    public TaskRunner(MeasurementServiceImpl service, UserAttribute attribute, AppMetadata metadata) {
        this.kind = 6;
        this.payload = attribute;
        this.key = metadata;
        Objects.requireNonNull(service);
        this.target = service;
    }

    /**
     * Kind 8. The reference doubles as the monitor that a waiting thread blocks on until run calls
     * notify.
     */
    public TaskRunner(ServiceClient client, AtomicReference reference, AppMetadata metadata) {
        this.kind = 8;
        this.payload = reference;
        this.key = metadata;
        Objects.requireNonNull(client);
        this.target = client;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Object result = null;
                try {
                    // Any exception from the callable is swallowed here, so result stays null and
                    // the callback below still runs.
                    result = ((BackgroundCallable) this.payload).call();
                } catch (Exception e) {
                    // A failed call is delivered as a null result.
                }
                // Posting to the handler makes the callback run on that handler's thread, not the
                // one that ran the callable.
                CallbackRunnable callback = new CallbackRunnable(2, (ResultCallback) this.key, result);
                ((Handler) this.target).post(callback);
                return;
            }
            case 1: {
                // Checks the stream with a HEAD request before handing it to the player.
                StreamPlayer player = (StreamPlayer) this.target;
                String url = (String) this.payload;
                Log.d("Player", "Final URL before playback: " + url);
                HttpURLConnection connection = null;
                try {
                    // Saved headers are looked up under the key when one is given, otherwise under
                    // the URL itself. If both are null, no saved headers apply.
                    String lookupKey = (String) this.key;
                    if (lookupKey == null) {
                        lookupKey = url;
                    }
                    StreamHeaders streamHeaders;
                    if (lookupKey == null) {
                        streamHeaders = null;
                    } else {
                        streamHeaders = StreamHeaders.registry.get(lookupKey);
                    }
                    Map<String, String> savedHeaders;
                    if (streamHeaders == null) {
                        savedHeaders = null;
                    } else {
                        savedHeaders = streamHeaders.headers;
                    }
                    // Works on a copy, so the overrides below never change the map held in the
                    // registry.
                    HashMap<String, String> headers = new HashMap<>();
                    if (savedHeaders != null) {
                        headers.putAll(savedHeaders);
                    }
                    // The host test is a plain substring match on the whole URL, so a listed name
                    // anywhere in the path or query also counts.
                    boolean isKnownHost = url.contains("hakunaymatata.com") || url.contains("aoneroom.com") || url.contains("movieboxpro.app");
                    boolean hasCustomReferer;
                    if (savedHeaders == null) {
                        hasCustomReferer = false;
                    } else {
                        String referer = savedHeaders.get("Referer");
                        if (referer == null) {
                            referer = savedHeaders.get("referer");
                        }
                        // A saved Referer counts as custom only when it is present and contains
                        // none of the listed substrings. A Referer that matches one of them is
                        // treated as if absent.
                        if (referer == null || (referer.contains("movieboxpro.app") || referer.contains("aoneroom.com") || referer.contains("fmoviesunblocked.net") || referer.contains("movienest"))) {
                            hasCustomReferer = false;
                        } else {
                            hasCustomReferer = true;
                        }
                    }
                    // On a listed host, download paths and mirror hosts always get the fixed
                    // User-Agent, Referer and Origin, overwriting any saved values. Other paths
                    // keep the saved headers only when a custom Referer exists; otherwise they get
                    // the desktop User-Agent and lose Referer and Origin.
                    if (isKnownHost) {
                        boolean isDownloadPath = url.contains("/convert-") || url.contains("/download/");
                        boolean isMirrorHost = url.contains("xw.") || url.contains("bcdnxw") || url.contains("aoneroomxw");
                        if (isDownloadPath || isMirrorHost) {
                            headers.put("User-Agent", "okhttp/4.10.0");
                            headers.put("Referer", "https://fmoviesunblocked.net/");
                            headers.put("Origin", "https://h5.aoneroom.com");
                        } else {
                            // Example: a listed-host URL without "/convert-" or "/download/" whose
                            // saved Referer matches a listed substring ends up with the desktop
                            // User-Agent and no Referer or Origin.
                            if (!hasCustomReferer) {
                                headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36");
                                headers.remove("Referer");
                                headers.remove("Origin");
                            }
                        }
                        headers.put("Accept", "*/*");
                    } else {
                        // For any other host, saved headers win and each default fills a header
                        // only when it is missing.
                        if (!headers.containsKey("User-Agent")) {
                            headers.put("User-Agent", "Mozilla/5.0 (Android) AppleWebKit/537.36 Chrome/137 Mobile Safari/537.36");
                        }
                        if (!headers.containsKey("Referer")) {
                            headers.put("Referer", "https://www.movieboxpro.app/");
                        }
                        if (!headers.containsKey("Origin")) {
                            headers.put("Origin", "https://www.movieboxpro.app");
                        }
                        if (!headers.containsKey("Accept")) {
                            headers.put("Accept", "*/*");
                        }
                    }
                    // Read before the request is sent so that the same User-Agent can be handed to
                    // the player along with the header map.
                    String userAgent = headers.get("User-Agent");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("HEAD");
                    // Redirects are followed, so getURL below returns the final location, and that
                    // location is what the player receives.
                    connection.setInstanceFollowRedirects(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // getResponseCode sends the HEAD request, so a timeout or connection failure
                    // throws here and is handled by the catch block.
                    int responseCode = connection.getResponseCode();
                    String contentType = connection.getContentType();
                    connection.getContentLength();
                    String finalUrl = connection.getURL().toString();
                    Log.d("Player", "URL: " + url);
                    Log.d("Player", "contentType: " + contentType);
                    Log.d("Player", "responseCode: " + responseCode);
                    Log.d("Player", "headers: " + headers);
                    Log.d("Player", "final redirected URL: " + finalUrl);
                    // Only a 2xx response can start playback. The returns inside this block still
                    // pass through finally, which disconnects the connection.
                    if (responseCode >= 200 && responseCode < 300) {
                        if (contentType != null) {
                            String lowerCase = contentType.toLowerCase();
                            // An HTML or JSON reply usually means an error or landing page rather
                            // than media, so it is reported as an error instead of being played.
                            if (lowerCase.contains("text/html") || lowerCase.contains("application/json")) {
                                Log.e("Player", "Rejected Content-Type: " + contentType);
                                StreamPlayer.reportError(player, "Unsupported content type: " + contentType);
                                return;
                            }
                        }
                        // A stream is treated as HLS if the content type mentions mpegurl, or
                        // failing that if the final URL contains ".m3u8". For example, a content
                        // type of "application/octet-stream" with a final URL ending in
                        // "/index.m3u8" counts as HLS.
                        boolean isHls = false;
                        if (contentType != null) {
                            String lowerCase = contentType.toLowerCase();
                            if (lowerCase.contains("application/x-mpegurl") || lowerCase.contains("application/vnd.apple.mpegurl") || lowerCase.contains("mpegurl")) {
                                isHls = true;
                            }
                        }
                        if (!isHls && finalUrl.toLowerCase().contains(".m3u8")) {
                            isHls = true;
                        }
                        // The player is started on the main looper, since this probe runs off the
                        // main thread.
                        new Handler(Looper.getMainLooper()).post(new PlaybackStarter(this, userAgent, headers, finalUrl, isHls));
                        return;
                    }
                    Log.e("Player", "HEAD request failed. Response Code: " + responseCode + ", Message: " + connection.getResponseMessage());
                    // For 401 and 403 responses, the sent and received headers are also logged to
                    // help trace header mismatches.
                    if (responseCode == 401 || responseCode == 403) {
                        Log.e("Player", "Auth error. Request headers sent: " + headers);
                        Log.e("Player", "Response headers: " + connection.getHeaderFields());
                    }
                    StreamPlayer.reportError(player, "Server returned response code " + responseCode);
                } catch (Exception e) {
                    // Any failure, including a malformed URL or a network error, is reported to
                    // the player with the exception's message.
                    Log.e("Player", "Error in HEAD verification: " + e.getMessage(), e);
                    StreamPlayer.reportError(player, e.getMessage());
                } finally {
                    // Runs on every path, including early returns and exceptions, so the
                    // connection is always released.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
            case 2: {
                // Replays every lifecycle step up to the recorded state, in order, onto a callback
                // that was registered late. For example, state 3 gives onCreate, onStart and
                // onResume; state 5 gives all five calls.
                LifecycleState lifecycleState = (LifecycleState) this.target;
                LifecycleCallback callback = (LifecycleCallback) this.payload;
                if (lifecycleState.state > 0) {
                    Bundle bundle = null;
                    Bundle savedState = lifecycleState.savedState;
                    // The saved bundle is looked up under this runner's key. onCreate receives
                    // null when no saved state exists.
                    if (savedState != null) {
                        bundle = savedState.getBundle((String) this.key);
                    }
                    callback.onCreate(bundle);
                }
                if (lifecycleState.state >= 2) {
                    callback.onStart();
                }
                if (lifecycleState.state >= 3) {
                    callback.onResume();
                }
                if (lifecycleState.state >= 4) {
                    callback.onStop();
                }
                if (lifecycleState.state >= 5) {
                    callback.onDestroy();
                }
                return;
            }
            case 3: {
                MeasurementServiceImpl service = (MeasurementServiceImpl) this.target;
                service.processor.checkRunning();
                ConditionalProperty property = (ConditionalProperty) this.payload;
                Object value = property.attribute.value();
                AppMetadata metadata = (AppMetadata) this.key;
                MeasurementProcessor processor = service.processor;
                // A null attribute value means the conditional property is cleared instead of set.
                if (value == null) {
                    processor.clearConditionalProperty(property, metadata);
                } else {
                    processor.setConditionalProperty(property, metadata);
                }
                return;
            }
            case 4: {
                MeasurementServiceImpl service = (MeasurementServiceImpl) this.target;
                EventParcel event = (EventParcel) this.payload;
                MeasurementProcessor processor = service.processor;
                // A "_cmp" event whose "_cis" source is one of the two referrer values is
                // re-created as "_cmpx" with the same params, origin and timestamp. Events with
                // null or empty params pass through unchanged.
                if ("_cmp".equals(event.name)) {
                    EventParams params = event.params;
                    if (params != null) {
                        BaseBundle bundle = params.bundle;
                        if (bundle.size() != 0) {
                            String source = bundle.getString("_cis");
                            if ("referrer broadcast".equals(source) || "referrer API".equals(source)) {
                                processor.log().debug.logValue(event.toString(), "Event has been filtered ");
                                event = new EventParcel("_cmpx", params, event.origin, event.timestamp);
                            }
                        }
                    }
                }
                String eventName = event.name;
                ConfigStore config = processor.config;
                EventUtils eventUtils = processor.eventUtils;
                MeasurementProcessor.checkInitialized(config);
                AppMetadata metadata = (AppMetadata) this.key;
                String appId = metadata.appId;
                zzc eesRuntime = null;
                // An empty app id skips the runtime lookup, so the event takes the direct
                // processing path below.
                if (!TextUtils.isEmpty(appId)) {
                    eesRuntime = config.eesRuntimes.get(appId);
                }
                if (eesRuntime == null) {
                    processor.log().verbose.logValue(metadata.appId, "EES not loaded for");
                    processor.checkRunning();
                    processor.processEvent(event, metadata);
                    return;
                }
                // applied stays false if the runtime rejects the event or throws zzd, and in both
                // cases the original event is processed unchanged.
                boolean applied = false;
                try {
                    MeasurementProcessor.checkInitialized(eventUtils);
                    HashMap eventParams = EventUtils.toParamMap(event.params.copyBundle(), true);
                    // The name is translated between the two name tables before it is passed to
                    // the runtime. Names with no translation are passed as they are.
                    String translated = EventNames.translate(eventName, EventNames.internalNames, EventNames.publicNames);
                    String eesName = translated == null ? eventName : translated;
                    applied = eesRuntime.zzb(new zzaa(eesName, event.timestamp, eventParams));
                } catch (zzd e) {
                    processor.log().error.logPair("EES error. appId, eventName", metadata.gmpAppId, eventName);
                }
                if (!applied) {
                    processor.log().verbose.logValue(eventName, "EES was not applied to event");
                    processor.checkRunning();
                    processor.processEvent(event, metadata);
                    return;
                }
                // When zzc returns true, the event rebuilt from zze().zzc() is processed instead
                // of the incoming one.
                if (eesRuntime.zzc()) {
                    processor.log().verbose.logValue(eventName, "EES edited event");
                    MeasurementProcessor.checkInitialized(eventUtils);
                    EventParcel edited = EventUtils.toEventParcel(eesRuntime.zze().zzc());
                    processor.checkRunning();
                    processor.processEvent(edited, metadata);
                } else {
                    processor.checkRunning();
                    processor.processEvent(event, metadata);
                }
                // When zzd returns true, each event in zze().zzf() is also processed with the same
                // metadata, after the main event.
                if (eesRuntime.zzd()) {
                    for (zzaa created : eesRuntime.zze().zzf()) {
                        processor.log().verbose.logValue(created.zzb(), "EES logging created event");
                        MeasurementProcessor.checkInitialized(eventUtils);
                        EventParcel createdEvent = EventUtils.toEventParcel(created);
                        processor.checkRunning();
                        processor.processEvent(createdEvent, metadata);
                    }
                }
                return;
            }
            case 5: {
                MeasurementServiceImpl service = (MeasurementServiceImpl) this.target;
                service.processor.checkRunning();
                EventParcel event = (EventParcel) this.payload;
                String packageName = (String) this.key;
                // The event is processed under the package name carried in key rather than under
                // app metadata.
                service.processor.processEventForPackage(event, packageName);
                return;
            }
            case 6: {
                MeasurementServiceImpl service = (MeasurementServiceImpl) this.target;
                service.processor.checkRunning();
                UserAttribute attribute = (UserAttribute) this.payload;
                Object value = attribute.value();
                AppMetadata metadata = (AppMetadata) this.key;
                MeasurementProcessor processor = service.processor;
                // A null value clears the property by name; any other value sets it.
                if (value == null) {
                    processor.clearUserProperty(attribute.name, metadata);
                } else {
                    processor.setUserProperty(attribute, metadata);
                }
                return;
            }
            case 7: {
                // Applies the result of a client-side batch upload to the upload queue.
                MeasurementProcessor processor = ((MeasurementServiceImpl) this.payload).processor;
                processor.checkRunning();
                String appId = ((AppMetadata) this.key).appId;
                // The app id must be non-empty, and the work must run on the worker thread with
                // the processor ready, before the store is touched.
                Preconditions.checkNotEmpty(appId);
                processor.worker().checkOnWorkerThread();
                processor.ensureReady();
                MeasurementStore store = processor.store;
                MeasurementProcessor.checkInitialized(store);
                UploadStatus status = (UploadStatus) this.target;
                long rowId = status.rowId;
                store.checkOnWorkerThread();
                store.checkOpen();
                QueuedBatch batch = null;
                Cursor cursor = null;
                try {
                    // Reads at most one upload_queue row, matched by the status row id. Columns
                    // are read by their position in this projection, so the order here must match
                    // the getters below.
                    cursor = store.getDatabase().query("upload_queue", new String[]{"rowId", "app_id", "measurement_batch", "upload_uri", "upload_headers", "upload_type", "retry_count", "creation_timestamp", "associated_row_id", "last_upload_timestamp"}, "rowId=?", new String[]{String.valueOf(rowId)}, null, null, null, "1");
                    // A missing row leaves batch null, and so does a query error.
                    if (cursor.moveToFirst()) {
                        String batchAppId = cursor.getString(1);
                        Preconditions.checkNotEmpty(batchAppId);
                        batch = store.readBatch(batchAppId, rowId, cursor.getBlob(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6), cursor.getLong(7), cursor.getLong(8), cursor.getLong(9));
                    }
                } catch (SQLiteException e) {
                    MeasurementLog log = store.runtime.log;
                    MeasurementRuntime.checkLog(log);
                    log.error.logPair("Error to querying MeasurementBatch from upload_queue. rowId", rowId, e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // With no queued batch, the status is dropped after a warning and nothing else
                // changes.
                if (batch == null) {
                    processor.log().warning.logPair("[sgtm] Queued batch doesn't exist. appId, rowId", appId, rowId);
                    return;
                }
                HashMap<String, BackoffState> backoffStates = processor.backoffStates;
                String destination = batch.destination;
                int result = status.result;
                // Result 1 means the client upload succeeded: any backoff for the destination is
                // cleared and the batch row is deleted.
                if (result == 1) {
                    if (backoffStates.containsKey(destination)) {
                        backoffStates.remove(destination);
                    }
                    MeasurementStore batchStore = processor.store;
                    MeasurementProcessor.checkInitialized(batchStore);
                    batchStore.deleteBatch(rowId);
                    processor.log().verbose.logPair("[sgtm] queued batch deleted after successful client upload. appId, rowId", appId, rowId);
                    long signalRowId = status.signalRowId;
                    // A positive signal row id points to a related pending row. That row is moved
                    // from upload type 4 to type 1 with a fresh creation time, and an upload is
                    // then triggered for the app.
                    if (signalRowId > 0L) {
                        MeasurementStore signalStore = processor.store;
                        MeasurementProcessor.checkInitialized(signalStore);
                        signalStore.checkOnWorkerThread();
                        signalStore.checkOpen();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("upload_type", 1);
                        MeasurementLog log = signalStore.runtime.log;
                        contentValues.put("creation_timestamp", System.currentTimeMillis());
                        try {
                            // Exactly one row should match on row id, app id and type 4. Zero
                            // matches, such as a row already moved or deleted, only logs a
                            // warning.
                            if (signalStore.getDatabase().update("upload_queue", contentValues, "rowid=? AND app_id=? AND upload_type=?", new String[]{String.valueOf(signalRowId), appId, String.valueOf(4)}) != 1) {
                                MeasurementRuntime.checkLog(log);
                                log.warning.logPair("Google Signal pending batch not updated. appId, rowId", appId, signalRowId);
                            }
                        } catch (SQLiteException e) {
                            MeasurementRuntime.checkLog(log);
                            log.error.logTriple("Failed to update google Signal pending batch. appid, rowId", appId, signalRowId, e);
                            // The SQLite error is rethrown after logging, so triggerUpload is
                            // skipped and the exception leaves run.
                            throw e;
                        }
                        processor.log().verbose.logPair("[sgtm] queued Google Signal batch updated. appId, signalRowId", appId, signalRowId);
                        processor.triggerUpload(appId);
                    }
                } else {
                    // Only result 3 puts the destination into backoff. Every other non-1 result
                    // just increments the batch retry count below.
                    if (result == 3) {
                        BackoffState backoff = backoffStates.get(destination);
                        // On the first failure a new backoff state is stored without incrementing
                        // it here. Later failures increase retryCount and recompute the next retry
                        // time.
                        if (backoff == null) {
                            backoff = new BackoffState(processor);
                            backoffStates.put(destination, backoff);
                        } else {
                            backoff.retryCount++;
                            backoff.nextRetryMillis = backoff.computeNextRetry();
                        }
                        // Logged in whole seconds using integer division. For example, a next
                        // retry 30500 ms away logs 30.
                        long waitMillis = backoff.nextRetryMillis - System.currentTimeMillis();
                        processor.log().verbose.logTriple("[sgtm] Putting sGTM server in backoff mode. appId, destination, nextRetryInSeconds", appId, destination, waitMillis / 1000L);
                    }
                    MeasurementStore retryStore = processor.store;
                    MeasurementProcessor.checkInitialized(retryStore);
                    Long batchRowId = status.rowId;
                    // Runs for every failed result, including result 3, so each failed upload
                    // increases the stored retry count of the batch.
                    retryStore.incrementRetryCount(batchRowId);
                    processor.log().verbose.logPair("[sgtm] increased batch retry count after failed client upload. appId, rowId", appId, batchRowId);
                }
                return;
            }
            case 8: {
                // Fetches the app instance id and wakes the thread waiting on the reference.
                AtomicReference reference = (AtomicReference) this.payload;
                // The monitor on the reference is held for the whole fetch, because notify below
                // may only be called while holding it and the waiting thread reads the value once
                // woken.
                synchronized (reference) {
                    try {
                        ServiceClient client = (ServiceClient) this.target;
                        MeasurementRuntime runtime = client.runtime;
                        MeasurementPrefs prefs = runtime.prefs;
                        MeasurementRuntime.checkInitialized(prefs);
                        // Without analytics storage consent, the cached id is cleared in memory,
                        // in prefs and in the reference.
                        if (prefs.consent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                            MeasurementService service = client.service;
                            // With no bound service the reference is left as it was and only an
                            // error is logged.
                            if (service == null) {
                                MeasurementLog log = runtime.log;
                                MeasurementRuntime.checkLog(log);
                                log.error.log("Failed to get app instance id");
                            } else {
                                reference.set(service.getAppInstanceId((AppMetadata) this.key));
                                String appInstanceId = (String) reference.get();
                                // A null id from the service is still stored in the reference, but
                                // it does not overwrite the cached identity or prefs.
                                if (appInstanceId != null) {
                                    IdentityState identity = runtime.identity;
                                    MeasurementRuntime.checkIdentity(identity);
                                    identity.appInstanceId.set(appInstanceId);
                                    MeasurementRuntime.checkInitialized(prefs);
                                    prefs.appInstanceId.store(appInstanceId);
                                }
                                client.markActive();
                            }
                        } else {
                            MeasurementLog log = runtime.log;
                            MeasurementRuntime.checkLog(log);
                            log.info.log("Analytics storage consent denied; will not get app instance id");
                            IdentityState identity = runtime.identity;
                            MeasurementRuntime.checkIdentity(identity);
                            identity.appInstanceId.set(null);
                            MeasurementRuntime.checkInitialized(prefs);
                            prefs.appInstanceId.store(null);
                            reference.set(null);
                        }
                    } catch (RemoteException e) {
                        MeasurementLog log = ((ServiceClient) this.target).runtime.log;
                        MeasurementRuntime.checkLog(log);
                        log.error.logValue(e, "Failed to get app instance id");
                    } finally {
                        // notify runs on every path, including a RemoteException, so a waiter is
                        // never left blocked by a failed fetch.
                        reference.notify();
                    }
                }
                return;
            }
            case 9: {
                // Fetches the app instance id and always hands the outcome to the receiver.
                zzcu receiver = (zzcu) this.key;
                ServiceClient client = (ServiceClient) this.target;
                // Stays null when consent is denied, the service is missing or the call throws,
                // and the receiver then gets null.
                String appInstanceId = null;
                try {
                    MeasurementRuntime runtime = client.runtime;
                    MeasurementPrefs prefs = runtime.prefs;
                    MeasurementRuntime.checkInitialized(prefs);
                    // Consent is checked first. Denial clears the cached id without calling the
                    // service at all.
                    boolean granted = prefs.consent().isGranted(ConsentType.ANALYTICS_STORAGE);
                    MeasurementLog log = runtime.log;
                    if (!granted) {
                        MeasurementRuntime.checkLog(log);
                        log.info.log("Analytics storage consent denied; will not get app instance id");
                        IdentityState identity = runtime.identity;
                        MeasurementRuntime.checkIdentity(identity);
                        identity.appInstanceId.set(null);
                        MeasurementRuntime.checkInitialized(prefs);
                        prefs.appInstanceId.store(null);
                    } else {
                        MeasurementService service = client.service;
                        if (service == null) {
                            MeasurementRuntime.checkLog(log);
                            log.error.log("Failed to get app instance id");
                        } else {
                            appInstanceId = service.getAppInstanceId((AppMetadata) this.payload);
                            if (appInstanceId != null) {
                                IdentityState identity = runtime.identity;
                                MeasurementRuntime.checkIdentity(identity);
                                identity.appInstanceId.set(appInstanceId);
                                MeasurementRuntime.checkInitialized(prefs);
                                prefs.appInstanceId.store(appInstanceId);
                            }
                            client.markActive();
                        }
                    }
                } catch (RemoteException e) {
                    MeasurementLog log = client.runtime.log;
                    MeasurementRuntime.checkLog(log);
                    log.error.logValue(e, "Failed to get app instance id");
                } finally {
                    // The finally block guarantees that the receiver gets exactly one answer,
                    // whichever path the fetch took.
                    ResultDispatcher results = client.runtime.results;
                    MeasurementRuntime.checkInitialized(results);
                    results.returnString(appInstanceId, receiver);
                }
                return;
            }
            case 10: {
                AppMetadata metadata = (AppMetadata) this.key;
                UploadStatus status = (UploadStatus) this.target;
                ServiceClient client = (ServiceClient) this.payload;
                MeasurementService service = client.service;
                MeasurementRuntime runtime = client.runtime;
                // With no bound service the upload status cannot be delivered, so it is dropped
                // after logging.
                if (service == null) {
                    MeasurementLog log = runtime.log;
                    MeasurementRuntime.checkLog(log);
                    log.error.log("[sgtm] Discarding data. Failed to update batch upload status.");
                    return;
                }
                try {
                    // markActive is called only after a successful update. A RemoteException skips
                    // it and logs the row id.
                    service.updateUploadStatus(metadata, status);
                    client.markActive();
                } catch (RemoteException e) {
                    MeasurementLog log = runtime.log;
                    MeasurementRuntime.checkLog(log);
                    log.error.logPair("[sgtm] Failed to update batch upload status, rowId, exception", status.rowId, e);
                }
                return;
            }
            case 11: {
                // Logs completion, then reports the job parameters in target as finished to the
                // job service held by the helper.
                JobServiceHelper helper = (JobServiceHelper) this.payload;
                ((MeasurementLog) this.key).verbose.log("AppMeasurementJobService processed last upload request.");
                ((JobCallback) helper.service).jobFinished((JobParameters) this.target);
                return;
            }
            // Handles every kind outside 0 to 11. The intent extras decide which of the four
            // constraint proxy components end up enabled.
            default: {
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.target;
                Context context = (Context) this.key;
                Intent intent = (Intent) this.payload;
                try {
                    // A missing extra reads as false, so an intent without flags disables all four
                    // proxies.
                    boolean batteryNotLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean batteryCharging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean storageNotLow = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean networkState = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
                    String message = "Updating proxies: (BatteryNotLowProxy (" + batteryNotLow + "), BatteryChargingProxy (" + batteryCharging + "), StorageNotLowProxy (" + storageNotLow + "), NetworkStateProxy (" + networkState + "), ";
                    WorkLogger.get().debug(ConstraintProxyUpdateReceiver.TAG, message);
                    ComponentToggle.setEnabled(context, ConstraintProxy.BatteryNotLowProxy.class, batteryNotLow);
                    ComponentToggle.setEnabled(context, ConstraintProxy.BatteryChargingProxy.class, batteryCharging);
                    ComponentToggle.setEnabled(context, ConstraintProxy.StorageNotLowProxy.class, storageNotLow);
                    ComponentToggle.setEnabled(context, ConstraintProxy.NetworkStateProxy.class, networkState);
                } finally {
                    // finish runs even if logging or a toggle throws, so the pending broadcast
                    // result is always completed.
                    pendingResult.finish();
                }
                return;
            }
        }
    }
}
