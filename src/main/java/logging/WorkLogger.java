/*
 * One shared logger that writes debug messages to the Android log under the caller's tag.
 */
package logging;

import android.util.Log;

/**
 * The logger of the background work parts, writing to android.util.Log.
 */
public final class WorkLogger {
    /**
     * Created eagerly when the class loads, so get never returns null.
     */
    private static final WorkLogger INSTANCE = new WorkLogger();

    public static WorkLogger get() {
        return INSTANCE;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
