/*
 * Holds an ordered list of audio items with a current index that next() and previous() move
 * according to the repeat and shuffle modes. While shuffling, it keeps a separate random order and
 * a position within it. The nested builder turns a screen's parallel string arrays into a
 * playlist, copying its items, and another thread can cancel it. The nested file class saves a
 * playlist as JSON through a temporary file and reads it back. It tracks progress in a volatile
 * state that a cancel from another thread can set at any time. Enum fields are stored by name, so
 * constants must keep their names.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor (the current index) that moves under the repeat and
 * shuffle modes. Built by PlaylistBuilder, stored by PlaylistFile.
 */
public class Playlist {

    /**
     * Only OFF is told apart by next() and previous() here; ONE_TRACK wraps around the list just
     * as ALL_TRACKS does.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Why the cursor moves: MANUAL is the user's previous/next.
     */
    public enum AdvanceMode {MANUAL}

    /**
     * Saved by name in playlist files, so renaming a constant makes older files fail to read.
     */
    public enum PlaylistSource {MANUAL}

    private static final String TAG = "Playlist";

    /**
     * Shared by every playlist's shuffle; made by prepare().
     */
    private static Random random;

    /**
     * "AudioNNNNNN/playlist_..." : the asset folder, a slash, the list's name.
     */
    public String id;
    public String title;
    /**
     * Asset folder the asset tracks' file names are relative to.
     */
    public String folder;
    public PlaylistSource source;
    /**
     * Both modes must stay non-null: toJson calls name() on them, and the builder keeps these
     * defaults when its own mode is null.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Playback position (ms) of the current track, handed over to the audio service.
     */
    public int position;
    public String creator;
    public String info;
    public String annotation;
    public String image;

    /**
     * Fixed at construction; the builder passes a copy of its own list, so later builder additions
     * do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index: setCurrentIndex maps bad values to -1, and next/previous only
     * assign valid indexes or -1.
     */
    private int currentIndex = -1;
    /**
     * The order SHUFFLE walks and where in it the cursor is; null until shuffling starts.
     */
    private int[] shuffleOrder;
    /**
     * Index into shuffleOrder of the current track; reset to 0 whenever a new order is made.
     */
    private int shufflePosition;

    /**
     * Keeps the given list itself rather than a copy, so the caller must not change it afterwards.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when a screen's arrays hold a track that comes over HTTP: such a list is built by
     * the playlist manager (EXPAND) off the main thread and kept in a file, instead of being
     * built on the spot.
     */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArr);
        String[] files = resources.getStringArray(filesArr);
        // Walks only as far as the shorter array, so a file with no type entry is ignored and
        // empty arrays give false; one non-asset type among the pairs is enough.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromId(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug logging for playlists, switched on with `setprop log.tag.Playlist DEBUG`.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Makes the shared random source shuffling uses, once.
     */
    public static synchronized void prepare() {
        // Synchronized so two threads calling it at once still create a single Random; later calls
        // do nothing.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at index, or null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The current index, -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // False for -1, so no index counts as current when no track is.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The uri of the item at index, or null when the index is not valid.
     */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The first index holding the same track, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first index whose uri is url, or -1.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing, even an item whose uri is null.
            if (url != null && url.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list (same id), whatever its tracks now are.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids are never the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same list with the same tracks in the same order, at the same track: a list handed over in
     * its place must still learn the track that plays.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Compares id, title and folder through AudioItem.equal, then sizes and current index,
        // before the per-item check; position and the modes are not compared.
        if (!AudioItem.equal(id, other.id) || !AudioItem.equal(title, other.title)
                || !AudioItem.equal(folder, other.folder) || items.size() != other.items.size()
                || currentIndex != other.currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built only from id and size, both of which equals compares, so equal lists always hash
        // alike.
        return (id != null ? id.hashCode() : 0) * 31 + items.size();
    }

    /**
     * Moves to the next track. In order: past the last track OFF leaves no track current, the
     * other repeat modes start again at the first. SHUFFLE walks a random order of all tracks
     * the same way, with a new order for each round.
     */
    public void next(AdvanceMode mode) {
        // Example in order, 3 tracks, current 2: OFF gives -1, ALL_TRACKS gives 0; from -1 the
        // next call gives 0.
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order made earlier no longer fits when the list size changed or the current track
            // was set from outside. A new one starts at the current track; when no track is
            // current, the call just picks the random first entry and stops there.
            if (!inShuffleOrder()) {
                newShuffleOrder(currentIndex);
                if (currentIndex == -1) {
                    currentIndex = shuffleOrder[0];
                    return;
                }
            }
            // Example, 4 tracks, order [2,0,3,1], position 1 (track 0): next moves to position 2,
            // track 3; from position 3, OFF drops the order and leaves no track current.
            if (shufflePosition + 1 < size) {
                currentIndex = shuffleOrder[++shufflePosition];
            } else if (repeatMode == RepeatMode.OFF) {
                shuffleOrder = null;
                currentIndex = -1;
            } else {
                // A new round; it does not begin with the track that ended the last one.
                int last = currentIndex;
                newShuffleOrder(-1);
                // Example, 3 tracks, last track 1, new order [1,2,0]: the first and last entries
                // swap to [0,2,1], so the round starts at 0. With one track there is nothing to
                // swap and it repeats.
                if (size > 1 && shuffleOrder[0] == last) {
                    shuffleOrder[0] = shuffleOrder[size - 1];
                    shuffleOrder[size - 1] = last;
                }
                currentIndex = shuffleOrder[0];
            }
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = repeatMode == RepeatMode.OFF ? -1 : 0;
        }
    }

    /**
     * Moves to the previous track (in SHUFFLE, the one played before in this round). At the
     * first track OFF stays there, the other repeat modes go round to the last.
     */
    public void previous() {
        // Example in order, 3 tracks, current 0 or no track: OFF gives 0, a repeat mode gives 2.
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            // As in next(), a stale order is rebuilt with the current track at position 0.
            // Stepping back from a fresh order therefore wraps to its end, or under OFF stays at
            // its first entry.
            if (!inShuffleOrder()) {
                newShuffleOrder(currentIndex);
            }
            if (shufflePosition > 0) {
                shufflePosition--;
            } else if (repeatMode != RepeatMode.OFF) {
                shufflePosition = size - 1;
            }
            currentIndex = shuffleOrder[shufflePosition];
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.OFF ? 0 : size - 1;
        }
    }

    private boolean inShuffleOrder() {
        // currentIndex is tested before the array lookup, and the length check first ensures the
        // order still covers the whole list.
        return shuffleOrder != null && shuffleOrder.length == items.size()
                && currentIndex >= 0 && shuffleOrder[shufflePosition] == currentIndex;
    }

    /**
     * A random order of all tracks, starting with first when it is a valid index.
     */
    private void newShuffleOrder(int first) {
        // Makes the shared Random if no one has yet, so shuffling works without an earlier
        // prepare() call.
        prepare();
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle: each position from the end swaps with a random one at or before
        // it, giving every order the same chance.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Example, first 2, shuffled [0,2,1]: 2 is found at position 1 and swapped with position
        // 0, giving [2,0,1].
        if (isValidIndex(first)) {
            for (int i = 0; i < size; i++) {
                if (order[i] == first) {
                    order[i] = order[0];
                    order[0] = first;
                    break;
                }
            }
        }
        shuffleOrder = order;
        shufflePosition = 0;
    }

    /**
     * Makes a playlist from a screen's four parallel arrays (file, title, description, track
     * type id). The folder is the part of the id before its first slash.
     */
    public static class PlaylistBuilder {

        public String id;
        /**
         * Class name of the screen the list belongs to.
         */
        public String ownerClassName;
        public PlaylistSource source;
        public RepeatMode repeatMode;
        public ShuffleMode shuffleMode;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread stops a running addTracks loop and is seen by
         * build().
         */
        private volatile boolean cancelled;
        private volatile boolean built;

        /**
         * A builder a screen fills in; the context is not kept.
         */
        public PlaylistBuilder(Context context) {
            // Leaves id and title null; the id can still be set through its public field, the
            // title cannot.
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks the four array resources list.
         */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descs, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descs), resources.getStringArray(types));
        }

        /**
         * Adds one track per file; a missing title, description or type is empty, empty or an
         * asset. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // The loop checks cancelled before each file, so a cancel during a long list stops at
            // the next item; items added so far stay in the builder.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descs, i),
                        AudioItem.TrackType.fromId(i < types.length ? types[i] : null)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // Example: with three files and two titles, the third track gets the title "".
            return i < values.length ? values[i] : "";
        }

        /**
         * The playlist, or null once cancelled.
         */
        public Playlist build() {
            // Set before the cancel check, so isRunning() turns false whether or not a playlist
            // results.
            built = true;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            // Example: id "a/b" gives folder "a"; an id without a slash, or a null id, gives "".
            playlist.folder = id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : "";
            playlist.source = source;
            // A null mode in the builder keeps the playlist's defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Made and not yet built or cancelled.
         */
        public boolean isRunning() {
            // Both flags are volatile, so another thread can poll this while the builder works.
            return !built && !cancelled;
        }
    }

    /**
     * A playlist kept as JSON in the app's files folder, with the time it was written. Reads and
     * writes run on the caller's thread; another thread cancels them by setting state to
     * CANCELLED.
     */
    public static class PlaylistFile {

        /**
         * PENDING until a read or write starts; begin and end never replace CANCELLED.
         */
        public enum StoreState {PENDING, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Volatile because the thread that cancels is not the one reading or writing.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the file was written (ms since the epoch); set by read and write.
         */
        public long timestamp;

        /**
         * The playlist to write, or after a successful read the one read.
         */
        private Playlist playlist;

        /**
         * A file to read.
         */
        public PlaylistFile() {
        }

        /**
         * A file to write playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads filename from the files folder. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a cancelled read returns with no playlist.
         */
        public void read(Context context, String filename) throws IOException {
            // A cancel before the start returns at once, without throwing.
            if (!begin(StoreState.READING)) {
                return;
            }
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked after each chunk of up to 8192 bytes, so a cancel stops a long
                        // read soon; the state stays CANCELLED.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The whole file is decoded as UTF-8, the charset write() uses.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = fromJson(json);
                timestamp = json.getLong("timestamp");
                // Assigned only after parsing and the timestamp both succeeded, so a failed read
                // never leaves a partly read playlist here.
                playlist = read;
                // If a cancel arrived after the loop, end() keeps CANCELLED and toPlaylist still
                // returns null.
                end();
            } catch (JSONException | IllegalArgumentException e) {
                // A missing key, a wrong JSON type, or an enum name valueOf does not know all land
                // here and reach the caller as IOException.
                state = StoreState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to filename in the files folder, replacing it whole. A cancelled
         * write leaves the old file and throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException {
            if (!begin(StoreState.WRITING)) {
                throw new InterruptedIOException("Cancelled");
            }
            File file = new File(context.getFilesDir(), filename);
            // Written to a temporary file beside the target first, so the old file stays whole
            // until the final rename.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            try {
                long now = System.currentTimeMillis();
                // The timestamp goes into the JSON with the playlist, and into the field only
                // after the rename succeeds.
                byte[] bytes = toJson(playlist).put("timestamp", now).toString().getBytes(StandardCharsets.UTF_8);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                    // Forces the bytes to storage before the rename, so the file that replaces the
                    // old one is already on disk.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // The last point where a cancel takes effect; past it the old file is replaced.
                if (isCancelled()) {
                    throw new InterruptedIOException("Cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
                timestamp = now;
                end();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // Any I/O failure, including the cancel's InterruptedIOException, removes the
                // temporary file; a cancelled write keeps the CANCELLED state instead of FAILED.
                temp.delete();
                if (!isCancelled()) {
                    state = StoreState.FAILED;
                }
                throw e;
            }
        }

        /**
         * Returns false only for CANCELLED, so a file can be read or written again after DONE or
         * FAILED.
         */
        private synchronized boolean begin(StoreState running) {
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end() {
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        /**
         * The playlist read, or null when nothing was read.
         */
        public Playlist toPlaylist(Context context) {
            // After a finished write this returns the playlist that was written.
            return state == StoreState.DONE ? playlist : null;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /**
         * Made and not yet started.
         */
        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        /**
         * Reading or writing.
         */
        public boolean isRunning() {
            return state == StoreState.READING || state == StoreState.WRITING;
        }

        /**
         * A null field is left out, since org.json's put with a null value removes the key;
         * string() reads a missing key back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            // Enums are stored by name() and read back with valueOf.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("position", playlist.position);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                // The type is stored by its id and read back with TrackType.fromId.
                track.put("type", item.type.id);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.fromId(string(track, "type")));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            String source = string(json, "source");
            playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
            // Both modes are required: a missing key throws JSONException, an unknown name
            // IllegalArgumentException, and read() reports either as IOException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // setCurrentIndex turns a saved index outside the list into -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            // A file without a position starts the track at 0.
            playlist.position = json.optInt("position");
            playlist.creator = string(json, "creator");
            playlist.info = string(json, "info");
            playlist.annotation = string(json, "annotation");
            playlist.image = string(json, "image");
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for a missing key and for JSON null, so both come back as null rather
            // than as a string from optString.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
