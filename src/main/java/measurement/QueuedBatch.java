/*
 * Holds only the destination of a queued upload batch, taken from the batch's upload URI.
 */
package measurement;

/**
 * A batch in the upload queue. destination is the server it is uploaded to.
 */
public final class QueuedBatch {
    public final String destination;

    public QueuedBatch(String destination) {
        this.destination = destination;
    }
}
