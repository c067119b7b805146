/*
 * An immutable snapshot of a stream server's listener counters, source state, bitrate and current
 * song, with one shared instance standing for missing info. Every value is set once in the
 * constructor, and only the title is normalised there.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * What a live stream's server tells on its status page (7.html): listeners, whether the source
 * is online, the bitrate and the song now playing.
 */
public class StreamInfo {

    /**
     * Built with all zeros and an empty title; since callers compare by identity, another all-zero
     * StreamInfo built elsewhere does not count as empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream's source is connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one instance that stands for "no stream info"; callers compare it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
