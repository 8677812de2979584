// Replacement of Play services' lifecycle callback, which no registry here serves.
package com.google.android.gms.common.api.internal;

import android.os.Bundle;

/**
 * A callback that follows the lifecycle of the Activity hosting a LifecycleState. Each stage does
 * nothing until a subclass overrides it.
 */
public class k_2 {
    public void onCreate(Bundle savedState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
