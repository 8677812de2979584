/*
 * Holds one zzc runtime per app id in a plain HashMap, so an unknown id looks up as null.
 */
package measurement;

import com.google.android.gms.internal.measurement.zzc;

import java.util.HashMap;
import java.util.Map;

/**
 * The measurement config: the event-editing (EES) runtime loaded for each app id.
 */
public final class ConfigStore {
    public final Map<String, zzc> eesRuntimes = new HashMap<>();
}
