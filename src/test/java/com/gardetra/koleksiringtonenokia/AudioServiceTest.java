/*
 * Tests AudioService, taken from SoundboardService's binder, by sending intents straight to
 * onStartCommand and idling the main looper, with Robolectric's MediaPlayer shadow standing in for
 * playback. Every track source is registered with a 2000 ms duration, so advancing the looper
 * clock moves the position and ends tracks. Broadcasts are flattened into strings such as
 * "STATE_CHANGED PLAYING 1" and collected in received; takeReceived drains them, so each assertion
 * sees only what happened since the last one. assertPlaying inspects the most recently created
 * player.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The soundboard service driven by the intents the audio screens send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.gardetra.koleksiringtonenokia.";
    /**
     * Must follow the playlist's track order, because assertPlaying pairs index i with FILES[i];
     * the last two entries are played by URL.
     */
    private static final String[] FILES = {"low_beep.wav", "mid_beep.wav", "high_beep.wav",
            "https://example.com/tones/remote_beep.wav", "http://example.com:8000/live"};
    /**
     * Every track lasts this long, so idling for it makes the current track complete.
     */
    private static final int DURATION = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the prefix and "broadcast.", leaving the bare action name.
            String action = intent.getAction().substring((APP + "broadcast.").length());
            // The extras are checked in this order and only the first one present is appended; a
            // missing player type reads as 0.
            if (intent.hasExtra(APP + "extra.STATE")) {
                action += " " + intent.getStringExtra(APP + "extra.STATE") + " " + intent.getIntExtra(APP + "extra.PLAYER_TYPE", 0);
            } else if (intent.hasExtra(APP + "extra.SEEK_POSITION")) {
                action += " " + intent.getIntExtra(APP + "extra.SEEK_POSITION", -1);
            } else if (intent.hasExtra(APP + "extra.ERROR_MESSAGE")) {
                action += " " + intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
            }
            received.add(action);
        }
    };
    /**
     * For each file, the data source the service is expected to give its player.
     */
    private final Map<String, DataSource> sources = new HashMap<>();
    /**
     * Every player shadow, in the order the players were created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The screens' receiver filter.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);

        // An asset's player source is known by its offset in the APK; the others by their URL.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // URLs become sources directly; assets are opened from the Audio269541 folder, and the
        // transform set above makes their sources compare as "asset@" plus the offset.
        for (String file : FILES) {
            if (file.startsWith("http")) {
                sources.put(file, DataSource.toDataSource(file));
            } else {
                AssetFileDescriptor descriptor = app.getAssets().openFd("Audio269541/" + file);
                sources.put(file, DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
                descriptor.close();
            }
            // Without this media info the shadow player would not accept the source; 0 is the
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(sources.get(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // Records each player as it is created, so the newest one is always last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Bound as the screens bind it, then handed the screen's playlist.
        Intent bind = new Intent(APP + "soundboard.action.START", null, app, SoundboardService.class);
        SoundboardService created = Robolectric.buildService(SoundboardService.class, bind).create().get();
        // The binder's reference gives the AudioService instance that the tests drive directly.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio269541/playlist_752558_417767_269541";
        playlist = builder.addTracks(app, R.array.Audio269541_track_files, R.array.Audio269541_track_titles,
                R.array.Audio269541_track_descriptions, R.array.Audio269541_track_types).build();
        service.setPlaylist(playlist);
        // This value appears as the trailing number of each STATE_CHANGED string.
        service.playerType = 1;
        // Off, so that setPlaylist alone starts nothing;
        // autoPlayStartsAHandedPlaylistAtItsPosition turns it back on.
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        app.unregisterReceiver(receiver);
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 1);
        // Starting track 1 yields these four broadcasts in this order, ending with position 0.
        assertEquals(List.of("STATE_CHANGED PLAYING 1", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED 0"), takeReceived());
        assertPlaying(1);
        assertEquals("Middle Beep", service.getNowPlayingText());

        // Advancing the clock by 1000 ms plays 1000 ms of the track, which the pause then reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        assertEquals(List.of("POSITION_CHANGED 1000", "STATE_CHANGED PAUSED 1", "POSITION_CHANGED 1000"), takeReceived());
        assertTrue(service.isPaused());

        // Play on the paused track goes on from where it was.
        send(service.getPlayAction(), 1);
        // The track resumes from 1000, so after 500 ms more the position is 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1500, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("No track", service.getNowPlayingText());
        // The service reports -1 once stopped, while the last broadcast position is 0.
        assertEquals(-1, service.getPosition());
        assertEquals(List.of("STATE_CHANGED PLAYING 1", "POSITION_CHANGED 1000", "STATE_CHANGED STOPPED 1", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED 0"),
                takeReceived());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Track 3 is the remote file and track 4 the stream; next moves from 3 to 4.
        send(service.getPlayAction(), 3);
        send(service.getNextAction(), -1);
        assertPlaying(4);
        assertTrue(service.isStreaming());
        assertTrue(takeReceived().contains("TRACK_CHANGED"));

        // Past the last track with repeat off there is none: the service stops.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        // With ALL_TRACKS the list wraps both ways: next from 4 gives 0, previous from 0 gives 4,
        // and previous again gives 3.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 4);
        send(service.getNextAction(), -1);
        assertPlaying(0);
        send(service.getPreviousAction(), -1);
        assertPlaying(4);
        send(service.getPreviousAction(), -1);
        assertPlaying(3);
    }

    @Test
    public void trackEndPlaysTheNextTheSameOrNoneByRepeatMode() {
        send(service.getPlayAction(), 3);
        // Idling for the full duration completes track 3, and the service moves on to 4.
        endTrack();
        assertPlaying(4);
        assertTrue(takeReceived().contains("TRACK_CHANGED"));

        // ONE_TRACK replays track 4 and still broadcasts TRACK_CHANGED.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertPlaying(4);
        assertTrue(takeReceived().contains("TRACK_CHANGED"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertPlaying(0);

        // With repeat off, the end of the last track stops the service.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 4);
        takeReceived();
        endTrack();
        assertTrue(service.isStopped());
        assertTrue(takeReceived().contains("STATE_CHANGED STOPPED 1"));
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInError() {
        // Makes opening the remote track throw, so play fails after PLAYING has already been
        // broadcast.
        ShadowMediaPlayer.addException(sources.get(FILES[3]), new IOException("unreachable"));
        send(service.getPlayAction(), 3);
        assertTrue(service.isStopped());
        assertEquals(List.of("STATE_CHANGED PLAYING 1", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED STOPPED 1", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED 0", "ERROR Unable to play Remote Beep"), takeReceived());

        // An asset missing from the playlist's folder.
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio269541/gone", "Gone")
                .addTracks(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[0], new String[0]).build());
        // The error names the track by its title.
        send(service.getPlayAction(), 0);
        assertTrue(takeReceived().contains("ERROR Unable to play Gone"));
    }

    @Test
    public void autoPlayStartsAHandedPlaylistAtItsPosition() {
        // The index and position stored in the playlist are where autoplay starts.
        playlist.setCurrentIndex(2);
        playlist.position = 700;
        service.setAutoPlay(true);
        service.setPlaylist(playlist);
        // idle() runs pending work without advancing time, so the position is still exactly 700.
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(2);
        assertEquals(700, service.getPosition());
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // Milliseconds below a full second are dropped, so 999 shows as 0:00.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // Minutes do not roll over into hours: 3660000 ms is 61 minutes.
        assertEquals("61:00", TimeFormatter.format(3660000));
    }

    /**
     * Checks the newest player's source and state against the playlist's current index.
     */
    private void assertPlaying(int index) {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(sources.get(FILES[index]), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(index, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * A negative index leaves out TRACK_INDEX, as the pause, stop, next and previous actions do.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Delivers broadcasts and posted work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeReceived() {
        // Copies, then clears, so the next call starts empty.
        List<String> list = new ArrayList<>(received);
        received.clear();
        return list;
    }
}
