/*
 * The two calls a client makes to the measurement service. Both may throw RemoteException.
 */
package measurement;

import android.os.RemoteException;

/**
 * The measurement service as its clients call it.
 */
public interface MeasurementService {
    String getAppInstanceId(AppMetadata metadata) throws RemoteException;

    void updateUploadStatus(AppMetadata metadata, UploadStatus status) throws RemoteException;
}
