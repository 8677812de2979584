/*
 * Records, through a Recorder, which lifecycle stages a LifecycleCallback added to an activity's
 * LifecycleState receives. A callback added to an already resumed activity gets create, start and
 * resume replayed once the main looper is idled, and create gets the saved Bundle stored under the
 * callback's key. A callback added before creation follows the stages as the controller drives
 * them.
 */
package lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleStateTest {
    static class Recorder extends LifecycleCallback {
        final List<String> stages = new ArrayList<>();

        Recorder() {
            // No stage reads the fragment that a callback is made for.
            super(null);
        }

        @Override
        public void onCreate(Bundle savedState) {
            // Records the saved Bundle's "v" string, or null when no Bundle came, so a test can
            // tell whether the saved state for its key reached the callback.
            stages.add("create " + (savedState == null ? null : savedState.getString("v")));
        }

        @Override
        public void onStart() {
            stages.add("start");
        }

        @Override
        public void onResume() {
            stages.add("resume");
        }

        @Override
        public void onStop() {
            stages.add("stop");
        }

        @Override
        public void onDestroy() {
            stages.add("destroy");
        }
    }

    @Test
    public void callbackAddedToResumedActivityGetsStagesReplayed() {
        LifecycleState state = LifecycleState.get(Robolectric.buildActivity(Activity.class).setup().get());
        Bundle mine = new Bundle();
        mine.putString("v", "saved");
        state.savedState = new Bundle();
        state.savedState.putBundle("k", mine);
        Recorder recorder = new Recorder();
        state.addCallback("k", recorder);
        // Nothing is replayed inside addCallback; the replay is expected to come from a message
        // posted to the main looper.
        assertEquals(List.of(), recorder.stages);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("create saved", "start", "resume"), recorder.stages);
    }

    @Test
    public void callbackAddedBeforeCreateFollowsEachStage() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Recorder recorder = new Recorder();
        LifecycleState.get(controller.get()).addCallback("k", recorder);
        // Recorder overrides no pause stage, so pause() leaves no entry, and with no saved state
        // the create entry reads null.
        controller.setup().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("create null", "start", "resume", "stop"), recorder.stages);
    }
}
