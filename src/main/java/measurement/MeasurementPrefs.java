/*
 * Reads and writes measurement settings in the private SharedPreferences file named measurement.
 * Consent reads one boolean per consent type, defaulting to granted. StoredString writes one key,
 * and removes it when given null. Both inner classes use the outer instance's preferences, so they
 * share the same file.
 */
package measurement;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * The measurement settings kept in SharedPreferences.
 */
public final class MeasurementPrefs {
    private final SharedPreferences preferences;
    /**
     * Stored under the key app_instance_id. This class writes the value but offers no way to read
     * it.
     */
    public final StoredString appInstanceId = new StoredString("app_instance_id");

    MeasurementPrefs(Context context) {
        this.preferences = context.getSharedPreferences("measurement", Context.MODE_PRIVATE);
    }

    public Consent consent() {
        return new Consent();
    }

    /**
     * The stored consent. Each type is granted unless stored as denied, under its lower-case name.
     */
    public final class Consent {
        public boolean isGranted(ConsentType type) {
            // Locale.ROOT keeps the key the same under any default locale, for example Turkish
            // casing of I. ANALYTICS_STORAGE is read from the key analytics_storage.
            return MeasurementPrefs.this.preferences.getBoolean(type.name().toLowerCase(Locale.ROOT), true);
        }
    }

    public final class StoredString {
        private final String name;

        StoredString(String name) {
            this.name = name;
        }

        /**
         * Keeps the value, or removes it when null.
         */
        public void store(String value) {
            // apply writes asynchronously and reports no failure, so the value may not be on disk
            // yet when store returns.
            SharedPreferences.Editor editor = MeasurementPrefs.this.preferences.edit();
            (value == null ? editor.remove(this.name) : editor.putString(this.name, value)).apply();
        }
    }
}
