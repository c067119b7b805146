/*
 * Exercises the three background fetches behind the track info dialog. AssetMetadataTask reads
 * tags through MediaMetadataRetriever, MetadataFetchTask reads a stream server's status page, and
 * RemoteTrackInfoTask reads meta tags from a details page. Each task reports to a listener that
 * appends its arguments to calls, and await idles the main looper until the expected number of
 * entries has arrived. serve starts a local HttpServer that answers one path with 200 and every
 * other path with 404, and stopServer shuts it down after each test.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog's fetches: an asset's tags, a live stream's status page and a remote
 * track's details page, each served as the app meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * serve sets this field. It stays null when no server was started or when a test stopped it
     * itself, which is why stopServer checks it.
     */
    private HttpServer server;
    /** What the listeners were called with, in order. */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once, so its port is released before the next test.
            server.stop(0);
        }
    }

    @Test
    public void assetTagsComeBackAsTrackDetails() throws Exception {
        AssetFileDescriptor asset = asset();
        // The shadow retriever keys its canned metadata by data source. The source is therefore
        // built from the same descriptor, offset and length the task receives.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");

        // calls::add serves as the listener, so the task's single result becomes entry 0.
        new AssetMetadataTask(calls::add).execute(asset);

        TrackDetails details = (TrackDetails) await(1).get(0);
        assertEquals("Some Artist", details.artist);
        assertEquals("Some Album", details.album);
        assertEquals("1994", details.year);
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor asset = asset();
        // Registering an exception for that source makes reading it fail, and the task then
        // reports null instead of details.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), new IllegalArgumentException("not audio"));

        new AssetMetadataTask(calls::add).execute(asset);

        assertNull(await(1).get(0));
    }

    @Test
    public void statusPageBesideTheStreamComesBackAsStreamInfo() throws Exception {
        // The page is served at /7.html on the stream's host, whatever the stream's path is. Its
        // comma-separated body is read as current listeners, online, peak, max, unique and
        // bitrate, then the song title, which keeps its own commas and has &amp; decoded to &.
        serve("/7.html", "text/html",
                "<html><body>12,1,30,100,9,128,Band - Song, live &amp; loud</body></html>");

        // The stream path carries ;stream.mp3, yet the status page is still found at /7.html on
        // the same host.
        fetchMetadata(base() + "/stream;stream.mp3");

        StreamInfo info = (StreamInfo) await(1).get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live & loud", info.getSongTitle());
    }

    @Test
    public void unusableStatusPageReachesTheErrorCallbackWithMinusOne() throws Exception {
        // A page without the expected comma fields is error -1. It arrives as three calls: the
        // stream URL, the code and then an empty StreamInfo.
        serve("/7.html", "text/html", "<html><body>Server is up</body></html>");
        String stream = base() + "/live";

        fetchMetadata(stream);

        // The error names the stream, which the screens then fetch no more; the dialog still opens.
        assertEquals(List.of(stream, -1, StreamInfo.empty()), await(3));
    }

    @Test
    public void missingStatusPageGivesMinusThreeAndUnreachableServerMinusTwo() throws Exception {
        // Only /index.html is served, so /7.html gets a 404 and the code is -3. An rtsp URL also
        // ends in -3, and after the server is stopped the failed connection gives -2.
        serve("/index.html", "text/html", "<html></html>");
        String stream = base() + "/live";
        fetchMetadata(stream);
        assertEquals(List.of(stream, -3, StreamInfo.empty()), await(3));

        calls.clear();
        fetchMetadata("rtsp://127.0.0.1/live");
        assertEquals(-3, await(3).get(1));

        calls.clear();
        server.stop(0);
        // Clearing server keeps stopServer from stopping it a second time.
        server = null;
        fetchMetadata(stream);
        assertEquals(List.of(stream, -2, StreamInfo.empty()), await(3));
    }

    @Test
    public void remoteDetailsPageComesBackAsTrackDetails() throws Exception {
        // Only artist and year meta tags are given, so album comes back as an empty string rather
        // than null.
        serve("/tracks/1", "text/html; charset=utf-8", "<html><head>"
                + "<meta name=\"artist\" content=\"Some Artist\"><meta name=\"year\" content=\"1994\">"
                + "</head><body>A tone</body></html>");

        new RemoteTrackInfoTask(calls::add).execute(base() + "/tracks/1");

        TrackDetails details = (TrackDetails) await(1).get(0);
        assertEquals("Some Artist", details.artist);
        assertEquals("", details.album);
        assertEquals("1994", details.year);
    }

    @Test
    public void remoteAudioFileGivesNoDetails() throws Exception {
        // A response with an audio content type yields no details, so the listener gets null.
        serve("/tone.mp3", "audio/mpeg", "ID3");

        new RemoteTrackInfoTask(calls::add).execute(base() + "/tone.mp3");

        assertNull(await(1).get(0));
    }

    private void fetchMetadata(String url) {
        // Both callbacks append to the same list, and an error adds the URL and then the code.
        // Tests can therefore compare the whole list in order.
        new MetadataFetchTask(new MetadataFetchTask.MetadataListener() {
            @Override
            public void onMetadataLoaded(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onMetadataError(String errorUrl, int code) {
                calls.add(errorUrl);
                calls.add(code);
            }
        }).execute(url);
    }

    /** One of the app's tones, opened as the screens open a playlist's asset. */
    private AssetFileDescriptor asset() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio269541/low_beep.wav");
    }

    private void serve(String path, String type, String body) throws Exception {
        // Port 0 lets the system pick a free port, which base reads back. A backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            // Any other path gets a 404 with a plain body, which is how the missing-page cases are
            // produced.
            byte[] bytes = (found ? body : "no such page").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length equals the bytes written next, so the response body is complete
            // when the exchange is closed.
            exchange.sendResponseHeaders(found ? 200 : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the listeners were called count times, or fails after 10 s. */
    private List<Object> await(int count) throws InterruptedException {
        // Results are posted to the main looper, which Robolectric runs only when idled. The loop
        // idles it every 5 ms until enough calls arrive or 10 s pass, and the final assert fails
        // on too few calls as well as too many.
        long end = System.currentTimeMillis() + 10000;
        while (calls.size() < count && System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(5);
        }
        assertEquals(count, calls.size());
        return calls;
    }
}
