/*
 * Saves an AudioCacheMap, received as a parcel extra, on the IntentService worker thread through
 * AudioCacheMap.writeTo, and reports the result by broadcast in the DEFAULT category with the
 * FILENAME extra. The data first goes to FILENAME.tmp. It replaces the real file only when the
 * write completed and the service was not stopped, and that real file is what AudioCacheLoader
 * reads.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's files folder, then broadcasts
 * SAVED, CANCELLED (the service was stopped first) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.gardetra.koleksiringtonenokia.extra.AUDIO_CACHE");
        // A missing name or map gives ERROR without touching any file.
        if (filename == null || filename.length() <= 0 || cache == null) {
            broadcast("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        // The map goes to a temporary file first, so a failed save keeps the last good file.
        File file = new File(getFilesDir(), filename);
        File temp = new File(getFilesDir(), filename + ".tmp");
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                cache.writeTo(out);
            } finally {
                // close flushes the buffer. A flush failure throws IOException into the catch
                // below, which deletes the temp file.
                out.close();
            }
            // A stop during the write discards the new data and keeps whatever file was there
            // before.
            if (this.cancelled) {
                temp.delete();
                broadcast("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.CANCELLED", filename);
            } else if (temp.renameTo(file)) {
                broadcast("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.SAVED", filename);
            } else {
                temp.delete();
                broadcast("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.ERROR", filename);
            }
        } catch (IOException e) {
            temp.delete();
            broadcast("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
