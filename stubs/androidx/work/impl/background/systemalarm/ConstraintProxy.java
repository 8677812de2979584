// Stand-in for WorkManager's constraint proxy receivers, beside the stand-in update receiver. It
// only logs what it receives: there is no WorkManager to reschedule work.
package androidx.work.impl.background.systemalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.WorkLogger;

/**
 * Receivers that each follow one constraint. They stay disabled until a constraint proxy update
 * enables them.
 */
public abstract class ConstraintProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This stub only logs. WorkManager's ConstraintProxy also starts its system alarm service
        // to recheck constraints.
        WorkLogger.get().debug("ConstraintProxy", "onReceive : " + intent);
    }

    public static class BatteryNotLowProxy extends ConstraintProxy {
    }

    public static class BatteryChargingProxy extends ConstraintProxy {
    }

    public static class StorageNotLowProxy extends ConstraintProxy {
    }

    public static class NetworkStateProxy extends ConstraintProxy {
    }
}
