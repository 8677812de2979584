/*
 * Attaches a set of LifecycleCallback objects to an Activity through one headless Fragment found
 * by tag, and forwards each lifecycle stage to every callback. get finds or adds that fragment,
 * and addCallback registers callbacks by key. Each Fragment override records the latest stage in
 * state before forwarding it. Callbacks added after onCreate are caught up by a task posted to the
 * main Looper, which runs after addCallback has returned.
 */
package lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.tasks.TaskRunner;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The headless fragment that an Activity hosts to carry lifecycle callbacks, kept by key. state
 * is the stage reached: 0 none, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed.
 */
public final class LifecycleState extends Fragment {
    private static final String TAG = "LifecycleState";

    public int state;
    public Bundle savedState;
    /**
     * Insertion order is kept, so callbacks get each stage in the order they were added. Adding an
     * existing key again replaces its callback but keeps its place.
     */
    private final Map<String, LifecycleCallback> callbacks = new LinkedHashMap<>();

    /**
     * Returns the LifecycleState that the activity hosts, adding one when there is none.
     */
    public static LifecycleState get(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // The tag lookup is what keeps one fragment per activity: later calls to get return the
        // instance the first call added.
        LifecycleState lifecycleState = (LifecycleState) manager.findFragmentByTag(TAG);
        if (lifecycleState == null) {
            lifecycleState = new LifecycleState();
            // commitNow adds the fragment synchronously, so the next get finds it. The
            // AllowingStateLoss variant avoids an exception when called after the activity has
            // saved its state.
            manager.beginTransaction().add(lifecycleState, TAG).commitNowAllowingStateLoss();
        }
        return lifecycleState;
    }

    /**
     * A callback added after create gets the stages already reached replayed on the main thread.
     */
    public void addCallback(String key, LifecycleCallback callback) {
        this.callbacks.put(key, callback);
        // While state is 0, onCreate has not run yet, and the callback just waits for the normal
        // forwarding.
        if (this.state > 0) {
            // Posting instead of calling directly means addCallback returns before any replay
            // runs.
            new Handler(Looper.getMainLooper()).post(new TaskRunner(this, callback, key, 2));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.state = 1;
        this.savedState = savedInstanceState;
        for (Map.Entry<String, LifecycleCallback> entry : this.callbacks.entrySet()) {
            // Each callback gets only the sub-bundle stored under its own key. With no saved
            // state, or no entry for that key, it gets null.
            entry.getValue().onCreate(savedInstanceState == null ? null : savedInstanceState.getBundle(entry.getKey()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        reach(2, LifecycleCallback::onStart);
    }

    @Override
    public void onResume() {
        super.onResume();
        reach(3, LifecycleCallback::onResume);
    }

    @Override
    public void onStop() {
        super.onStop();
        reach(4, LifecycleCallback::onStop);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stage 5 is the last one. Since state stays above 0, a callback added after this still
        // has a replay posted.
        reach(5, LifecycleCallback::onDestroy);
    }

    /**
     * Records the stage reached and forwards it to every callback held.
     */
    private void reach(int stage, Consumer<LifecycleCallback> forward) {
        // state is updated before forwarding, so it already shows this stage while the callbacks
        // run.
        this.state = stage;
        this.callbacks.values().forEach(forward);
    }
}
