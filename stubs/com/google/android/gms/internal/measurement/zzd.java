// Stand-in for Play services' event-editing (EES) runtime error, beside the stand-in zzc.
package com.google.android.gms.internal.measurement;

public class zzd extends Exception {
    public zzd(String message) {
        super(message);
    }
}
