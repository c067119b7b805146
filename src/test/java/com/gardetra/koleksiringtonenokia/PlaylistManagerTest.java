/*
 * Tests the per-screen playlist IntentServices by calling onHandleIntent directly through
 * reflection with LOAD, EXPAND, SAVE and CANCEL intents. Each test reads back the broadcasts, the
 * static current playlist and the STATUS stored in the manager's shared preferences. Action names
 * and extra keys are rebuilt from the package and the screen id, so they must match the strings
 * the managers use. expand() first stores a base playlist through the manager's static setter, as
 * a screen does, and then asks for it to be filled from resource arrays and saved. The current
 * playlist is static, so setUp clears it before each test.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers, driven by the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.gardetra.koleksiringtonenokia";
    /**
     * Every extra key shares this prefix, which ends in a dot. For example, EXTRA + "STATUS" gives
     * the key the manager writes its status under.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * LOAD and SAVE resolve this name under the app's files directory, as
     * anUnreadableFileIsAnErrorLoading shows by writing a file there directly.
     */
    private static final String FILE = "Audio269541_playlist.json";

    private Application app;
    private Audio269541_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildIntentService(Audio269541_PlaylistManager.class).create().get();
        // Clearing the static playlist keeps one test's expanded or saved list from being seen by
        // the next test's LOAD or SAVE.
        Audio269541_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent action(String id, String name) {
        // For example, ("269541", "LOAD") gives PKG + ".Audio269541.PlaylistManager.action.LOAD".
        // broadcastName later strips a reply's action up to its last dot.
        return new Intent(PKG + ".Audio" + id + ".PlaylistManager.action." + name);
    }

    private static Intent load(String id, String file, long maxAge) {
        return action(id, "LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as a screen sends it, with the base playlist the screen stores first. */
    private static Intent expand(String id, String arrays) throws Exception {
        // The base playlist carries the id, source and creator that the expanded result must keep.
        // The first test checks that the creator survives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = "Audio" + id + "/playlist_752558_417767_" + id;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.creator = "Creator";
        // Each manager class has its own static setter taking a Playlist. It is found by shape (a
        // name starting with set and a single Playlist parameter) rather than by name, and invoked
        // with a null receiver. Every matching method receives a freshly built list.
        Class<?> cls = Class.forName(PKG + ".Audio" + id + "_PlaylistManager");
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class) {
                m.setAccessible(true);
                m.invoke(null, builder.build());
            }
        }
        // Resource ids are looked up by name from the arrays prefix, e.g. Audio269541_track_files.
        // SAVE_AFTER_EXPANDING makes the manager follow PLAYLIST_EXPANDED with PLAYLIST_SAVED.
        return action(id, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(arrays + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(arrays + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays + "_track_types"))
                .putExtra(EXTRA + "FILENAME", "Audio" + id + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static int array(String name) {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no array of that name exists. A wrong prefix therefore
        // sends a zero resource id instead of failing here.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // Calling onHandleIntent by reflection runs the work synchronously on the test thread,
        // bypassing the service's worker queue, so its broadcasts are recorded when the call
        // returns.
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // This throws if nothing has been broadcast yet. Every call comes after a handled intent.
        return sent.get(sent.size() - 1);
    }

    private String broadcastName(Intent intent) {
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private String storedStatus(String id) {
        // The manager keeps its last status in preferences named after its action prefix. A null
        // result means it never stored one.
        return app.getSharedPreferences(PKG + ".Audio" + id + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void loadNotFoundThenExpandAndSaveThenLoadFreshAndStale() throws Exception {
        // The max age is one day in milliseconds. With no file written yet, the manager reports
        // NOT_FOUND in the STATUS extra.
        handle(manager, load("269541", FILE, 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcastName(lastBroadcast()));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        handle(manager, expand("269541", "Audio269541"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPAND with saving sends two broadcasts, so the expanded reply is second to last and the
        // saved reply is last.
        assertEquals("PLAYLIST_EXPANDED", broadcastName(sent.get(sent.size() - 2)));
        assertEquals("Audio269541/playlist_752558_417767_269541", sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", broadcastName(lastBroadcast()));
        assertEquals("SAVED", storedStatus("269541"));
        Playlist expanded = Audio269541_PlaylistManager.getCurrentPlaylist();
        // The five tracks come from the Audio269541 arrays: item 0 is an asset, item 3 a remote
        // file and item 4 a live stream. The folder is the part of the playlist id before the
        // slash.
        assertEquals(5, expanded.size());
        assertEquals("Audio269541", expanded.folder);
        assertEquals("Creator", expanded.creator);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals(AudioItem.TrackType.REMOTE_FILE, expanded.getItem(3).type);
        assertTrue(expanded.getItem(4).type.isLiveStream());

        // Clearing the static list forces the next LOAD to read the saved file rather than reuse
        // the list in memory.
        Audio269541_PlaylistManager.setCurrentPlaylist(null);
        handle(manager, load("269541", FILE, 86400000L));
        assertEquals("PLAYLIST_LOADED", broadcastName(lastBroadcast()));
        assertEquals("FRESH", storedStatus("269541"));
        Playlist loaded = Audio269541_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.equals(expanded));
        assertEquals("High Beep", loaded.getItem(2).title);

        // Sleeping 5 ms makes the same file older than the 1 ms max age. It is then reported STALE
        // and not loaded.
        Thread.sleep(5);
        handle(manager, load("269541", FILE, 1L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcastName(lastBroadcast()));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreadableFileIsAnErrorLoading() throws Exception {
        // The file exists but holds truncated JSON, so the failure comes from reading it and the
        // stored status is ERROR_LOADING rather than NOT_FOUND.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILE));
        out.write("{\"tracks\": 3".getBytes("UTF-8"));
        out.close();
        handle(manager, load("269541", FILE, 0L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcastName(lastBroadcast()));
        assertEquals("ERROR_LOADING", storedStatus("269541"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        // setUp cleared the static playlist, so there is nothing to save. The result is an ERROR
        // broadcast whose STATUS is ERROR_SAVING.
        handle(manager, action("269541", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR", broadcastName(lastBroadcast()));
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A one-track list is enough. The reply names the file it wrote, and that file must then
        // exist under the files directory.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio269541/x", "Mine");
        Audio269541_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"a.wav"}, new String[]{"A"},
                new String[]{"D"}, new String[]{"asset"}).build());
        handle(manager, action("269541", "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED", broadcastName(lastBroadcast()));
        assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
    }

    @Test
    public void cancelMakesLaterLoadsAndExpandsReportCancellation() throws Exception {
        // CANCEL goes through onStartCommand rather than onHandleIntent. Its effect lasts, so the
        // later direct LOAD and EXPAND calls both see it.
        manager.onStartCommand(action("269541", "CANCEL"), 0, 1);
        handle(manager, load("269541", FILE, 0L));
        assertEquals("ERROR", broadcastName(lastBroadcast()));
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // Counting the broadcasts first lets the test examine only those EXPAND sent. The first
        // must carry CANCELLED_EXPANDING, and all of them must be ERROR, so no expanded or saved
        // reply gets out.
        int before = shadowOf(app).getBroadcastIntents().size();
        handle(manager, expand("269541", "Audio269541"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("ERROR", broadcastName(sent.get(before)));
        assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
        for (Intent intent : sent.subList(before, sent.size())) {
            assertEquals("ERROR", broadcastName(intent));
        }
    }

    @Test
    public void aCancelledExpandEndsCancelledWithOneError() throws Exception {
        // Once with no builder yet, once with the builder an earlier EXPAND left behind.
        Audio269541_PlaylistManager expanded = Robolectric.buildIntentService(Audio269541_PlaylistManager.class).create().get();
        // Handling one full EXPAND first gives the second service the earlier builder the comment
        // above mentions.
        handle(expanded, expand("269541", "Audio269541"));
        for (Audio269541_PlaylistManager service : new Audio269541_PlaylistManager[]{manager, expanded}) {
            // Each service gets CANCEL and then EXPAND. Exactly one broadcast may follow, and the
            // stored status must be CANCELLED_EXPANDING for both.
            service.onStartCommand(action("269541", "CANCEL"), 0, 1);
            int before = shadowOf(app).getBroadcastIntents().size();
            handle(service, expand("269541", "Audio269541"));
            assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
            assertEquals("CANCELLED_EXPANDING", storedStatus("269541"));
        }
    }

    @Test
    public void everyOtherManagerIsDeclaredAndExpandsSavesAndLoads() throws Exception {
        // These ids get the common expand, save and load round trip. 269541 is covered by the
        // tests above.
        String[] ids = {"269516", "269521", "269523", "269524", "269527", "269528", "269530", "269531", "269535", "269545"};
        for (String id : ids) {
            Class<? extends IntentService> cls = Class.forName(PKG + ".Audio" + id + "_PlaylistManager").asSubclass(IntentService.class);
            // getServiceInfo throws NameNotFoundException for a service missing from the manifest,
            // so an undeclared manager fails here.
            assertNotNull(id, app.getPackageManager().getServiceInfo(new ComponentName(app, cls), 0));
            IntentService service = Robolectric.buildIntentService(cls).create().get();
            // 269545 has no screen of its own; it is given another screen's arrays.
            handle(service, expand(id, "Audio" + (id.equals("269545") ? "269516" : id)));
            assertEquals(id, "PLAYLIST_SAVED", broadcastName(lastBroadcast()));
            // Each manager loads the file named after its own id. A max age of one day keeps the
            // just-saved file FRESH.
            handle(service, load(id, "Audio" + id + "_playlist.json", 86400000L));
            assertEquals(id, "PLAYLIST_LOADED", broadcastName(lastBroadcast()));
            assertEquals(id, "FRESH", storedStatus(id));
        }
    }
}
