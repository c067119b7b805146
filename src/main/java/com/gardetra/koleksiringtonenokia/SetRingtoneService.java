/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its folder and the sound type from the intent. addSound opens the track's sound, removes
 * any earlier MediaStore entry for the same target file and copies the sound in through a new
 * entry. The entry's content uri then becomes the default of that type. The outcome reaches
 * callers only by broadcast.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track's
 * sound into the shared folder for that kind of sound, enters the copy in the MediaStore as such a
 * sound and sets it as the default of its type. Broadcasts RINGTONE_SET when done, ERROR when any
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so every path that does not reach the end of the try reports failure.
        String result = BROADCAST_ERROR;
        try {
            if (item == null || TextUtils.isEmpty(item.uri)) {
                throw new IOException("no track");
            }
            Uri uri = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A RuntimeException is mostly a SecurityException: no storage or write-settings grant.
            Log.w(TAG, "Unable to set the sound of type " + type, e);
        }
        Intent broadcast = new Intent(result);
        // Every category an intent carries must be listed by a receiver's filter, so receivers
        // must list the default category to get these.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** The name of the shared folder for sounds of that type. */
    private static String folderFor(int type) throws IOException {
        // Only the three single types map to a folder; any other value, such as a combination of
        // types, fails the request.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("unknown sound type " + type);
        }
    }

    /**
     * The track's sound: an asset from the playlist's folder, or for a remote file the cache's copy.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.type.isLiveStream()) {
            throw new IOException("a live stream has no end to copy");
        }
        if (item.isAsset()) {
            // An asset's uri is relative to the playlist's folder; without a folder it is used as
            // the asset path itself.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // For a remote track, FileInputStream throws FileNotFoundException when no file exists at
        // the cache's path, so the request fails.
        return new FileInputStream(new AudioCacheMap().createPath(item.uri));
    }

    /**
     * Copies the sound into the shared folder for its type, named by the track's title and the
     * source's extension, and enters it in the MediaStore as a sound of that type, in place of an
     * earlier entry for the same file. Returns the entry's uri.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String dirName = folderFor(type);
        // Example: a remote uri ending in /x/tone.ogg gives tone.ogg; a uri without a path segment
        // gives null and the name falls back to sound.
        String source = item.isAsset() ? item.uri : Uri.parse(item.uri).getLastPathSegment();
        // getName drops any folders, so an asset path sub/tone.mp3 gives tone.mp3.
        source = new File(source != null ? source : "sound").getName();
        // The extension is everything after the last dot, or "" when there is none, as for the
        // fallback name sound.
        String extension = source.lastIndexOf('.') >= 0 ? source.substring(source.lastIndexOf('.') + 1) : "";
        // Example: title Old Bell with source tone.mp3 gives Old Bell.mp3; an empty title keeps
        // tone.mp3.
        String name = TextUtils.isEmpty(item.title) ? source : item.title + (extension.isEmpty() ? "" : "." + extension);
        // Characters that file systems commonly forbid in names become underscores, so a title A/B
        // gives A_B and never names a subfolder.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        File target = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
        // Lowercased in the root locale so an extension such as MP3 finds its type whatever the
        // device language; an unknown extension gives null and the generic audio type.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        if (!TextUtils.isEmpty(item.artist)) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three sound flags is true, matching the folder chosen, and the copy
        // is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The source is opened before anything is deleted or written, so a track that cannot be
        // opened fails without touching the old entry.
        try (InputStream in = openSound(item, folder)) {
            try (Cursor cursor = resolver.query(table, new String[] {BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {target.getAbsolutePath()}, null)) {
                // Removes every existing row for the target path, so setting the same track twice
                // does not leave duplicate entries.
                while (cursor != null && cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, cursor.getLong(0)), null, null);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore makes the file in the folder and the sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                // IS_PENDING 1 keeps the new entry hidden from other apps until the copy is
                // finished and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("the MediaStore did not take " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    // A failed copy deletes the half-made entry before rethrowing, so no pending
                    // row is left behind.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Only IS_PENDING is updated; the other values were set at insert.
                resolver.update(uri, values, null, null);
                return uri;
            }
            File dir = target.getParentFile();
            // Before Q the app writes the file itself, so the folder is created when missing; the
            // write replaces a file of the same name.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            // DATA and SIZE tell the MediaStore where the finished file is and how long it is;
            // SIZE is read after the copy closed the file.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("the MediaStore did not take " + target);
            }
            return uri;
        }
    }

    /**
     * Copies until end of stream in 8192-byte chunks and closes neither stream; the caller's
     * try-with-resources does that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
