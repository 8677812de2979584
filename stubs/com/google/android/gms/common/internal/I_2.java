// Replacement of Play services' argument checks, which no registry here serves.
package com.google.android.gms.common.internal;

import android.text.TextUtils;

public final class I_2 {
    private I_2() {
    }

    /**
     * Returns the string, or throws IllegalArgumentException when it is null or empty.
     */
    public static String g(String value) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }
}
