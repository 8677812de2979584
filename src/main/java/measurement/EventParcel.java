/*
 * Immutable record of one event. Its timestamp is in milliseconds.
 */
package measurement;

/**
 * An event logged by the app: name, params, origin and timestamp in milliseconds.
 */
public final class EventParcel {
    public final String name;
    public final EventParams params;
    public final String origin;
    public final long timestamp;

    public EventParcel(String name, EventParams params, String origin, long timestamp) {
        this.name = name;
        this.params = params;
        this.origin = origin;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // The timestamp is left out. The params print through EventParams, so the whole Bundle
        // text appears.
        return "origin=" + this.origin + ",name=" + this.name + ",params=" + this.params;
    }
}
