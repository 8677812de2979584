// Replacement of Play services' event-editing (EES) runtime error, which no registry here serves.
package com.google.android.gms.internal.measurement;

public class zzd extends Exception {
    public zzd(String message) {
        super(message);
    }
}
