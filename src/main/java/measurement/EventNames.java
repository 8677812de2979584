/*
 * Maps event names between two parallel arrays, using a linear search.
 */
package measurement;

/**
 * The internal event names and their public names, at the same index.
 */
public final class EventNames {
    public static final String[] internalNames = {"_cmp", "_e", "_f", "_s", "_vs"};
    public static final String[] publicNames = {"campaign_details", "user_engagement", "first_open", "session_start", "screen_view"};

    private EventNames() {
    }

    /**
     * The name in to at the index of name in from, or null when from lacks it.
     */
    public static String translate(String name, String[] from, String[] to) {
        // Works in either direction by swapping from and to. For example, translate("_e",
        // internalNames, publicNames) returns "user_engagement". The to array must be at least as
        // long as from.
        for (int i = 0; i < from.length; i++) {
            if (from[i].equals(name)) {
                return to[i];
            }
        }
        return null;
    }
}
