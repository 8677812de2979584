/*
 * Callback half of the kind 0 TaskRunner pair: it takes the computed value, or null.
 */
package app.tasks;

/**
 * Gets a kind 0 TaskRunner's result, null when the call failed, on the Handler's thread.
 */
public interface ResultCallback {
    void onResult(Object result);
}
