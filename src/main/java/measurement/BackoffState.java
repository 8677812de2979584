/*
 * Holds a retry counter and the wall-clock time at which the next retry is allowed.
 */
package measurement;

/**
 * When a destination that failed may be tried again. The wait doubles with each retry, up to a day.
 */
public final class BackoffState {
    private static final long FIRST_WAIT_MILLIS = 60000L;
    private static final long MAX_WAIT_MILLIS = 86400000L;

    public int retryCount;
    public long nextRetryMillis;

    public BackoffState(MeasurementProcessor processor) {
        // Computed at construction, when retryCount is 0, so a new state allows a retry about one
        // minute later.
        this.nextRetryMillis = computeNextRetry();
    }

    public long computeNextRetry() {
        // Example: retryCount 3 gives 60000 << 3 = 480000 ms, which is eight minutes. From 11
        // upward, 60000 << 11 = 122880000 exceeds a day, so the cap applies. The inner limit of 20
        // keeps the shift far from overflowing a long.
        return System.currentTimeMillis() + Math.min(FIRST_WAIT_MILLIS << Math.min(this.retryCount, 20), MAX_WAIT_MILLIS);
    }
}
