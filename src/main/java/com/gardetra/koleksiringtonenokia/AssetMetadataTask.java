/*
 * Reads the tags of one packaged audio file on a background thread and delivers a TrackDetails, or
 * null, to the listener on the UI thread through onPostExecute. The descriptor passed to execute
 * belongs to the task from then on, because both the retriever and the descriptor are released in
 * finally, whatever the outcome.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's artist, album and year tags. Param: the asset's file descriptor, which
 * the task closes. The listener gets null when the file's tags cannot be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsListener listener;

    public AssetMetadataTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out the asset's bytes inside the packaged file. The
            // descriptor alone would read from the start of that larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // Any runtime failure in setDataSource or extraction gives null, so the listener
            // always gets called instead of the worker failing.
            return null;
        } finally {
            try {
                // Errors from release are swallowed so the descriptor below is still closed.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
            try {
                asset.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "" rather than null, so every TrackDetails built here holds
        // non-null, trimmed strings.
        return value != null ? value.trim() : "";
    }
}
