/*
 * Starts StreamPlayer on the stream named by the stream.url system property and prints the URI it
 * plays, or else the latest toast's text.
 */
package player;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host: plays the stream at -Dstream.url and prints what the screen shows.
 * Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        StreamPlayer player = StreamPlayerTest.start(System.getProperty("stream.url"), null);
        Uri uri = StreamPlayerTest.playing(player);
        // Prints "Shown: null" when neither a URI nor a toast appeared within start()'s wait.
        System.out.println(uri != null ? "Playing " + uri : "Shown: " + ShadowToast.getTextOfLatestToast());
    }
}
