/*
 * Holds request headers per stream in a static registry shared by the whole process.
 */
package player;

import java.util.HashMap;
import java.util.Map;

/**
 * The request headers saved for a stream by whoever resolved it, kept by stream URL or lookup key.
 */
public final class StreamHeaders {
    /**
     * A plain HashMap with no locking, shared by the whole process. Entries stay until they are
     * removed.
     */
    public static final Map<String, StreamHeaders> registry = new HashMap<>();

    public final Map<String, String> headers;

    public StreamHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
