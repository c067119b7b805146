/*
 * Drives the Audio269516 screen bound to a real SoundboardService through BoundSoundboard. It
 * covers the track list, which row is marked while playing, the row menu, the permission steps
 * before SetRingtoneService starts, sharing, the info dialog and the repeat button. Effects are
 * read through Robolectric's shadows: started services and activities, permission requests, the
 * latest toast and the latest dialog. The system runs nothing here, so the helpers replay started
 * intents on the service and idle the main looper by hand.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio269516: its track list and playback, and the row rules every audio screen shares. */
@RunWith(RobolectricTestRunner.class)
public class Audio269516Test {

    private static final String APP = "com.gardetra.koleksiringtonenokia.";
    /**
     * The prefix of the extra keys that SetRingtoneService reads from its start intent.
     */
    private static final String RINGTONE = APP + "SetRingtoneService.";

    @Before
    public void mountStorage() {
        // Ringtone requests need mounted external storage, so each test starts with it mounted;
        // one test removes it to reach the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        // open returns the screen already bound to this very service, so the test can check both
        // of them.
        Audio269516 screen = BoundSoundboard.open(Audio269516.class, service);
        assertEquals(screen.getString(R.string.Audio269516_activity_title), screen.getTitle().toString());
        BoundSoundboard.assertListsAndPlays(screen, service, R.array.Audio269516_track_titles);
    }

    @Test
    public void theListMarksEachTrackThePlayerMovesTo() throws Exception {
        // Prepares the low and mid beeps, which are rows 0 and 1, the two rows this test plays.
        BoundSoundboard.playableAssets("Audio269516", "low_beep.wav", "mid_beep.wav");
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Audio269516 screen = BoundSoundboard.open(Audio269516.class, service);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A click only starts the service with an intent; runLastStart hands that intent over, so
        // playback goes to row 0 and then, after next, to row 1.
        list.getChildAt(0).performClick();
        runLastStart(service);
        screen.findViewById(R.id.next).performClick();
        runLastStart(service);
        assertTrue(service.isPlaying());
        // Only row 1, the track now playing, is activated; row 0 lost its mark when the player
        // moved on.
        assertEquals("false true false", list.getChildAt(0).isActivated() + " " + list.getChildAt(1).isActivated() + " "
                + list.getChildAt(2).isActivated());
    }

    @Test
    public void rowMenuOffersTheSoundsAndShareWithRingtoneOnlyOnAPhone() {
        Audio269516 screen = open();
        // The header is the row's title, and each item shows its group id followed by its title.
        assertEquals("Middle Beep: 1 Set as ringtone, 2 Set as notification sound, 3 Set as alarm sound, 4 Share, 6 Track info",
                describe(menu(screen, 1)));
        // With no phone type, the ringtone item in group 1 is left out and the other items keep
        // their group ids.
        removeTelephony(screen);
        assertEquals("Middle Beep: 2 Set as notification sound, 3 Set as alarm sound, 4 Share, 6 Track info", describe(menu(screen, 1)));
    }

    @Test
    public void ringtoneWaitsForWriteSettingsThenStorageBeforeItIsSet() {
        Audio269516 screen = open();
        // Write settings is refused first, so the ringtone item must show the explanation dialog
        // instead of setting anything.
        setCanWrite(screen, false);
        screen.onContextItemSelected(menu(screen, 1).getItem(0));
        // Accepting the dialog opens the system write-settings page for this package, and still no
        // ringtone request is started.
        assertEquals(screen.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.gardetra.koleksiringtonenokia", settings.intent.getDataString());
        assertNull(ringtoneRequest());

        // Once the setting is allowed and the page returns, storage is asked for next, with
        // request code 1, the same number as the ringtone item's group.
        setCanWrite(screen, true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(ringtoneRequest());

        // A granted result (0) for code 1 ends the chain: the service starts with the row's item,
        // the folder name and TYPE_RINGTONE.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0});
        Intent set = ringtoneRequest();
        assertEquals("Middle Beep", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio269516", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void storageRationaleComesFirstARefusalSetsNothingAndAGrantSetsAtOnce() {
        Audio269516 screen = open();
        // Because a rationale is wanted, the alarm item of row 2 first shows the storage
        // explanation; its request code 3 matches the alarm group.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.onContextItemSelected(menu(screen, 2).getItem(2));
        assertEquals(screen.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // A denied result (-1) ends the request without starting anything.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1});
        assertNull(ringtoneRequest());

        // With storage already granted, the second attempt skips every dialog and starts the alarm
        // request at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(menu(screen, 2).getItem(2));
        Intent set = ringtoneRequest();
        assertEquals("High Beep", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusesALiveStreamARingtoneWithoutTelephonyAndAMissingStorage() {
        Audio269516 screen = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaces the list: row 0 becomes a live stream and row 1 an asset.
        deliver(new String[] {"http://example.com:8000/live", "low_beep.wav"}, new String[] {"Radio", "Low Beep"},
                new String[] {"stream", "asset"});

        screen.onContextItemSelected(menu(screen, 0).getItem(2));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The ringtone item is taken while telephony still exists, because later menus drop it;
        // selecting it afterwards reaches the no-telephony refusal.
        MenuItem ringtone = menu(screen, 1).getItem(0);
        removeTelephony(screen);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Without storage, row 1's first item is now the notification entry, and it is refused
        // with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(menu(screen, 1).getItem(0));
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started SetRingtoneService.
        assertNull(ringtoneRequest());
    }

    @Test
    public void shareSendsTheTrackLabel() {
        Audio269516 screen = open();
        Playlist playlist = deliver(new String[] {"https://example.com/song.wav", "low_beep.wav", "https://example.com/x.wav"},
                new String[] {"Song", "Tune", ""}, new String[] {"remote", "asset", "remote"});
        // Tags set directly on the items show up in the share text.
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "1999";
        playlist.getItem(1).album = "Album";
        // A label is the title, then the artist and year in parentheses, then the URL for a remote
        // track. An asset gets no URL, and an empty title leaves only the URL.
        assertEquals("Listening to Song (Artist, 1999) https://example.com/song.wav", share(screen, 0));
        assertEquals("Listening to Tune (Album)", share(screen, 1));
        assertEquals("Listening to https://example.com/x.wav", share(screen, 2));
    }

    @Test
    public void trackInfoReadsTheRowThenShowsItsDialog() throws Exception {
        Audio269516 screen = open();
        // Item 4 is Track info on a phone; for an asset the dialog shows the title and hides the
        // empty artist line.
        screen.onContextItemSelected(menu(screen, 0).getItem(4));
        AlertDialog info = BoundSoundboard.awaitAlertDialog();
        assertEquals("Low Beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** A stream whose server can't be reached: the progress dialog is removed for the info dialog. */
    @Test
    public void trackInfoOfAnUnreachableStreamClosesTheProgressDialog() throws Exception {
        Audio269516 screen = open();
        // A free port is bound and closed again, so the stream URL names a port with no listener.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        String stream = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        deliver(new String[] {stream}, new String[] {"Radio"}, new String[] {"stream"});
        ContextMenuBuilder menu = menu(screen, 0);
        // Track info is taken as the last item, whatever else the menu offers for a stream.
        screen.onContextItemSelected(menu.getItem(menu.size() - 1));
        AlertDialog info = BoundSoundboard.awaitAlertDialog();
        assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Dialog 3 is the progress dialog; after the failed fetch it is gone, and the info dialog
        // shows the row's title.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void repeatButtonCyclesTheModeAndTheMenuChecksIt() {
        Audio269516 screen = open();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Three presses step through single, all and off in that order; each must toast the new
        // mode and, after onPrepareOptionsMenu, check its menu item.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i]).isChecked());
        }
    }

    private static Audio269516 open() {
        return BoundSoundboard.open(Audio269516.class, Robolectric.setupService(SoundboardService.class));
    }

    /** Has the service run the last intent started, as the system would. */
    private static void runLastStart(SoundboardService service) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Takes the newest intent from the full list rather than polling, so earlier starts are
        // never replayed.
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        // Idling lets the service's posted callbacks reach the screen before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The last intent that started SetRingtoneService, or null. */
    private static Intent ringtoneRequest() {
        Intent last = null;
        // Scans every start, so the last SetRingtoneService intent is returned even when player
        // intents came after it.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }

    /** The context menu the row at position gets on a long press. */
    private static ContextMenuBuilder menu(Audio269516 screen, int position) {
        // The row's createContextMenu fills this menu through the screen's context-menu handling,
        // as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private static String describe(ContextMenuBuilder menu) {
        // ": " goes before the first item and ", " before the rest, for example "Middle Beep: 1
        // Set as ringtone, 2 Set as notification sound".
        StringBuilder text = new StringBuilder(menu.getHeaderTitle());
        for (int i = 0; i < menu.size(); i++) {
            text.append(i == 0 ? ": " : ", ").append(menu.getItem(i).getGroupId()).append(' ').append(menu.getItem(i).getTitle());
        }
        return text.toString();
    }

    /** Presses a button of the dialog on show; returns its message. */
    private static String answer(int button) {
        // Reads the latest dialog Robolectric saw, so it must be called right after the action
        // that shows it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        // Idling lets the click's follow-up, such as opening settings or requesting a permission,
        // happen before the caller checks it.
        ShadowLooper.idleMainLooper();
        return message;
    }

    private static String share(Audio269516 screen, int position) {
        // Item 3 is Share in a phone's menu.
        screen.onContextItemSelected(menu(screen, position).getItem(3));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Hands the screen a playlist of its own id, as its playlist manager does once it has loaded one. */
    private static Playlist deliver(String[] files, String[] titles, String[] types) {
        // The third list is passed empty, while files, titles and types have one entry per track.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio269516/playlist_752558_417767_269516", "Tones")
                .addTracks(files, titles, new String[0], types).build();
        // The screen picks up this stored list when the PLAYLIST_LOADED broadcast reaches it,
        // which the idle below delivers.
        Audio269516_PlaylistManager.setCurrentPlaylist(playlist);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(APP + "Audio269516.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        ShadowLooper.idleMainLooper();
        return playlist;
    }

    private static void removeTelephony(Audio269516 screen) {
        // PHONE_TYPE_NONE makes the screen treat the device as having no phone, which drops the
        // ringtone item and refuses ringtones.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }

    private static void setCanWrite(Audio269516 screen, boolean canWrite) {
        // Write permission comes from this app op for the app's uid and package; MODE_ERRORED
        // counts as refused.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
