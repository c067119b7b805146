package com.gardetra.koleksiringtonenokia;

/**
 * Receives the result of an AssetMetadataTask or RemoteTrackInfoTask on the main thread.
 */
public interface TrackDetailsListener {

    /** The track's details, or null when they could not be read. */
    void onTrackDetails(TrackDetails details);
}
