// Stand-in for Play services' bundle receiver, which no served version has in this form.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Receives a result in a Bundle.
 */
public interface zzcu {
    void zze(Bundle result) throws RemoteException;
}
