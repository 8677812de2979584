/*
 * Holds the app instance id in an AtomicReference, so any thread can read or replace it without
 * locking.
 */
package measurement;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The identity in memory.
 */
public final class IdentityState {
    public final AtomicReference<String> appInstanceId = new AtomicReference<>();
}
