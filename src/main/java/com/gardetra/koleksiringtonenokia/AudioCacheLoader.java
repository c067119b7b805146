/*
 * Turns the saved cache file back into an AudioCacheMap on the IntentService worker thread and
 * answers with a broadcast in the DEFAULT category. The caller sends the FILENAME extra and
 * listens for LOADED, CANCELLED or ERROR. It reads the format that AudioCacheSaver writes through
 * AudioCacheMap.writeTo. Intents are handled one at a time, in the order they arrive.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the FILENAME file in the app's files folder and broadcasts LOADED with
 * it as AUDIO_CACHE (an empty map while no such file was saved yet), CANCELLED (the service was
 * stopped first) or ERROR, each with the FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread and read on the worker, hence volatile. It is checked
     * only after the read, so a stop during reading still finishes the read but reports CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        // A missing or empty name is reported as ERROR, carrying that same name, which may be
        // null.
        if (filename == null || filename.length() <= 0) {
            broadcast("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.ERROR", filename, null);
            return;
        }

        File file = new File(getFilesDir(), filename);
        try {
            AudioCacheMap cache;
            // On a first run there is no file yet, and the empty map is still sent as LOADED.
            if (!file.exists()) {
                cache = new AudioCacheMap();
            } else {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    // Closing in finally frees the file even when readFrom throws on an unknown
                    // version or truncated data.
                    in.close();
                }
            }
            if (this.cancelled) broadcast("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.CANCELLED", filename, null);
            else broadcast("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.LOADED", filename, cache);
        } catch (IOException e) {
            // Failures opening or reading the file, including a version mismatch, all end as
            // ERROR.
            broadcast("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.ERROR", filename, null);
        }
    }

    private void broadcast(String action, String filename, AudioCacheMap cache) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", filename);
        // Only LOADED carries the map. ERROR and CANCELLED carry just the name.
        if (cache != null) intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUDIO_CACHE", cache);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
