/*
 * Checks that a TaskRunner run off the main thread hands its call's outcome to a callback on the
 * handler's looper, with a returned value passed as itself and a thrown exception as null. Both
 * runners run on one background thread, and nothing arrives until the main looper is idled.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    @Test
    public void backgroundCallResultReachesCallbackOnHandlerLooper() throws Exception {
        List<Object> results = new ArrayList<>();
        TaskRunner succeeding = backgroundCall(() -> "done", results);
        TaskRunner failing = backgroundCall(() -> {
            throw new IOException("offline");
        }, results);
        Thread thread = new Thread(() -> {
            succeeding.run();
            failing.run();
        });
        thread.start();
        thread.join();
        // Both results are posted to the main looper, which Robolectric runs only when it is
        // idled, so neither has arrived yet.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Posting order is kept: "done" from the first runner, then null for the IOException.
        assertEquals(Arrays.asList("done", null), results);
    }

    private static TaskRunner backgroundCall(BackgroundCallable call, List<Object> results) {
        TaskRunner runner = new TaskRunner();
        runner.payload = call;
        runner.key = (ResultCallback) result -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        };
        runner.target = new Handler(Looper.getMainLooper());
        return runner;
    }
}
