/*
 * Activity that uses a VideoView as its whole content. It starts a background thread running a
 * kind 1 TaskRunner with the intent's URL and optional key. PlaybackStarter later reads the video
 * field to start playback, and reportError shows a long toast from any thread.
 */
package player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.VideoView;

import app.tasks.TaskRunner;

/**
 * Plays the stream whose URL its Intent holds, once a HEAD request has checked it. The optional
 * lookup key names the saved StreamHeaders to send.
 */
public class StreamPlayer extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_KEY = "key";

    /**
     * Assigned in onCreate before the background thread starts, so work that follows from that
     * thread sees the field set.
     */
    public VideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.video = new VideoView(this);
        setContentView(this.video);
        Intent intent = getIntent();
        // The HEAD request may not run on the main thread.
        new Thread(new TaskRunner(this, intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_KEY), 1)).start();
    }

    /**
     * Shows why the stream can't be played. May be called from any thread.
     */
    public static void reportError(StreamPlayer player, String message) {
        // runOnUiThread runs the toast at once when already on the main thread, and posts it
        // otherwise.
        player.runOnUiThread(() -> Toast.makeText(player, "Playback error: " + message, Toast.LENGTH_LONG).show());
    }
}
