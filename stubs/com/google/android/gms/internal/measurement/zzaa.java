// Stand-in for Play services' event of the event-editing (EES) runtime, beside the stand-in zzc.
package com.google.android.gms.internal.measurement;

import java.util.Map;

/**
 * An event as the EES runtime sees it: name, timestamp and params.
 */
public final class zzaa {
    public final String name;
    public final long timestamp;
    public final Map<String, Object> params;

    public zzaa(String name, long timestamp, Map<String, Object> params) {
        this.name = name;
        this.timestamp = timestamp;
        this.params = params;
    }

    public String zzb() {
        return this.name;
    }
}
