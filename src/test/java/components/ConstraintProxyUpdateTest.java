/*
 * Sends a constraint proxy update that enables only the battery-not-low and network-state proxies.
 * It then waits for the receiver's asynchronous work to finish and checks each proxy's enabled
 * state in the package manager.
 */
package components;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.impl.background.systemalarm.ConstraintProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstraintProxyUpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void broadcastSetsProxiesAndFinishes() throws Exception {
        Intent intent = new Intent().putExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", true).putExtra("KEY_NETWORK_STATE_PROXY_ENABLED", true);
        // setPendingResult makes goAsync() inside the receiver return this object, so the test can
        // wait for the receiver's finish().
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0);
        BroadcastReceiver receiver = new ConstraintProxyUpdateReceiver();
        receiver.setPendingResult(result);
        receiver.onReceive(context, intent);
        // The future completes once the receiver's work calls finish(). If that never happens, get
        // throws a TimeoutException after five seconds.
        shadowOf(result).getFuture().get(5, SECONDS);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ConstraintProxy.BatteryNotLowProxy.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ConstraintProxy.NetworkStateProxy.class));
        // A component that was never set reads COMPONENT_ENABLED_STATE_DEFAULT, so DISABLED here
        // shows the receiver turned off the proxies whose extras were absent.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ConstraintProxy.BatteryChargingProxy.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ConstraintProxy.StorageNotLowProxy.class));
    }

    private int state(Class<?> proxy) {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, proxy));
    }
}
