/*
 * A plain mutable record of one cache entry: its title, file path, size, whether its file exists
 * and its State, which start as empty strings, zero, false and NONE.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * One entry of the audio cache: where the file of a remote track is kept and how far it got.
 */
public class CacheItem {

    /** The states of a cached track: its download, then its playback. */
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR, CANCELLED, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True when the downloaded file is in the cache folder. */
    public boolean fileExists;
    public State state = State.NONE;

    String title = "";
    String path = "";
    int size;

    /** A new item that stands for no cache entry. */
    public static CacheItem empty() {
        // Each call returns a fresh instance, so a caller can change it without affecting other
        // empty items.
        return new CacheItem();
    }
}
