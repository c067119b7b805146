/*
 * Loads a playlist from a named file, rebuilds the current playlist from four string-array
 * resources, and writes it back to a file, announcing every outcome by broadcast. LOAD, EXPAND and
 * SAVE intents are processed one after another on the IntentService worker thread. CANCEL takes
 * effect immediately in onStartCommand, on the main thread, which sets a flag, marks the loader
 * CANCELLED and cancels the builder. The static currentPlaylist is the shared state: LOAD and
 * EXPAND replace it when they succeed, and EXPAND and SAVE read it. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers can
 * check progress through any ContextWrapper.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269527_PlaylistManager extends IntentService {
    /**
     * setStatus stores the enum name under this preference key, and readStatus parses it back with
     * valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions and broadcasts use this class's own prefix, while the extra keys below share a
     * common prefix, so receivers read identical extras from either manager.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_MANAGER_BROADCAST_LOADED_ACTION = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED_ACTION = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED_ACTION = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_SAVED_ACTION = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR_ACTION = "com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a stored playlist: one day
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Static, so it survives across service instances; other components reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; loader is used for reading and for writing.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set to true only in onStartCommand and never cleared, so after one CANCEL every later LOAD
     * or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; error and NOT_LOADED broadcasts include its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio269527_PlaylistManager() {
        super("Audio269527_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Produces a playlist only if the read neither failed nor was cancelled and the stored
     * timestamp is within maxAge; otherwise it yields null with FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING as the status, or LOADING if the loader failed or was cancelled without an
     * exception.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        try {
            loader = new Playlist.PlaylistFile();
            if (loader != null) {
                // Taking the time before the read keeps the reading time out of the age
                // calculation.
                long now = System.currentTimeMillis();
                loader.read(Audio269527_PlaylistManager.this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For maxAge 86400000, a playlist stored 2 hours earlier gives diff 7200000
                    // and is FRESH, one stored 25 hours earlier gives 90000000 and is STALE; a
                    // future timestamp yields a negative diff and STALE.
                    long diff = now - loader.timestamp;
                    // A non-positive max age accepts any stored playlist
                    if (maxAge <= 0 || (diff >= 0 && diff <= maxAge)) {
                        result = loader.toPlaylist(Audio269527_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Yields UNKNOWN if no status has been stored; it shares its preference file with setStatus,
     * and valueOf throws IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty file name. A successful write sets SAVED and
     * broadcasts PLAYLIST_SAVED with the file name; null or empty input, or an IOException from
     * write, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Assigning the writer to loader means a CANCEL during the write marks this
                // writer, not the earlier reader.
                loader = new Playlist.PlaylistFile(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.write(Audio269527_PlaylistManager.this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                    // The early return keeps a successful save out of the error path that follows.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit is synchronous, so readStatus in another component sees the new value as soon as
     * setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which operation failed; file name and playlist id are
     * attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they give the last status
     * written even when no service instance is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        // EXPANDING is treated as loading here, and as saving in the helper below.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish. A loader that is busy, or not yet started, is marked
     * CANCELLED.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        // The builder is cancelled only while it is still running.
        if (expander != null) {
            if (expander.isRunning()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // If the extra is absent, a stored playlist more than one day old is treated as
                // stale.
                final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // This check follows the load and outranks its result, so a loaded playlist is
                    // discarded if a CANCEL came in meanwhile; a builder still marked cancelled
                    // from an earlier EXPAND on this instance also leads here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only after a successful load that was
                            // not cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status carried is NOT_FOUND, STALE or ERROR_LOADING, or LOADING if
                        // the loader failed or was cancelled without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Taken when the file name extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading currentPlaylist once keeps a concurrent setCurrentPlaylist from swapping
                // the source mid-build.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    // Missing extras default to id 0, so all four must name valid string-array
                    // resources for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A save follows only if the flag is set and the file name is not ""; a null
                    // file name gets through here and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that came before building skips the build; clearing expander stops
                    // the check below from reporting the cancellation again.
                    if (cancelled) {
                        playlist = null;
                        expander = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The rebuilt playlist keeps the source's id, title, creator, info,
                            // source and image, and takes its tracks from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = source.creator;
                                expander.info = source.info;
                                expander.source = source.source;
                                expander.image = source.image;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during the build wins over a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded before broadcasting; an optional save afterwards
                        // advances the status to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPAND requires a current playlist set by a prior LOAD or by
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Writes the shared current playlist; savePlaylist sets SAVING again once its
                // input checks pass.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Executes on the main thread before the intent is queued, so CANCEL reaches the active loader
     * or builder right away instead of waiting behind it; stopSelf then asks for the service to
     * stop, and onDestroy cancels anything still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
