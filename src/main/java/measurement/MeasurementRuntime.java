/*
 * Builds and holds one set of measurement parts for an application context, wiring them in
 * dependency order. Field initializers first create the log, identity, dispatcher, worker thread,
 * config and event utilities. The constructor then adds prefs, store, processor, service and
 * client, each taking what it needs from the runtime. get caches the instance in a static field
 * and builds a new one when given a different application context.
 */
package measurement;

import android.content.Context;

/**
 * The one object per app that creates and joins the measurement parts.
 */
public final class MeasurementRuntime {
    private static MeasurementRuntime instance;

    public final Context context;
    public final MeasurementLog log = new MeasurementLog();
    public final MeasurementPrefs prefs;
    public final IdentityState identity = new IdentityState();
    /**
     * Uses log, so it must stay declared after log, because Java runs field initializers in
     * textual order.
     */
    public final ResultDispatcher results = new ResultDispatcher(this.log);
    /**
     * Creating the Worker starts its thread at once, so every runtime owns a running thread.
     */
    public final Worker worker = new Worker();
    public final MeasurementStore store;
    public final ConfigStore config = new ConfigStore();
    public final EventUtils eventUtils = new EventUtils();
    public final MeasurementProcessor processor;
    public final MeasurementServiceImpl service;
    public final ServiceClient client;

    private MeasurementRuntime(Context context) {
        this.context = context;
        this.prefs = new MeasurementPrefs(context);
        // The store needs context, and the processor copies store, config and eventUtils, so these
        // lines must keep this order.
        this.store = new MeasurementStore(this);
        this.processor = new MeasurementProcessor(this);
        this.service = new MeasurementServiceImpl(this.processor);
        this.client = new ServiceClient(this);
        // The service runs in the app's own process, so the client is bound to it at once.
        this.client.service = this.service;
    }

    /**
     * The runtime of the app that context belongs to.
     */
    public static synchronized MeasurementRuntime get(Context context) {
        // Using the application context keeps no Activity alive for the runtime's lifetime, and
        // gives every caller in the process the same key.
        Context app = context.getApplicationContext();
        // Contexts are compared by identity. A different context replaces the cached runtime.
        if (instance == null || instance.context != app) {
            instance = new MeasurementRuntime(app);
        }
        return instance;
    }

    public static void checkInitialized(Object part) {
        // All the check helpers end here, and they test only for null.
        if (part == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void checkLog(MeasurementLog log) {
        checkInitialized(log);
    }

    public static void checkIdentity(IdentityState identity) {
        checkInitialized(identity);
    }
}
