/*
 * Runs SetRingtoneService synchronously with the extras a screen's context menu sends, then checks
 * the broadcast it ends with and what RingtoneManager reports as the default sound. setSound
 * builds the intent and returns the last broadcast's action without the service prefix, which is
 * RINGTONE_SET or ERROR. defaultSoundFile follows the default URI to its MediaStore row, checks
 * the type flag and that the entry is no longer pending, and returns the file. The @Before step
 * places the public folders under the storage root, so the paths the MediaStore reports can be
 * compared with Environment's public directories.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The service as the screens' context menus start it, and what RingtoneManager then reports. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void sharedFoldersUnderTheStorageRoot() {
        // As on a device; Robolectric keeps the MediaStore's root and the public folders apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** Starts the service as a screen does for the item and type, and returns its broadcast. */
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent on the test thread, so the service's broadcast is
        // already recorded when the next line reads the last one.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the suffix after the service's prefix is returned, e.g. RINGTONE_SET.
        return sent.get(sent.size() - 1).getAction().replace("com.gardetra.koleksiringtonenokia.SetRingtoneService.", "");
    }

    /** The file behind the default sound of that type, as its MediaStore entry names it. */
    private File defaultSoundFile(int type, String flag) {
        // getActualDefaultRingtoneUri reads the default the service stored for that type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor entry = app.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA, flag, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(1));
            assertEquals(0, entry.getInt(2));
            return new File(entry.getString(0));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the given stream once all of it has been read.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultRingtoneNotificationOrAlarmSound() throws Exception {
        // The playlist is built from the real Audio269516 arrays, so item 2 has the uri and title
        // the service will use.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio269516/playlist_752558_417767_269516", "Tunes")
                .addTracks(app, R.array.Audio269516_track_files, R.array.Audio269516_track_titles,
                        R.array.Audio269516_track_descriptions, R.array.Audio269516_track_types)
                .build();
        AudioItem item = playlist.getItem(2);
        // The asset is read from folder plus uri, the same path whose bytes the copied file must
        // match.
        byte[] sound = read(app.getAssets().open("Audio269516/" + item.uri));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", setSound(item, playlist.folder, types[i]));
            File file = defaultSoundFile(types[i], flags[i]);
            // Each type lands in its own public folder. The types, flags and folders arrays share
            // one order: ringtone, notification, alarm.
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            // The file name starts with the track title High Beep and keeps the .wav extension,
            // and its bytes must equal the asset exactly.
            assertTrue(file.getName(), file.getName().startsWith("High Beep") && file.getName().endsWith(".wav"));
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void missingAssetEndsInError() {
        AudioItem item = new AudioItem("no_such_tone.wav", "Gone", "", AudioItem.TrackType.ASSET);
        // A missing asset ends in ERROR and leaves the default ringtone unset, so
        // getActualDefaultRingtoneUri still returns null.
        assertEquals("ERROR", setSound(item, "Audio269516", RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteFileIsTakenFromTheCache() throws Exception {
        AudioItem cached = new AudioItem("http://127.0.0.1:9/tones/cached.mp3", "Cached", "", AudioItem.TrackType.REMOTE_FILE);
        // With nothing cached for this uri, the first attempt ends in ERROR.
        assertEquals("ERROR", setSound(cached, "Audio269541", RingtoneManager.TYPE_ALARM));
        // AudioCacheMap.createPath gives the cache file for the uri. Writing three bytes there
        // makes the second attempt succeed and copy exactly those bytes.
        File copy = new File(new AudioCacheMap().createPath(cached.uri));
        copy.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(copy)) {
            out.write(new byte[] {9, 8, 7});
        }
        assertEquals("RINGTONE_SET", setSound(cached, "Audio269541", RingtoneManager.TYPE_ALARM));
        File file = defaultSoundFile(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(file.toPath()));
    }
}
