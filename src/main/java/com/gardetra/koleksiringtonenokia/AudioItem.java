/*
 * Describes one playlist track and how to reach it. type decides whether uri is an asset file name
 * or an http(s) address, and matches compares uri, type and title so that separate instances for
 * the same track are recognised as one. artist, album and year are optional tag fields set after
 * construction. The whole item is Parcelable so it can be passed between components.
 */
package com.gardetra.koleksiringtonenokia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's uri is a file name under the playlist's folder; a
 * remote file or a live stream has an http(s) uri.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The id is what a screen's track_types array holds.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("stream");

        final String id;

        TrackType(String id) {
            this.id = id;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track_types entry names; an unknown or missing id is an asset.
         */
        static TrackType fromId(String id) {
            // Matching is exact and case-sensitive: only "stream" gives LIVE_STREAM, while
            // "Stream" or null gives ASSET.
            for (TrackType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    /**
     * artist, album and year start as null until tags are set on the item.
     */
    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no track behind it.
     */
    public static AudioItem empty() {
        // uri, title and description are empty strings, and artist, album and year stay null.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * True when both are null or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same instance. Otherwise a non-null a decides through
        // matches, and a null a with a non-null b is false.
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The track comes over HTTP, as a remote file or a live stream.
     */
    public boolean isDownloadable() {
        // Every type except ASSET counts, so any type added later would also be downloadable.
        return type != TrackType.ASSET;
    }

    /**
     * The uri is a web address worth showing to others (an asset's file name is not).
     */
    public boolean hasWebUri() {
        if (uri == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language. Any other scheme,
        // or a bare file name, gives false.
        String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Same track: same uri, type and title.
     */
    public boolean matches(AudioItem other) {
        // Description and the tag fields are ignored, so two items for the same track with
        // different text still match.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // The type is written by enum name and read back with valueOf, so this write order must
        // stay in step with createFromParcel.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // uri is read here as the first argument, after year, which follows the write order
            // because Java evaluates arguments left to right. valueOf throws for a name that is
            // not a TrackType.
            AudioItem item = new AudioItem(in.readString(), title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
