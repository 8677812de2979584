/*
 * Supplies the value that a kind 0 TaskRunner computes away from the main thread.
 */
package app.tasks;

/**
 * The work that a kind 0 TaskRunner runs off the main thread.
 */
public interface BackgroundCallable {
    Object call() throws Exception;
}
