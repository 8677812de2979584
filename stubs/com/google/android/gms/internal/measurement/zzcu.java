// Stand-in for Play services' bundle receiver: the served version whose zzc matches has it in
// another form.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Receives a result in a Bundle.
 */
public interface zzcu {
    void zze(Bundle result) throws RemoteException;
}
