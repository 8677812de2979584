/*
 * Sends result values back to a zzcu receiver inside a Bundle. When the remote call fails, it logs
 * the error instead of throwing.
 */
package measurement;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzcu;

/**
 * Hands results to the receivers that asked for them.
 */
public final class ResultDispatcher {
    public static final String RESULT_KEY = "r";

    private final MeasurementLog log;

    ResultDispatcher(MeasurementLog log) {
        this.log = log;
    }

    /**
     * The value, null included, goes to the receiver under RESULT_KEY.
     */
    public void returnString(String value, zzcu receiver) {
        Bundle bundle = new Bundle();
        // putString accepts null, so the receiver gets the key with a null value rather than no
        // key.
        bundle.putString(RESULT_KEY, value);
        try {
            receiver.zze(bundle);
        } catch (RemoteException e) {
            this.log.warning.logValue(e, "Error returning string value to wrapper");
        }
    }
}
