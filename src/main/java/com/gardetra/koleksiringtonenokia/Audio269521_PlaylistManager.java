package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, saves and/or builds a Playlist in a background
 * thread.
 */
public class Audio269521_PlaylistManager extends IntentService {

    /*************************************************************************
     * CONSTANTS
     ************************************************************************/

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.ERROR";

    // Service actions
    public static final String ACTION_LOAD = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.CANCEL";

    // Broadcast extras
    public static final String EXTRA_FILENAME = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME";
    /**
     * These extra keys lack the per-class segment that the action and broadcast names carry, so
     * they are the same strings as in Audio269523_PlaylistManager. A receiver can read either
     * manager's extras with one key.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS";

    // Intent extras
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four extras holds a string-array resource id. A missing extra yields 0, and
     * getStringArray rejects 0 with Resources.NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences
    private static final String PREFS_NAME = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name. Renaming an enum constant makes values
     * already stored unreadable by readStatus.
     */
    public static final String PREF_STATUS = "STATUS";


    /*************************************************************************
     * FIELDS
     ************************************************************************/

    // Current status of the PlaylistManager, also kept in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist, if any, shared between instances
    private static Playlist currentPlaylist = null;

    // We keep instance-wide references to help us cancel loading or expanding
    private volatile Playlist.PlaylistFile store;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // If we're asked to gracefully stop, we set this flag to true
    private volatile boolean cancelled;

    /**
     * The playlist lives in a static field, so it outlives this service instance between intents
     * and is visible to other classes in the package.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*************************************************************************
     * STATIC METHODS
     ************************************************************************/

    /**
     * Reads current status from shared preferences.
     * @return   the current PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE
        );
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)){
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true if status is PlaylistStatus.EXPANDING, which is just a way to expose
     * private information.
     * @param context   application context
     * @return   true if status is PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted value, so it reflects the last setStatus call of any instance,
        // including one already destroyed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING, which is just a way to expose
     * private information.
     * @param context   application context
     * @return   true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING, which is just a way to expose
     * private information.
     * @param context   application context
     * @return   true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*************************************************************************
     * CONSTRUCTORS
     ************************************************************************/

    /**
     * Creates the service, naming its worker thread after the class.
     */
    public Audio269521_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles intents one at
        // a time in arrival order.
        super(Audio269521_PlaylistManager.class.getSimpleName());
    }


    /*************************************************************************
     * METHODS
     ************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cleanup before going away
     */
    @Override
    public void onDestroy() {
        // If we're not currently saving, maybe we're stuck loading
        // Signal loading to stop
        if (status != PlaylistStatus.SAVING && store != null && store.isRunning()) {
            // This is skipped while SAVING, so teardown never cancels a write in progress.
            store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        // Signal expanding to stop
        if (expander != null && expander.isRunning()) {
            // Building is cancelled so the worker can stop after the service is destroyed.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread. A null intent is ignored and leaves the status
        // unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get extras
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int and is widened to long
                // as the default.
                int msRange = 24 * 60 * 60 * 1000;
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, msRange); // default: 24 * 60 * 60 = 86400 secs = 86400000 msecs = 1 day
                // Load playlist
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Signal success (=broadcast PLAYLIST_LOADED) or error
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Cancellation is checked after the load returns. A playlist read while a
                        // cancel arrived is reported as CANCELLED_LOADING and is never made
                        // current.
                        if (playlist != null) {
                            Intent loadBroadcast = new Intent();
                            loadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sendBroadcast, so a receiver handling
                            // PLAYLIST_LOADED already sees the new playlist.
                            currentPlaylist = playlist;
                            loadBroadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadBroadcast);
                        }
                        else {
                            Intent loadBroadcast = new Intent();
                            loadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the read failed
                            // without throwing.
                            loadBroadcast.putExtra(EXTRA_STATUS, status.name());
                            loadBroadcast.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadBroadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    // A null or empty file name means no read is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Work on the Playlist that is current right now
                final Playlist sourcePlaylist = currentPlaylist;
                // If possible, try expanding the current Playlist
                if (sourcePlaylist != null) {
                    // sourcePlaylist is a local snapshot of the static field, so a change to
                    // currentPlaylist during expansion cannot mix two playlists.
                    playlistId = sourcePlaylist.id;
                    // Read extras: resources
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, which is not a valid resource id for
                    // getStringArray.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Read any other extras
                    // We might be told to save the expanded Playlist
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;
                    // An empty name turns saving off. A null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // If this thread has been told to stop, then do so
                    if (cancelled) {
                        // cancelled is set by onStartCommand on the main thread. It is checked
                        // here once, before any builder is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expander = null;
                    }
                    else { // Actually have a go at expanding the current playlist
                        // Prepare PlaylistBuilder for expanding
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so onStartCommand or onDestroy can
                            // cancel it while addTracks or build is running.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // Prepare audio track parts
                                String[] sources = resources.getStringArray(filesResId);
                                String[] shortDescriptions = resources.getStringArray(titlesResId);
                                String[] longDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Beef up builder
                                expander.creator = sourcePlaylist.creator;
                                // Metadata comes from the source playlist; only the tracks come
                                // from the resource arrays.
                                expander.info = sourcePlaylist.info;
                                expander.annotation = sourcePlaylist.annotation;
                                expander.image = sourcePlaylist.image;

                                // Expand the current playlist
                                playlist = expander.addTracks(
                                    sources,
                                    shortDescriptions,
                                    longDescriptions,
                                    trackTypes
                                ).build();
                            }
                        }
                    }

                    // Signal success or problems
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before success, so a cancelled build never
                        // replaces currentPlaylist, even if build returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast action for other components to find out
                        // NB: we need to set currentPlaylist because the broadcast might be
                        // received by PlaylistManager itself
                        if (playlist != null) {
                            Intent expandBroadcast = new Intent();
                            expandBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, because this broadcast may be
                            // received by the manager itself.
                            currentPlaylist = playlist;
                            expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandBroadcast);
                        }
                        // The save happens after the broadcast, so listeners learn of the
                        // expansion even if saving then fails.
                        if (doSave) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // This saves whatever currentPlaylist holds at this moment. With no playlist or no
                // file name the outcome is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread when the intent arrives, before it is queued. So
     * CANCEL takes effect even while onHandleIntent is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for stop directive
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set cancellation flag
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf only stops the service after the worker is done. The cancel flags above
                // are what end the current work.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the PlaylistManager status on both a member object property and in
     * shared preferences, so the same information can be read either within or
     * outside an instance of PlaylistManager.
     * @param status   the Playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the preference serves readStatus callers, which have no
        // instance.
        this.status = status;

        // Save this into shared preferences too
        SharedPreferences sharedPreferences = this.getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is up to date before any
                // broadcast that follows.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts errors and associated data.
     * @param fileName   the name of the file being dealt with, if any
     * @param playlistId   the Playlist ID, if available
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent saveBroadcast = new Intent();
        saveBroadcast.setAction(BROADCAST_ERROR);
        saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so setStatus must be called before broadcastError.
        saveBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            saveBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            saveBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(saveBroadcast);
    }

    /**
     * Reads the Playlist from a file stored in application data.
     * @param fileName   the name of a file with a Playlist inside
     * @param maxAgeMillisecs   maximum acceptable age of the file, in milliseconds
     * @return   the Playlist, or null if it could not be read or is too old
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new  Playlist.PlaylistFile();
        if (store != null) {
            try {
                // now is taken before the read, so time spent reading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                store.read(this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. A negative age,
                    // meaning a timestamp in the future, counts as STALE. With the one-day
                    // default, a file 3,600,000 ms old is FRESH and one 90,000,000 ms old is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND distinct.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves a playlist to a data file.
     * @param playlist   the playlist we are saving
     * @param fileName   the name of the file to save into
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, falls through to ERROR_SAVING below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The store is kept in the field so onDestroy can see that a write is under way; it is
            // left alone while status is SAVING.
            store = new Playlist.PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Signal that playlist has been saved on a broadcast
                Intent saveBroadcast = new Intent();
                saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(saveBroadcast);
                // This return skips the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                // Go on to broadcast an error
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
