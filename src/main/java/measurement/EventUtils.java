/*
 * Stateless converters between Android Bundles and the EES runtime's forms. toParamMap flattens a
 * Bundle into a HashMap. toEventParcel rebuilds an EventParcel from a zzaa event's name, params
 * and timestamp.
 */
package measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzaa;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts events between the app's form and the event-editing (EES) runtime's form.
 */
public final class EventUtils {
    /**
     * The params as a map. Params whose names start with "_" are internal and kept only when
     * keepInternal is true.
     */
    public static HashMap<String, Object> toParamMap(Bundle bundle, boolean keepInternal) {
        HashMap<String, Object> params = new HashMap<>();
        for (String name : bundle.keySet()) {
            if (keepInternal || !name.startsWith("_")) {
                // Values are copied by reference, and their Bundle types are kept unchanged.
                params.put(name, bundle.get(name));
            }
        }
        return params;
    }

    public static EventParcel toEventParcel(zzaa event) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : event.params.entrySet()) {
            Object value = param.getValue();
            // Longs and Doubles keep their type. Every other value, including Booleans, nested
            // collections and null, is stored as its String.valueOf text, so null becomes "null".
            if (value instanceof Long) {
                bundle.putLong(param.getKey(), (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(param.getKey(), (Double) value);
            } else {
                bundle.putString(param.getKey(), String.valueOf(value));
            }
        }
        // The origin is always "app", whatever produced the zzaa event.
        return new EventParcel(event.name, new EventParams(bundle), "app", event.timestamp);
    }
}
