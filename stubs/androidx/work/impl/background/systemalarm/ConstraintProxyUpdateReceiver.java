// Stand-in for WorkManager's constraint proxy update receiver, which hands the update to this app's
// TaskRunner.
package androidx.work.impl.background.systemalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tasks.TaskRunner;

/**
 * Enables or disables the four constraint proxies as the broadcast's extras say, off the main
 * thread.
 */
public class ConstraintProxyUpdateReceiver extends BroadcastReceiver {
    public static final String TAG = "ConstraintProxyUpdate";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action is handled here. WorkManager's receiver ignores intents without its
        // update-proxies action.
        PendingResult pendingResult = goAsync();
        new Thread(new TaskRunner(intent, context, pendingResult, 12, true)).start();
    }
}
