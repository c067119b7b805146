/*
 * Tests the audio cache service against a loopback HTTP server that serves three paths: a tone, an
 * HTML page, and a slow track that stalls until it is released. Each test drives the cache through
 * intents with send, or through direct calls. It then starts the service the cache queued, using
 * runStartedService, and polls with waitFor while the main looper delivers the cache's broadcasts
 * into received. Broadcasts are recorded only by their last dotted segment. The slow handler and
 * tearDown share releaseSlow, so no server thread is left blocked after a test.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * AudioCacheService driven by the intents the screens send; the services it starts (downloader,
 * saver, loader) are run by hand as the system would, and tracks come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for every action, broadcast and extra name; the trailing dot lets a name be appended
     * directly.
     */
    private static final String PKG = "com.gardetra.koleksiringtonenokia.";
    /**
     * Body served by /tone.mp3, and the exact bytes a finished download must hold.
     */
    private static final byte[] TONE = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();
    /**
     * Starts at one, and a test or tearDown counts it down; the slow handler waits on it for up to
     * 10 s after its first bytes, which keeps a download in progress.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default; binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", ex -> respond(ex, "audio/mpeg", TONE));
        server.createContext("/page.mp3", ex -> respond(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means the body length is unknown, so the client cannot see the end of
            // the track until the exchange closes.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(TONE);
            // The flush gets the first bytes to the client before the handler blocks, so the cache
            // can reach DOWNLOADING while the response is still open.
            ex.getResponseBody().flush();
            try {
                releaseSlow.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        server.start();
        // Built from the address actually bound, because the port is only known after create.
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED"
                // is recorded as "DOWNLOADED".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing before stop lets a still-blocked slow handler return, because stop(0) does not
        // wait for exchanges.
        releaseSlow.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds the explicit intent a screen would send, with one string extra, and calls
     * onStartCommand directly with start id 1; it returns the same service so calls can chain.
     */
    private AudioCacheService send(AudioCacheService cache, String action, String extra, String value) {
        Intent intent = new Intent(PKG + "AudioCache.action." + action, null, app, AudioCacheService.class);
        cache.onStartCommand(intent.putExtra(PKG + "extra." + extra, value), 0, 1);
        return cache;
    }

    /** Starts the service the cache service asked for last, as the system would. */
    private Service runStartedService() throws ClassNotFoundException {
        // Consumes the oldest start intent not yet taken, so each call starts one queued service,
        // in the order they were queued.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Creates the service with that intent and runs one startCommand, as the system would for
        // a fresh start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each turn so that posted work and
     * broadcasts reach the cache and the receiver; it fails with "timed out" once the deadline
     * passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A file at the item's cache path, which the cache knows as downloaded there. */
    private static File cachedFile(AudioCacheService cache, String url, byte[] content) throws IOException {
        // Writes the content at the path the cache would choose and records that path and the
        // file's existence, so the item counts as cached without any download.
        File file = new File(cache.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        cache.setPath(url, file.getPath());
        cache.setFileExists(url, true);
        return file;
    }

    private AudioCacheService newCache() {
        // Created but never started; a test starts work by calling it directly or through send.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheFolder() throws Exception {
        String url = base + "/tone.mp3";
        AudioCacheService cache = send(newCache(), "DOWNLOAD", "FROM_URI", url);
        // DOWNLOAD only queues a start intent for another service; the fetch begins once that
        // service is run here.
        runStartedService();
        waitFor(() -> cache.isCached(url));

        File file = new File(cache.getPath(url));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals(cache.getDirectory(), file.getParent());
        assertEquals(CacheItem.State.DOWNLOADED, cache.getStatus(url));
        assertTrue(received.contains("DOWNLOADED"));
    }

    @Test
    public void downloadWithOverwriteReplacesACachedFile() throws Exception {
        String url = base + "/tone.mp3";
        AudioCacheService cache = newCache();
        File file = cachedFile(cache, url, new byte[]{'o', 'l', 'd'});

        // Called directly rather than by intent; the old three-byte file at the same path must end
        // up holding TONE.
        cache.download(url, true, false);
        runStartedService();
        waitFor(() -> cache.getStatus(url) == CacheItem.State.DOWNLOADED);
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadsEndInTheErrorBroadcast() throws Exception {
        AudioCacheService cache = newCache();
        // 404, then a page where a track was expected
        for (String url : new String[]{base + "/missing.mp3", base + "/page.mp3"}) {
            // Cleared on each pass, so the assertion sees exactly the one broadcast for that URL.
            received.clear();
            send(cache, "DOWNLOAD", "FROM_URI", url);
            runStartedService();
            waitFor(() -> cache.getStatus(url) == CacheItem.State.ERROR);
            assertEquals(List.of("ERROR"), received);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getPath(url)).exists());
        }
        // The first error, the 404, carries the downloader's message.
        Intent notFound = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (PKG + "AudioCache.broadcast.ERROR").equals(i.getAction())).findFirst().get();
        // The first ERROR intent in broadcast order belongs to the 404, because that URL ran
        // first.
        assertEquals("HTTP 404 Not Found: " + base + "/missing.mp3", notFound.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService cache = send(newCache(), "DOWNLOAD", "FROM_URI", url);
        Service downloader = runStartedService();
        // The slow handler holds the connection open, so this state stays observable.
        waitFor(() -> cache.getStatus(url) == CacheItem.State.DOWNLOADING);

        // cancelDownload queues another start intent; the next line hands it, with start id 2, to
        // the downloader instance already running, as the system does for a live service.
        cache.cancelDownload(url);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked read return, so the downloader can act on the
        // cancel.
        releaseSlow.countDown();
        waitFor(() -> cache.getStatus(url) == CacheItem.State.CANCELLED);
        assertFalse(new File(cache.getPath(url)).exists());
        // Neither the final file nor its ".part" file may remain.
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/tone.mp3";
        AudioCacheService cache = newCache();
        File file = cachedFile(cache, url, TONE);

        // DELETE needs no other service; the item goes back to READY and only DELETED is
        // broadcast.
        send(cache, "DELETE", "FROM_URI", url);
        waitFor(() -> !cache.isCached(url));
        assertFalse(file.exists());
        assertEquals(CacheItem.State.READY, cache.getStatus(url));
        assertEquals(List.of("DELETED"), received);
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String url = base + "/tone.mp3";
        AudioCacheService first = newCache();
        // The item is set up by hand with no file on disk, so only the saved record carries it to
        // the second service.
        first.setPath(url, first.createPath(url));
        first.setFileExists(url, true);
        first.setStatus(url, CacheItem.State.DOWNLOADED);
        send(first, "SAVE_CACHE", "FILENAME", "Audio269516_cache.dat");
        runStartedService();
        waitFor(() -> received.contains("SAVED"));

        // A fresh service loads the same file name that the first one saved.
        AudioCacheService second = send(newCache(), "LOAD_CACHE", "FILENAME", "Audio269516_cache.dat");
        runStartedService();
        waitFor(() -> second.containsItem(url));
        assertTrue(second.isCached(url));
        assertEquals(first.getPath(url), second.getPath(url));
        assertEquals(CacheItem.State.DOWNLOADED, second.getStatus(url));
        // The title comes back as the last path segment of the URL.
        assertEquals("tone.mp3", second.getTitle(url));
    }

    @Test
    public void aCacheFileNotSavedYetLoadsEmptyAndIsSavedOnDestroy() throws Exception {
        // The controller is kept so that destroy can run the service's teardown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        send(controller.get(), "LOAD_CACHE", "FILENAME", "new_cache.dat");
        runStartedService();
        waitFor(() -> received.contains("LOADED"));

        // Destroying the service must queue AudioCacheSaver for the loaded file name, even though
        // that file was never saved before.
        controller.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("new_cache.dat", save.getStringExtra(PKG + "extra.FILENAME"));
    }
}
