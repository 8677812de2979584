/*
 * Changes the enabled state of a component in the app's own package through PackageManager, using
 * one static helper.
 */
package components;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Enables or disables one of the app's own components.
 */
public final class ComponentToggle {
    private ComponentToggle() {
    }

    /**
     * The app keeps running: the change is made without killing it.
     */
    public static void setEnabled(Context context, Class component, boolean enabled) {
        // The explicit enabled or disabled state overrides what the manifest declares, and it
        // holds until it is set again.
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component), state, PackageManager.DONT_KILL_APP);
    }
}
