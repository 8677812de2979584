/*
 * Wraps an event's param Bundle. copyBundle returns a new, shallow Bundle, so callers can add or
 * remove keys without changing the event's own Bundle.
 */
package measurement;

import android.os.Bundle;

/**
 * The params of an event.
 */
public final class EventParams {
    public final Bundle bundle;

    public EventParams(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle copyBundle() {
        return new Bundle(this.bundle);
    }

    @Override
    public String toString() {
        // MeasurementProcessor stores this text in the params column, so it is the persisted form
        // of an event's params.
        return this.bundle.toString();
    }
}
