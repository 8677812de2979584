/*
 * Writes measurement messages to the Android log under the tag Measurement, through one Level
 * object per priority. Each Level builds its text as "message: a, b, c" by string concatenation
 * and writes it with Log.println.
 */
package measurement;

import android.util.Log;

/**
 * The measurement log, one Level for each priority of android.util.Log.
 */
public final class MeasurementLog {
    public static final String TAG = "Measurement";

    public final Level verbose = new Level(Log.VERBOSE);
    public final Level debug = new Level(Log.DEBUG);
    public final Level info = new Level(Log.INFO);
    public final Level warning = new Level(Log.WARN);
    public final Level error = new Level(Log.ERROR);

    public static final class Level {
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public void log(String message) {
            // Every Level writes through this one call, and Levels differ only in priority.
            Log.println(this.priority, TAG, message);
        }

        public void logValue(Object value, String message) {
            // Values are concatenated as strings, so null prints as "null" and an exception prints
            // its toString.
            log(message + ": " + value);
        }

        public void logPair(String message, Object first, Object second) {
            log(message + ": " + first + ", " + second);
        }

        public void logTriple(String message, Object first, Object second, Object third) {
            log(message + ": " + first + ", " + second + ", " + third);
        }
    }
}
