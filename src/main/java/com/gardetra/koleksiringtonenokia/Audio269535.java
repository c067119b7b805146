/*
 * Shows a list of audio tracks held in a Playlist and lets the user play them, set one as
 * ringtone, notification or alarm sound, share it, or view its details. onCreate either builds the
 * playlist directly from resource arrays or, when the tracks need expanding, asks the playlist
 * manager service to load or expand it; PlaylistManagerReceiver later installs the result through
 * updateService and refreshList. onStart binds the playback service and registers three broadcast
 * receivers, and onStop unregisters them and unbinds again. Playback commands go out as intents
 * built from the service's own action strings. Setting a sound passes through a write-settings
 * step and a storage-permission step that park the request in permissionRequestCode and
 * pendingItemIndex until a result callback resumes it, while track details are fetched by tasks
 * started from onPrepareDialog and land in the trackInfo fields read by the info dialog.
 */
package com.gardetra.koleksiringtonenokia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons (onClick), for row taps (onItemClick)
 * and for building row context menus (onCreateItemContextMenu); refreshList passes this instance
 * three times to the adapter for those roles.
 */
public class Audio269535 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Preferences file that holds only the REPEAT_MODE entry here, written by setRepeatMode and
     * read by getRepeatMode; the list scroll index is kept separately in getPreferences.
     */
    private static final String SHARED_PREFS_NAME = "com.gardetra.koleksiringtonenokia.SoundBoardActivity";
    /**
     * Cache file name that cacheConnection asks the cache service to load as soon as it connects.
     */
    private final static String CACHE_FILENAME = "Audio269535_cache.dat";
    /**
     * File the playlist manager service loads from and saves to; loadPlaylist, expandPlaylist and
     * savePlaylist each pass this same name as the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio269535_playlist.json";
    /**
     * Joined with PLAYLIST_NAME as "folder/name" to form the playlist id, and onCreate and
     * expandPlaylist build that id the same way.
     */
    private static final String PLAYLIST_FOLDER = "Audio269535";
    private static final String PLAYLIST_NAME = "playlist_752558_417767_269535";

    /**
     * The list shown on screen; null until onCreate builds it or a playlist manager broadcast
     * delivers one, and replaced by the service's own instance when onServiceConnected finds the
     * two isSameAs each other.
     */
    private Playlist playlist;

    private static boolean firstRun = true;

    /**
     * Stream url whose status page last failed to give usable metadata; hasNewErrorHtml compares
     * against it so the same page is not fetched again, and it survives recreation through
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track details shown by the info dialog; the fetch callbacks and showTrackInfo fill them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog once the description section is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null means a fetch is running or about to start,
     * and a restored non-null value makes onCreate treat the launch as a restart.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is meant to be visible; cleared by the dialog's OK button or
     * cancel and saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The running details task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;

    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Resource id of the app name used in fallback share text; -1 means it has not been looked up
     * yet.
     */
    int appStringId = -1;
    private String statusText;
    private TextView trackTitleView;

    /**
     * Whether the tracks need the playlist manager to expand them instead of being built directly
     * from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Refresh entry of the options menu, or null when the menu has not been built or has no
     * refresh entry; the refresh spinner is shown through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before refreshMenuItem exists, so onCreateOptionsMenu can
     * start it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; true for expandable playlists.
     */
    private boolean refreshPending;
    /**
     * When set, the first track is started once both the list and the service are ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingRefresh;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Toggle which context menu entries onCreateItemContextMenu adds and which ones
     * onContextItemSelected honours.
     */
    private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true;
    private boolean showShareMenu = true, showShareAction = true;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int savedPosition = -536870913, savedDuration = -536870913;

    /**
     * Flipped on each blink tick; the current value decides whether the tick shows or hides the
     * time label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Handler tied to the thread that created the activity, used to post dialog changes from the
     * fetch callbacks.
     */
    private final Handler handler = new Handler();
    private CacheLoader cacheLoader;

    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to
     * decide whether to stop playback.
     */
    private int lastRotationValue = -1;

    /**
     * First step of setting a sound on devices that need the write-settings grant: parks the sound
     * type and row index, then asks the user to open the system settings screen; onActivityResult
     * picks the flow up again under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen for this package is opened for a result, so returning
                        // from it lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.gardetra.koleksiringtonenokia");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // -1 in both fields means no request is parked; onActivityResult checks
                        // both fields against -1 before resuming.
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Adopts the playback service on connect. A service with no playlist or an empty one receives
     * this screen's playlist; a service already playing a playlist that isSameAs this one keeps
     * it, and this screen switches to the service's instance so rows show its current index. A
     * service playing some other playlist is left untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceRef.get());
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    /**
     * Supplies the shuffle mode given to newly built and newly loaded playlists and read by the
     * shuffle indicator; the local starts as SEQUENTIAL, and the playlist, then the service, then
     * SEQUENTIAL are consulted only when that start value is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the repeat mode persisted by setRepeatMode, defaulting to OFF's name when nothing is
     * stored; for example a stored "ALL_TRACKS" gives ALL_TRACKS. valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name, and the fallback
     * chain below runs only if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * serviceBound is true once the playback connection reports the service; serviceBinding is
     * raised before bindService so onStart does not bind a second time while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the current theme
     * is "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * On connect, the cache service is asked to load this screen's own cache file.
     * onServiceDisconnected also drops cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Null until the cache connection delivers the service; every use checks it, and the download
     * and delete menu actions fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs for a configuration change before
     * onDestroy, and cleared in onPause; onDestroy and onUserLeaveHint leave playback running
     * while it is true.
     */
    private boolean retainingInstance;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * Each run flips timeCurrentView between visible and invisible; because titleBlinkVisible
     * starts false, the first run hides the label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache service's per-url records with the files on disk and with the playback
     * service's live state, returning Boolean true when any record changed so onPostExecute
     * redraws the list. It reads the owner's playlist and services from the background thread and
     * stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269535 owner;

        @Override
        protected void onCancelled() {
            // Nothing to do for now.
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // With storage unavailable every record that claims a file is marked missing,
                // because the inner test short-circuits to false; with storage available only
                // records whose file is absent are cleared.
                boolean checkFileExists = CacheSettings.isStorageAvailable();
                // When automatic download is enabled, items still QUEUED are handed to the cache
                // service, except live streams and items that are not downloadable.
                boolean checkQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean matches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is playing some other playlist, every row is compared
                    // against AudioItem.empty(), so no row counts as the current track.
                    AudioItem servicePlaylistItem = (matches) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(servicePlaylistItem);
                            if (owner.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A record may say a file exists while hasCachedFile finds none,
                                // for example after the file was removed outside the app; the flag
                                // is corrected and a redraw requested.
                                if (cacheItem.fileExists && !(checkFileExists && owner.hasCachedFile(url))) {
                                    owner.audioCacheService.setFileExists(url, false);
                                    result = true;
                                }
                                CacheItem.State cacheState = cacheItem.state;
                                if (checkQueued && (cacheState == CacheItem.State.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING) || (cacheState == CacheItem.State.STREAMING)) {
                                    if ((!matches) || (!isCurrentTrack)) {
                                        owner.audioCacheService.setStatus(url, CacheItem.State.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // For the current track the record is rewritten from the live service
                            // state: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service leaves the record as it is.
                            if (matches && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.State.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.State.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.State.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-presence correction runs; playback
                    // states are left alone.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.containsItem(url)
                                    && owner.audioCacheService.getItem(url).fileExists
                                    && !(checkFileExists && owner.hasCachedFile(url))) {
                                owner.audioCacheService.setFileExists(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean and unbox it.
            return (new Boolean(result));
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            // A task cancelled after finishing its work skips the redraw.
            if (!isCancelled() && updateNeeded) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // True when the cache service knows a local file for the url and that file is present.
    private boolean hasCachedFile(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Polls the service position once per run, shows it on the seek bar and the time label, and
     * reposts itself after 1000 ms only while the service is playing, so a pause or stop ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from the service means no position is known; the bar is still set to it
                    // while the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            // The label is looked up on first use and cached; onStop does not
                            // clear it.
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event name "soundboard_event" from the lowercased activity type plus a
     * suffix.
     */
    private static String getEventName() {
        return (("Soundboard".toLowerCase()) + "_" + "event");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a live stream, and that a ringtone request comes from a
     * device with a phone radio; each failed check shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type (1, 2 or 4, as
     * getTypeName maps them).
     */
    private void setSoundAs(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only type 1 needs a phone radio; for example on a device reporting
                        // PHONE_TYPE_NONE, type 1 shows the wifi toast while types 2 and 4 still
                        // proceed.
                        if (hasPhoneRadio() || (type != 1)) {
                            Intent intent = new Intent(Audio269535.this, SetRingtoneService.class);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio269535.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Live streams can't be set as sounds.
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(Audio269535.this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio269535.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio269535.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName throws for any type other than 1, 2 or 4, so this message relies on
            // callers passing one of those values.
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(Audio269535.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other
     * value, including 3, throws IllegalArgumentException, which is why requestStoragePermission
     * and onRequestPermissionsResult translate request code 3 into type 4.
     */
    private String getTypeName(int type) {
        String result = "";
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return (result);
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist, keep the user's repeat and shuffle modes, push it to the service and redraw the
     * list; NOT_LOADED starts an expansion instead; an ERROR carrying ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // holds no playlist or one that isSameAs the list currently shown.
                boolean matches = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.isSameAs(playlist))) {
                        matches = true;
                    }
                }

                // Taken before the swap so the loaded playlist inherits the modes in force now
                // rather than whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269535_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateService();
                    refreshList();
                    // Only the LOADED branch saves again; an expansion is requested with
                    // SAVE_AFTER_EXPANDING, so the EXPANDED branch has no save call.
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded, so expand.
                expandPlaylist();
            } else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.isSameAs(playlist))) {
                        matches = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269535_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateService();
                    refreshList();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops once the expanded broadcast arrives, whether or not the
                // manager had a playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands this screen's playlist to the service while keeping the service on the track it is
     * already on. If the service holds a different playlist that is not isSameAs this one, the
     * method returns without touching it. Otherwise the current index is carried over, searching
     * by item and then by url when the old index no longer points at the service's current item,
     * and the playback position is copied. For example, if the service's current item sits at
     * index 5 of the new list, setCurrentIndex(5) is applied.
     */
    private void updateService() {
        // Try to match up the current item, to allow a smooth transition from default playlist to loaded playlist.
        if (audioService != null) {
            if (playlist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.prepare();
                    // An equal playlist needs no index matching, but its position is still
                    // refreshed from the service below.
                    if (!oldPlaylist.equals((Object) playlist)) {
                        if (!oldPlaylist.isSameAs(playlist)) {
                            return;
                        }
                        int index = oldPlaylist.getCurrentIndex();
                        if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUrl(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An item found in neither way leaves index at -1, which isValidIndex
                        // rejects, so the playlist keeps its own current index.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    playlist.position = audioService.getPosition();
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
            }
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the row index that saveScrollPosition stored under "listIndex" (0 when none is stored).
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269535));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The first track is started only when the service is stopped, or paused on some other
            // playlist; without a connected service the flag stays set for onServiceConnected.
            if (pendingRefresh) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                            playTrack(0);
                        }
                        pendingRefresh = false;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is on this screen's playlist, so another screen's
     * playback cannot move this seek bar. STATE_CHANGED redraws the rows, POSITION_CHANGED shows
     * the SEEK_POSITION extra (0 when absent) on the bar and label, and ERROR shows the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                int position;
                if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    }
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and persists it with commit, which writes
     * synchronously, so the next getRepeatMode sees it. A non-empty message is shown through one
     * reused Toast, so quick repeated taps replace its text instead of queueing several toasts;
     * menu choices pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent screen is offered only under the "material" theme.
        return (themeChecker.isTheme(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio269535_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Soundboard");
    }

    final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String STATE_STATUS_TEXT = "StatusText";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending item is stored only while a fetch is running, and the dialog's scroll offset is
     * read from the live view at save time; onCreate reads all of these keys back under the same
     * names.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so the value written matches what onPrepareDialog
                // would reapply.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressPending);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshPending);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting one no older
     * than the given age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. For example 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long playlistAgeMilliseconds) {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.LOAD", null, this, Audio269535_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeMilliseconds);
        startService(intent);
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs this screen's one; it
     * does not check whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * From Android 6.0 (API 23) changing system sounds needs the per-app write-settings grant that
     * Settings.System.canWrite reports; earlier versions grant it at install, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return (result);
    }

    /**
     * Defaults to true when no telephony manager is available and is false only when the phone
     * type is PHONE_TYPE_NONE; it gates both the ringtone menu entry and ringtone requests in
     * setSoundAs.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return (result);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * These codes are passed to the permission request and come back in
     * onRequestPermissionsResult; they run 1 to 3, while the sound types handed to setSoundAs are
     * 1, 2 and 4, so code 3 becomes type 4.
     */
    private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
    /**
     * Parked request code and row index for a sound request waiting on a permission answer; -1
     * means none is parked.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Second step of setting a sound. Without the storage grant it shows the rationale dialog when
     * the system asks for one, or else requests the permission directly, and the answer arrives in
     * onRequestPermissionsResult under the same code. With the grant already held it sets the
     * sound at once with the code mapped to its type and clears the parked request.
     */
    private void requestStoragePermission(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the parked code set at the top of this method, which is the
                                // same value as the type argument unless another request replaced
                                // it meanwhile.
                                ActivityCompat.requestPermissions(Audio269535.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_RINGTONE:
                    setSoundAs(index, 1);
                    break;
                case EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                    setSoundAs(index, 2);
                    break;
                case EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND:
                    setSoundAs(index, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269535_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up once per instance and then reused by the share fallbacks.
        if (appStringId == -1) {
            appStringId = AppStrings.getAppNameId(this);
        }

        boolean isRestarting = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A track-info fetch or an open info dialog at save time marks this launch as a
            // restart, which makes the playlist load accept any saved copy age limit of 0.
            isRestarting = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                // Reapplied through setStatusText so the restored message reaches the title view
                // as well as the field.
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshPending = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;
        // When the playlist manager is already loading or expanding, nothing new is started here;
        // its running job will broadcast the result to PlaylistManagerReceiver.
        if (!Audio269535_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269535_track_types, R.array.Audio269535_track_files);
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays and shown at once.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_FOLDER + "/" + PLAYLIST_NAME;
                builder = builder.addTracks(this, R.array.Audio269535_track_files, R.array.Audio269535_track_titles, R.array.Audio269535_track_descriptions, R.array.Audio269535_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            } else {
                // Expandable playlists keep the refresh menu entry, and the saved copy is
                // requested from the playlist manager.
                refreshPending = true;
                // A saved playlist up to a day old is used unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !isRestarting ? 86400000L : 0L);
            }
        } else {
            // On a fresh start during a manager run the flags are recomputed; on recreation the
            // values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269535_track_types, R.array.Audio269535_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio269535_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so this only records progressPending
                // for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded so onPause can tell a rotation from other reasons for pausing.
            lastRotationValue = display.getRotation();
        }
    }

    /**
     * Shows share as a permanent toolbar action with its icon, or removes it. Keeps the refresh
     * entry only when refreshPending is set, and starts the spinner there if one was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Reads the player type, binds to SoundboardService (created if needed by BIND_AUTO_CREATE)
     * and registers the three receivers. Each registration is guarded by its field being null, and
     * onStop nulls the fields again, so a start after a stop registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Raised before bindService so a second onStart before the connection completes does
            // not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, Audio269535.this, SoundboardService.class);
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * While audio is playing, pausing with the same rotation as at creation sends the stop action;
     * a changed rotation means the pause belongs to a rotation, so playback keeps running across
     * the recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ((audioService != null) && (audioService.isPlaying())) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotationValue != rotation) {
                    // No action taken.
                } else {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269535.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // Saved on every pause so refreshList can scroll back to the same row.
        saveScrollPosition();
        // A configuration change raises the flag again afterwards in
        // onRetainCustomNonConfigurationInstance, before onDestroy checks it.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row under "listIndex"; -1, which the layout manager returns
     * when no row is fully visible, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, since an expansion saves its own result.
        if (playlistExpandable) {
            if (!Audio269535_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding, and clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped and looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Playback is stopped when the activity is destroyed for good, but not when it is being
        // recreated for a configuration change.
        if ((audioService != null) && (!retainingInstance) && (audioService.isPlaying())) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio269535.this, audioService.getClass());
            startService(stopIntent);
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app, for example with the Home button, stops playback unless a configuration
        // change is in progress.
        if ((audioService != null) && (!retainingInstance) && (audioService.isPlaying())) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio269535.this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Hands the manager a playlist that carries only the id, source, modes and owner class, then
     * sends EXPAND with the four track array ids, the file name and SAVE_AFTER_EXPANDING; the
     * result returns as a PLAYLIST_EXPANDED broadcast or an ERROR carrying ERROR_EXPANDING, and
     * the spinner runs meanwhile.
     */
    void expandPlaylist() {
        Intent expandIntent = new Intent("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269535_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_FOLDER + "/" + PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist passes through a static slot on the manager, so it is set before
        // startService sends the intent that reads it.
        Audio269535_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269535_track_files);
        expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269535_track_titles);
        expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269535_track_descriptions);
        expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269535_track_types);
        expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the manager's static slot before sending SAVE, so the manager
     * saves this playlist; its PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.SAVE", null, this, Audio269535_PlaylistManager.class);
        saveIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Swaps the refresh entry's view for the progress layout; without a menu yet, it records
     * progressPending so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Any entry that leaves success false falls through to the superclass, including the repeat
     * entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String message = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // "no track" string, followed by the item url when it is a web uri; with nothing
                // playing it describes the playlist's current item, and with no text at all it
                // names the app.
                if ((audioService != null) && audioService.hasNowPlaying()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                success = true;
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
            case R.id.goto_current_track: {
                success = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.stop: {
                success = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269535.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.refresh: {
                success = true;
                // The scroll position is saved before expanding so refreshList can return to the
                // same row when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return (success);
    }

    /**
     * Marks the index as current in the playlist even without a service, then, when the adapter
     * has an item there and the service is connected, hands the playlist over and sends the play
     * action with TRACK_INDEX. The play intent is also used to bind when the connection is not up.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter holds the same playlist that was just updated, so it yields the item at the
        // same index.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if ((audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio269535.this, audioService.getClass());
                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so setStatusText looks the title view up again after playback changes.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The text is kept in the field for instance state, and the title view is looked up on first
     * use and cached.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Wraps a non-empty text in R.string.listening_to; no text stays empty. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item also gets "
     * " plus its url. With no title only the url is used, and artist, album and year are ignored.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            description = item.title;
            if ((description == null) || (description.length() <= 0)) {
                description = "";
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasWebUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }

        return (description.length() > 0 ? getString(R.string.listening_to, description) : description);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 that RecyclerView uses for no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchColorDark) {
        // -1 means no swatch colour was found, and the previous toolbar colour is kept.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
        }
    }

    /**
     * Dialog ids used with showDialog, onCreateDialog and removeDialog.
     */
    private static final int CURRENT_TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_PROGRESS = 3;

    /**
     * The info dialog inflates trackInfoView once and keeps it in the field, so onPrepareDialog
     * and onSaveInstanceState can reach its child views; OK or cancel clears showingTrackInfo. The
     * progress dialog is indeterminate and its cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress = null;
        switch (id) {
            case CURRENT_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_PROGRESS:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancel only dismisses the dialog; with one
                        // running, removeDialog also drops the cached dialog so the next request
                        // creates a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * For the info dialog it fills title, artist, album, year, stream status and description,
     * hiding a section's heading, divider and text when its value is empty. For the progress
     * dialog it starts the fetch for pendingItem: a live stream queries its status page, an asset
     * reads its own file, and any other item is fetched from its url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case CURRENT_TRACK_INFO_DIALOG:
                // Sections are filled only while showingTrackInfo is set and the view exists.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        // Posted so the scroll runs after layout, when the
                                        // description's height is known; the scroll is restored
                                        // only when a description is shown.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A url whose status page failed last time is not fetched again; the
                        // dialog shows the item's own title and description instead.
                        if (hasNewErrorHtml(item.uri)) {
                            MetadataFetchTask.MetadataListener listener = new MetadataFetchTask.MetadataListener() {
                                public void onMetadataLoaded(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                public void onMetadataError(String url, int reason) {
                                    switch (reason) {
                                        case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                        case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
                                            // Remembering the failed url makes the next request
                                            // for the same stream skip the fetch through
                                            // hasNewErrorHtml.
                                            lastBadHtml = url;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackDetailsListener listener = new TrackDetailsListener() {

                            // Missing details become empty strings, which hides those sections;
                            // the stream status section is always empty for tracks that are not
                            // streams.
                            public void onTrackDetails(TrackDetails details) {
                                removeDialog(GETTING_TRACK_INFO_PROGRESS);
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                if (details != null) {
                                    trackInfoArtist = details.artist;
                                    trackInfoAlbum = details.album;
                                    trackInfoYear = details.year;
                                } else {
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                metadataTask = null;
                                showDialog(CURRENT_TRACK_INFO_DIALOG);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is prefixed with the playlist folder when one is
                                // set. For example folder "Audio269535" and url "a.mp3" open
                                // "Audio269535/a.mp3". While the playlist is still loading there is no folder.
                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it is missing.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The fallback shows only the title and description, and the
                                    // dialog swap is posted to run after this preparation call
                                    // returns.
                                    handler.post(new Runnable() {
                                                     public void run() {
                                                         removeDialog(GETTING_TRACK_INFO_PROGRESS);

                                                         pendingItem = null;
                                                         metadataTask = null;
                                                         trackInfoTitle = item.title;
                                                         trackInfoArtist = "";
                                                         trackInfoAlbum = "";
                                                         trackInfoYear = "";
                                                         trackInfoShoutcast = "";
                                                         trackInfoDescription = item.description;
                                                         trackInfoScrollY = 0;
                                                         showingTrackInfo = true;
                                                         showDialog(CURRENT_TRACK_INFO_DIALOG);
                                                     }
                                                 }
                                    );
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending there is nothing to fetch, so the progress dialog is
                    // removed and a toast explains it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio269535.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for a non-null url that differs from the last failed one; for example, after a fetch of
     * url U failed, U gives false while any other url gives true.
     */
    private boolean hasNewErrorHtml(String streamUrl) {
        return (streamUrl != null) && !streamUrl.equals(lastBadHtml);
    }

    /**
     * Clears the pending fetch at once and posts the dialog swap through handler. A non-empty song
     * title is appended to the item title after two line separators, for example "Radio" and
     * "Tune" give "Radio", a blank line, then "Tune"; the status section lists online state,
     * listeners, peak, maximum and bitrate on separate lines. An empty StreamInfo, matched by
     * identity with StreamInfo.empty(), shows the title alone.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             public void run() {
                                 removeDialog(GETTING_TRACK_INFO_PROGRESS);
                                 if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 } else {
                                     String lineSeparator = System.getProperty ("line.separator");
                                     if (streamInfo.getSongTitle().length() > 0) {
                                         trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     trackInfoShoutcast = "";
                                     // Any non-zero online value counts as online.
                                     trackInfoShoutcast += (streamInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                     trackInfoShoutcast += lineSeparator;
                                     trackInfoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                                     trackInfoShoutcast += lineSeparator;
                                     trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                                     trackInfoShoutcast += lineSeparator;
                                     trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                                     trackInfoShoutcast += lineSeparator;
                                     trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                                 }
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;

                                 showDialog(CURRENT_TRACK_INFO_DIALOG);

                                 Audio269535.this.hasNewErrorHtml(item.uri);
                             }
                         }
            );
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED one loads the saved copy if it is at most a day old, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio269535_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The group ids 1 to 4 and 6 must match the cases in onContextItemSelected, and the item id carries
     * the row position. The ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check setSoundAs makes
                // for type 1.
                if (showRingtoneMenu && hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                menu.add(6, position, 0, R.string.track_info);
            }
        }
    }

    /**
     * As built by onCreateItemContextMenu, the group id picks the action and the item id carries the
     * list position. An item id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                case 1:
                    // Setting a sound first needs the write-settings grant and then storage
                    // permission; each branch starts at whichever step is still missing, and the
                    // flow resumes in onActivityResult or onRequestPermissionsResult.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            // The position comes from a menu that onCreateItemContextMenu builds only
                            // for valid indexes, so it is not re-checked here.
                            AudioItem listItem = playlist.getItem(index);
                            if (listItem != null) {
                                String message = describeItem(listItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // fetch.
                            pendingItem = listItem;
                            showDialog(GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Groups 14 and 15 start playback of the row through playTrack.
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean matches = playlist.isSameAs(audioService.getPlaylist());
                            // Pause and stop apply only when the service is on this playlist and
                            // the row is its current track, so a row in another list cannot control
                            // unrelated playback.
                            if (matches && (playlist.isCurrentIndex(index))) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio269535.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean matches = playlist.isSameAs(audioService.getPlaylist());
                            if (matches && (playlist.isCurrentIndex(index))) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, Audio269535.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean matches = playlist.isSameAs(audioService.getPlaylist());
                            boolean updateList = false;
                            if (matches && (playlist.isCurrentIndex(index))) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                // Resetting playback and zeroing the cached size act on the
                                // current track only when the service is on this playlist; for any
                                // other row only the size is zeroed, and only when the cache
                                // service is connected.
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getUrl(index), 0);
                                }
                                updateList = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setSize(playlist.getUrl(index), 0);
                                    updateList = true;
                                }
                            }
                            if (updateList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        // Downloads skip live streams and items that are not downloadable; without
                        // a connected cache service the request goes through an intent, with
                        // AUTOPLAY true here and false in group 12.
                        if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(listItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(listItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem listItem = playlist.getItem(index);
                            if (listItem != null) {
                                // Cancelling needs the connected cache service; there is no intent
                                // fallback for it.
                                audioCacheService.cancelDownload(listItem.uri);
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(listItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", listItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass answer directly instead of reaching
                    // result = true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return (result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the parked request continues to the storage
        // step if the grant is now held; otherwise it is dropped.
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestStoragePermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as a refusal; the
     * parked request is cleared afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAs(pendingItemIndex, 1);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAs(pendingItemIndex, 2);
                }
                break;
            case EXTERNAL_STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAs(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio269535.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio269535.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269535.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are delegated to it;
                // otherwise only the playlist's own index moves and the rows are redrawn, without
                // starting sound.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269535.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio269535.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String text = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String message = null;
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
                // new mode and showing its toast.
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF or any other value leaves
     * repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int repeatMenuId = R.id.repeat_mode_off;

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }
}
