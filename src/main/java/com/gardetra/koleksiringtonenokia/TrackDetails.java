/*
 * An immutable holder of the three tags the info dialog shows; the constructor stores them as
 * given and does not replace null.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * A track's own tags as the track info dialog shows them; "" where a tag is missing.
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
