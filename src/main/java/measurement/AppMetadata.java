/*
 * Immutable pair: the app id that rows are stored under, and a GMP app id that some callers leave
 * null.
 */
package measurement;

/**
 * The app that a measurement call is made for.
 */
public final class AppMetadata {
    public final String appId;
    public final String gmpAppId;

    public AppMetadata(String appId, String gmpAppId) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
    }
}
