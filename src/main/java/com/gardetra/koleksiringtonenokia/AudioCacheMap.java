/*
 * Holds one cache record per remote URI (title, local path, size, state and a file-present flag)
 * in insertion order, with all map access under this object's lock. Setters go through obtain, so
 * setting anything on an unknown URI creates its record. Getters go through getItem, which never
 * adds one. A state change is reported to the single listener after the lock is released. The file
 * format written by writeTo and the parcel use the same field order, but only the file carries a
 * version number.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per remote URI. It travels as a parcelable extra to the saver and
 * back from the loader, which keep it in a file through writeTo and readFrom.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    /** A map that stands for no cache; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * readFrom rejects any file whose first int differs from this value, so changing the record
     * layout in writeTo needs a new number here.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Insertion order is kept, so writeTo and writeToParcel emit records in the order their URIs
     * were first seen, and reading rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only one listener is kept. setListener replaces the previous one, and null turns
     * notifications off.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // An unknown URI gets CacheItem.empty(), which is not stored, so reads never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The "audio" folder in the app's cache on shared storage, or "" while there is none. */
    @Override
    public String getDirectory() {
        // The app context can be null, and getExternalCacheDir returns null when shared storage is
        // unavailable. Both cases give "".
        Context context = AndromoApplication.getAppContext();
        File cacheDir = context != null ? context.getExternalCacheDir() : null;
        return cacheDir != null ? new File(cacheDir, "audio").getPath() : "";
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(String fromUri, int total) {
        obtain(fromUri).size = total;
    }

    @Override
    public void setItemSize(String fromUri, int total, CacheItem.State status) {
        synchronized (this) {
            obtain(fromUri).size = total;
        }
        // The size is set under the lock first, and setStatus then takes the lock on its own, so
        // the listener is called without the lock held.
        setStatus(fromUri, status);
    }

    /** Sets the item's status; the listener is told when it changes. */
    @Override
    public void setStatus(String fromUri, CacheItem.State status) {
        CacheListener toTell;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            // An unchanged state returns early, so repeated calls with the same state notify
            // nobody.
            if (item.state == status) return;
            item.state = status;
            // The listener is read under the lock but called after the lock is released, so the
            // callback runs without holding this map's lock.
            toTell = this.listener;
        }
        if (toTell != null) toTell.onStatusChanged(fromUri, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        // null is stored as "" because writeUTF in writeTo cannot write null.
        obtain(fromUri).path = toPath != null ? toPath : "";
    }

    @Override
    public synchronized void setFileExists(String fromUri, boolean exists) {
        obtain(fromUri).fileExists = exists;
    }

    /** A file in the cache folder named by the URI's hash and its last path segment. */
    @Override
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, "a b.mp3" becomes "a_b.mp3".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // The name is the hex of the URI's hashCode, then "_", then the cleaned segment. The hash
        // keeps two URIs with the same file name apart, and a URI with no path segment gets just
        // the hash and "_".
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public synchronized boolean containsItem(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        // True only for a stored record whose fileExists flag is set. The file itself is not
        // checked here.
        CacheItem item = this.items.get(fromUri);
        return item != null && item.fileExists;
    }

    @Override
    public synchronized CacheItem.State getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getTitle(String fromUri) {
        return getItem(fromUri).title;
    }

    /** The item for the URI, added when missing, titled by the URI's last path segment. */
    private CacheItem obtain(String fromUri) {
        // Every caller already holds the lock, so obtain does not take it itself.
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            String name = Uri.parse(fromUri).getLastPathSegment();
            item.title = name != null ? name : fromUri;
            this.items.put(fromUri, item);
        }
        return item;
    }

    /**
     * A null name, or a name matching none of the current constants, maps to NONE instead of
     * failing the read.
     */
    private static CacheItem.State toState(String name) {
        for (CacheItem.State state : CacheItem.State.values()) {
            if (state.name().equals(name)) return state;
        }
        return CacheItem.State.NONE;
    }

    /** Writes the entries to a cache file. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: version int, count int, then for each record the URI, title and path in modified
        // UTF-8 (each at most 65535 encoded bytes), size int, state name and fileExists boolean.
        // readFrom must read in exactly this order.
        out.writeInt(FILE_VERSION);
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.title);
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.fileExists);
        }
    }

    /** Reads a map that writeTo wrote. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
        AudioCacheMap map = new AudioCacheMap();
        // The loop counts down from the stored count, so zero or a negative count gives an empty
        // map. A truncated file throws EOFException, which is an IOException.
        for (int i = in.readInt(); i > 0; i--) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.title = in.readUTF();
            item.path = in.readUTF();
            item.size = in.readInt();
            item.state = toState(in.readUTF());
            item.fileExists = in.readBoolean();
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as writeTo, but with no version int, and CREATOR must mirror it
        // exactly. The listener is not written, so a received map has none.
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.title);
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeString(item.state.name());
            dest.writeInt(item.fileExists ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                String fromUri = source.readString();
                CacheItem item = new CacheItem();
                item.title = source.readString();
                item.path = source.readString();
                item.size = source.readInt();
                item.state = toState(source.readString());
                // fileExists travels as the int 1 or 0.
                item.fileExists = source.readInt() != 0;
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
