/*
 * Starts a checked stream in the VideoView of the StreamPlayer held as the TaskRunner's target,
 * sending the given headers with the request. It touches the view, so it must run on the main
 * thread.
 */
package player;

import android.net.Uri;
import android.util.Log;

import app.tasks.TaskRunner;

import java.util.Map;

/**
 * Plays a checked stream in the StreamPlayer that is the runner's target. Runs on the main thread.
 */
public final class PlaybackStarter implements Runnable {
    private final TaskRunner runner;
    private final String userAgent;
    private final Map<String, String> headers;
    private final String url;
    private final boolean isHls;

    public PlaybackStarter(TaskRunner runner, String userAgent, Map<String, String> headers, String url, boolean isHls) {
        this.runner = runner;
        this.userAgent = userAgent;
        this.headers = headers;
        this.url = url;
        this.isHls = isHls;
    }

    @Override
    public void run() {
        // The cast throws ClassCastException if the runner's target is not a StreamPlayer.
        StreamPlayer player = (StreamPlayer) this.runner.target;
        // The user agent and HLS flag only shape this log line. The player receives just the URL
        // and the headers.
        Log.d("Player", "Starting " + (this.isHls ? "HLS " : "") + "playback of " + this.url + " as " + this.userAgent);
        player.video.setVideoURI(Uri.parse(this.url), this.headers);
        player.video.start();
    }
}
