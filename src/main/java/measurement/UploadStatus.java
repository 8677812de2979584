/*
 * Immutable report of one upload's outcome, passed to updateUploadStatus.
 */
package measurement;

/**
 * The outcome of a client upload of the queued batch rowId: result 1 is success, 3 puts its
 * destination in backoff. A positive signalRowId names the pending Google Signal batch to release.
 */
public final class UploadStatus {
    public final long rowId;
    public final int result;
    /**
     * A value of zero or less means no signal batch is released.
     */
    public final long signalRowId;

    public UploadStatus(long rowId, int result, long signalRowId) {
        this.rowId = rowId;
        this.result = result;
        this.signalRowId = signalRowId;
    }
}
