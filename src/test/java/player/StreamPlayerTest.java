/*
 * Starts StreamPlayer against a local HTTP server and checks what it hands its video view: the
 * final URL after a redirect plus the headers it sends, or a toast and no URI when the stream
 * can't be played. The server's handler records each request's headers and answers with a content
 * type and status that the tests change between starts.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    private HttpServer server;
    /**
     * These fields are volatile because the server's handler threads write them and the test
     * thread reads them. received holds only the latest request's headers.
     */
    private volatile Headers received;
    private volatile String contentType = "video/mp4";
    private volatile int code = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            if (exchange.getRequestURI().getPath().endsWith("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/media/stream.m3u8");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", contentType);
                // A length of -1 sends the status and headers with no body.
                exchange.sendResponseHeaders(code, -1);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the player as the host does and waits until it plays or shows an error.
     */
    static StreamPlayer start(String url, String key) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamPlayer.class).putExtra(StreamPlayer.EXTRA_URL, url).putExtra(StreamPlayer.EXTRA_KEY, key);
        StreamPlayer player = Robolectric.buildActivity(StreamPlayer.class, intent).setup().get();
        // Waits up to 300 rounds of 20 ms, about six seconds, idling the main looper each round.
        // The loop stops as soon as a URI is set or any toast exists.
        for (int i = 0; i < 300 && playing(player) == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return player;
    }

    static Uri playing(StreamPlayer player) {
        // Reads the URI the player gave its video view from that view's private mUri field.
        return ReflectionHelpers.getField(player.video, "mUri");
    }

    @Test
    public void videoPlaysFinalUrlWithTheHeadersSent() throws Exception {
        StreamPlayer player = start(url("/hakunaymatata.com/redirect"), null);
        // The relative Location "/media/stream.m3u8" resolves against the server, so the video
        // gets the redirect's target.
        assertEquals(url("/media/stream.m3u8"), String.valueOf(playing(player)));
        Map<String, String> headers = ReflectionHelpers.getField(player.video, "mHeaders");
        assertEquals("*/*", headers.get("Accept"));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // received is the last request, the one for the final URL, so every header handed to
            // the video was sent there too.
            assertEquals(header.getValue(), received.getFirst(header.getKey()));
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void unplayableStreamsShowWhyAndPlayNothing() throws Exception {
        contentType = "text/html";
        StreamPlayer player = start(url("/page"), null);
        assertEquals("Playback error: Unsupported content type: text/html", ShadowToast.getTextOfLatestToast());
        assertNull(playing(player));
        // Without this reset, the earlier toast would end the next wait in start() at once.
        ShadowToast.reset();
        contentType = "video/mp4";
        code = 403;
        player = start(url("/movieboxpro.app/v.mp4"), null);
        assertEquals("Playback error: Server returned response code 403", ShadowToast.getTextOfLatestToast());
        assertNull(playing(player));
    }

    @Test
    public void headersSavedUnderTheKeyAreSent() throws Exception {
        StreamHeaders.registry.put("episode-1", new StreamHeaders(Map.of("Referer", "https://example.org/", "X-Token", "t1")));
        start(url("/v.mp4"), "episode-1");
        // The registry is static, so the entry is removed before any assertion can fail, which
        // keeps it out of other tests.
        StreamHeaders.registry.remove("episode-1");
        assertEquals("t1", received.getFirst("X-Token"));
        assertEquals("https://example.org/", received.getFirst("Referer"));
    }
}
