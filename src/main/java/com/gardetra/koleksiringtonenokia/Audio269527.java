/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service,
 * and lets the user set a track as ringtone, notification or alarm sound, share it, or view its
 * details. The playlist is built at once from four resource arrays. When Playlist.isExpandable
 * says those arrays need expanding, Audio269527_PlaylistManager instead loads it from a json file
 * or expands it into one, and reports back through broadcasts to PlaylistManagerReceiver. onStart
 * binds the playback service and registers the receivers; onStop saves the json playlist, unbinds
 * and unregisters. onPause, onUserLeaveHint and onDestroy each stop playback under their own
 * conditions. The fields playlist and audioService are shared by most methods, and
 * pendingRequestCode with pendingPosition carry a context-menu choice across the write-settings
 * screen and the storage permission prompt until setAsSound hands the track to SetRingtoneService.
 */
package com.gardetra.koleksiringtonenokia;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The list adapter calls back into onItemClick and onCreateItemContextMenu, while onClick serves
 * the transport buttons and repeat indicator in the layout; all three act on the same playlist and
 * audioService fields.
 */
public class Audio269527 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * True from the moment bindService is called until onStop unbinds, so onStart does not bind a
     * second time while the first connection is still pending; serviceBound alone turns true only
     * after onServiceConnected.
     */
    private boolean bindRequested;
    /**
     * Taken from the binder in cacheConnection and may be null; the download, cancel, delete and
     * reset actions in onContextItemSelected test it and fall back to startService intents or do
     * nothing.
     */
    private AudioCacheService cacheService;

    private CacheLoader cacheLoadTask;

    private CacheSyncTask cacheSyncTask;


    /**
     * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog and read again in
     * onSaveInstanceState for the current scroll offset of its scroll view.
     */
    private View trackInfoView;

    /**
     * These trackInfo fields hold the text of the track-info dialog; showTrackInfo or a details
     * listener writes them, and onSaveInstanceState with onCreate carry them across recreation so
     * dialog 2 can be shown again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched while progress dialog 3 is shown; it is saved as
     * GettingTrackInfo, and null means no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * The running background fetch for track info; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status page could not be used; hasNewErrorHtml compares
     * against it so the same stream is not fetched again.
     */
    volatile String lastErrorHtml;

    /**
     * Result of Playlist.isExpandable on the track arrays; it chooses the json load path in
     * onCreate, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected or refreshPlaylistView first finds both service
     * and playlist ready plays track 0 and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the system calls between onStop and
     * onDestroy during a configuration change, so onDestroy then leaves playback running; onPause
     * clears it again.
     */
    private boolean retainingInstance;


    /**
     * Looked up in onCreate; playTrack, onClick and the receivers read its adapter, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * The refresh action item, or null before the menu exists or when needRefresh removed the
     * action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh indicator was requested before the menu existed, so
     * onCreateOptionsMenu can start it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefresh;

    /**
     * True while the track-info dialog should be visible; the dialog's OK button and cancel clear
     * it, and onCreate reads it to decide how old a saved playlist may be.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves it with AppStrings.getAppNameId; used for the app-name fallback
     * text when sharing.
     */
    int appStringId;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and list position kept while the
     * user answers a permission prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingPosition;

    /**
     * The playlist shown in the list; it is replaced by the manager's playlist on load or expand,
     * or adopted from the service when both hold the same list.
     */
    private Playlist playlist;

    /**
     * Shared by every instance; isParentReachable asks it whether the material theme is active.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    private static boolean defaultEnabled;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    /**
     * Set by audioConnection and cleared in onDestroy; every use checks it for null, because the
     * binding may still be pending.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, which keeps at most one
     * registration; the two receivers below follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text instead of queueing new
     * toasts.
     */
    private Toast toast;
    /**
     * Read by progressUpdater and AudioServiceReceiver, both of which skip their updates while it
     * is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Cached view lookups; they are reset to null when views may change, and looked up again on
     * next use.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private String statusText;

    private int toolbarColor;

    private int lastPosition;
    private int lastDuration;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    /**
     * Created in the constructor on the thread that builds the activity, so runnables posted to it
     * run there; showTrackInfo and the asset error path use it to change dialogs.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * leaving the screen from turning the device.
     */
    private int initialRotation;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each tick flips currentTimeView between visible and invisible, using blinkVisible as the
     * state for the next tick.
     */
    private BlinkTimer blinkTimer;
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the seek bar
     * stops moving on pause or stop.
     */
    private Runnable progressUpdater;

    static {
        defaultEnabled = true;
    }

    /**
     * Sets the defaults and builds the two service connections, the blink timer and the progress
     * updater, all of which reach back into this instance's fields.
     */
    public Audio269527() {
        appStringId = -1;
        pendingRequestCode = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        lastPosition = -536870913;
        lastDuration = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        initialRotation = -1;
        // Connection to the playback service; binding happens in onStart, and again in playTrack
        // when serviceBound is false.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder carries a reference to its service in serviceRef, which is read here
                // and cast to AudioService.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
                serviceBound = true;
                // A service with no playlist, or an empty one, gets this activity's list. When
                // both hold the same list the service's instance is adopted so the list shows its
                // current index. A different playlist in the service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // the service already plays this playlist, so adopt its instance
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter must show the adopted instance too, otherwise the rows would
                        // track a playlist the service no longer uses.
                        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audiolistadapter != null) {
                            audiolistadapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Track 0 starts only once both the playlist and the service exist, and the
                    // flag is cleared so it happens once.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Once connected, the cache service loads its state from Audio269527_cache.dat;
        // cacheLoadTask is dropped on disconnect.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.loadCache("Audio269527_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                cacheBound = false;
                cacheLoadTask = null;
            }
        };
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Example: with blinkVisible false the tick hides the label and sets the flag
                    // to true, so the next tick shows it again.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 means the service has none; the label then shows 0:00
                        // instead of a formatted time.
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            String timeText = TimeFormatter.format(i);
                            // The label may be null after views were reset, so it is looked up
                            // again before each write.
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(timeText);
                            }
                        } else {
                            seekBar.setProgress(i);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }
                        // Only a playing service reschedules; otherwise the chain ends until
                        // something posts the runnable again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Example: title "Intro", artist "Band", no album, year "1999" gives "Intro (Band, 1999)". A
     * web link then adds a space and its uri. With no title only the uri is used, without the
     * suffix. A null item gives an empty string. Other text goes through the listening_to
     * format.
     */
    private String getNowPlayingText(AudioItem audioitem) {
        // The label stays empty for a null item or an item with neither title nor uri; callers
        // test for length 0 to use a fallback.
        String label = "";

        if (audioitem != null) {
            String title = audioitem.title;
            if (title == null || title.length() <= 0) {
                String url = audioitem.uri;
                if (url != null && url.length() > 0) {
                    label = audioitem.uri;
                }
            } else {
                label = title;
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Only present parts are joined with ", ". Example: no artist, album "Live", year
                // "1999" gives "Intro (Live, 1999)"; with none of the three no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    label = label + ")";
                }
                // Example: "Intro (Band)" with a web uri becomes "Intro (Band) " followed by that
                // uri.
                if (audioitem.hasWebUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioitem.uri;
                }
            }
        } else {
            label = "";
        }

        // The empty label is returned as is, not wrapped in listening_to, so the sharing code can
        // tell "nothing known" from a real text.
        return label.length() > 0 ? getString(R.string.listening_to, new Object[]{
                label
        }) : label;
    }

    /**
     * type is a context-menu group, 1 to 3, and i a list position. With storage permission already
     * granted, the sound is set at once and the pending pair is cleared. Otherwise a permission
     * request goes out with type as its request code, and onRequestPermissionsResult later uses
     * pendingPosition to finish.
     */
    private void checkStoragePermissionThenSet(int type, int i) {
        pendingRequestCode = type;
        pendingPosition = i;
        // Any value but PERMISSION_GRANTED means the sound cannot be written yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog comes first, and the
            // request is only made from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // Only the positive button keeps the pending pair, for
                        // onRequestPermissionsResult to use.
                        switch (which) {
                            // Cancel and any other button clear the pair the same way, so no later
                            // permission result acts on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds type here, because only negative,
                                // default and cancel clear it.
                                ActivityCompat.requestPermissions(
                                        Audio269527.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingRequestCode);
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                });
            } else {
                // No explanation needed: the request goes straight out, keeping the pair for the
                // result callback.
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, type);
            }
        } else {
            // Groups map to RingtoneManager types: 1 to 1, 2 to 2, and 3 to 4 for the alarm.
            // Example: group 3, position 5 calls setAsSound(5, 4).
            switch (type) {
                default:
                    break;
                case 1:
                    setAsSound(i, 1);
                    break;
                case 2:
                    setAsSound(i, 2);
                    break;
                case 3:
                    setAsSound(i, 4);
                    break;
            }
            // The pair is cleared after the direct path, since no callback follows.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds of the stored json playlist. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The file name must match the one savePlaylist and expandPlaylist use, so a saved list
        // can be read back.
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.LOAD",
                null, this, Audio269527_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269527_playlist.json");
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the metadata listener for a live stream. Fetch state is cleared at once, and the
     * dialog work is posted to the handler, where progress dialog 3 is removed and dialog 2 is
     * shown with the collected text.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // removeDialog discards dialog 3, so the next showDialog(3) builds a new one and
            // onPrepareDialog starts a new fetch.
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Without usable metadata the dialog shows only the item title, and the status
                    // section stays empty, which hides it.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(info.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate)))
                                .toString();
                    }

                    // This path serves live streams, so artist, album and year are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }

            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores it under REPEAT_MODE, where
     * getRepeatMode reads it back. A null or empty message changes the mode silently, as the
     * options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        // A named preferences file, unlike listIndex, which goes through getPreferences and so
        // lives in a file named after this activity class.
        SharedPreferences sharedpreferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // The toast is created once and reused, so a new message replaces the one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener,
            DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * True only when url is non-null and differs from lastErrorHtml. Example: after a status-page
     * error for stream u, lastErrorHtml is u, so a second request for u returns false and no fetch
     * starts.
     */
    private boolean hasNewErrorHtml(String url) {
        if (url != null) {
            if (!url.equals(lastErrorHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False without a bound cache service or with a null or empty url; otherwise the file at the
     * service's path for that url is checked on disk.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Used on API 23 and later when the app may not change system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues to the storage
     * check with the saved pair.
     */
    private void checkWriteSettingsThenSet(int i, int j) {
        pendingRequestCode = i;
        pendingPosition = j;
        // Only the positive button keeps the pair; every other button clears it.
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                Intent intent;
                switch (k) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: uri makes the settings screen open on this app's entry.
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse((new StringBuilder()).append("package:").
                                append("com.gardetra.koleksiringtonenokia").toString()));
                        // The same 50 is tested in onActivityResult to recognise this return.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }

        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onclicklistener, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }

        });
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks index i current in the playlist, hands the playlist to the service and sends its play
     * action with TRACK_INDEX i. Nothing is sent while the adapter has no item there or the
     * service is not yet connected.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item comes from the adapter, so a position the list does not hold yields null and
        // stops the method.
        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (audiolistadapter != null) {
            audioitem = (AudioItem) audiolistadapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes setStatusText look it up again.
            titleView = null;
            // After a disconnect serviceBound is false while audioService is still set, so the
            // binding is renewed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * ringtoneType is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. Checks run in order:
     * storage mounted, playlist present, valid index, not a live stream, then telephony for
     * ringtones. Each failure shows a toast and sends nothing.
     */
    private void setAsSound(int i, int ringtoneType) {
        // Setting a sound needs mounted external storage, because the service receives the folder
        // and item to write out.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    // A live stream has no file to use, so the toast names the requested sound
                    // type and nothing is sent.
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                                getSoundTypeName(ringtoneType)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // result comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM",
                                audioitem);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    getSoundTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Accepts only the RingtoneManager types 1, 2 and 4; the callers in this class pass only
     * these.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);

        }
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).
                toString());
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Soundboard".toLowerCase()).append("_event").toString();
    }

    /**
     * Publishes an empty playlist that has the fixed id, the current modes and this class as
     * owner, then asks the manager to fill it from the four resource arrays. SAVE_AFTER_EXPANDING
     * makes the manager write the result to the json file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269527_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = "Audio269527/playlist_752558_417767_269527";
        playlistbuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        // The manager's current playlist must be set before the intent goes out, because the
        // intent carries only resource ids and the file name.
        Audio269527_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269527_track_files);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269527_track_titles);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269527_track_descriptions);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269527_track_types);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269527_playlist.json");
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The indicator stops on a PLAYLIST_EXPANDED broadcast, or on an ERROR broadcast with
        // status ERROR_EXPANDING.
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist; then restores the
     * scroll position saved by saveListPosition, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter audiolistadapter = new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio269527);
                recyclerView.setAdapter(audiolistadapter);
            } else {
                AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audiolistadapter != null) {
                    audiolistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. Example: paused on this same list leaves the pause in
                // place.
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track the service is on.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A null argument or a missing service changes nothing, and no playlist is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service already holds the activity's playlist object no index is
                // carried over; a different list that fails isSameAs ends the method without a
                // hand-over.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item matches the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri. Example: the current item moved from index
                    // 3 to 5 gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied whenever the service had a playlist, even when no
                // index was carried over.
                newPlaylist.position = audioService.getPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The stored name defaults to OFF. The fallback through playlist and service is reached only
     * when the preferences object is null. valueOf needs the exact constant name, so renaming a
     * RepeatMode constant breaks values already stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedpreferences.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shufflemode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            mode = shufflemode;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, which refreshPlaylistView scrolls back
     * to. When no row is fully visible the result is -1, and 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds the same list; prev, next and
     * AudioServiceReceiver use it to choose between service actions and local changes.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // PHONE_TYPE_NONE means the device has no phone radio.
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Swaps the refresh item's view for the refresh_progress layout. Once shown, the flag is
     * cleared so onCreateOptionsMenu does not start it again.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            // the menu is not ready yet; start the indicator once it is created
            refreshing = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending start is dropped too.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Writes the current playlist to Audio269527_playlist.json through the manager; it is set as
     * the manager's current playlist first, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.action.SAVE",
                null, this, Audio269527_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
                "Audio269527_playlist.json");
        Audio269527_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id the list position; onContextItemSelected
     * reads both back. Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            contextmenu.add(6, i, 0, R.string.track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269527_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from checkWriteSettingsThenSet. resultCode is not read; the permission
     * itself is checked again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // With the permission now granted, the saved pair continues into the storage check;
        // otherwise the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat and shuffle indicators. Play, pause and stop
     * act only when the service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            // The service gets this playlist and starts at its current index, or 0 when there is
            // no playlist.
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                // When the service plays another list or none, prev and next only move the
                // playlist cursor and redraw the rows, without playing anything.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // shuffle stays sequential here; only the message is looked up
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (i == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position set in onCreateItemContextMenu; -1 goes to the superclass.
     * Every listed group returns true even when its guards did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i != -1) {
            switch (menuitem.getGroupId()) {
                default:
                    return super.onContextItemSelected(menuitem);
                // Groups 1 to 3 go through the same chain: first the write-settings screen if
                // needed, then the storage permission, and last setAsSound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, i);
                        } else {
                            checkWriteSettingsThenSet(1, i);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, i);
                        } else {
                            checkWriteSettingsThenSet(2, i);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, i);
                        } else {
                            checkWriteSettingsThenSet(3, i);
                        }
                    }
                    break;
                // Shares the item's now-playing text; when that is empty the app name goes into
                // listening_to.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(i);
                            if (audioitem != null) {
                                String text = getNowPlayingText(audioitem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                                        show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info starts by storing the item and showing progress dialog 3, whose
                // onPrepareDialog launches the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a non-live, downloadable item with and without
                // autoplay. The bound cache service is used when present; otherwise a DOWNLOAD
                // intent starts it.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the row.
                case 14:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // The row's cached size is reset to 0. For the current track of the playing list,
                // playback is reset as well. Rows are redrawn only when something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUrl(i), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUrl(i), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
            return true;
        } else {
            return super.onContextItemSelected(menuitem);
        }
    }

    /**
     * Restores saved state, then builds or requests the playlist. When the manager is already
     * loading, as after a rotation, no second load starts, and only the flags and indicator are
     * restored.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio269527_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is looked up only once per instance.
        if (appStringId == -1) {
            appStringId = AppStrings.getAppNameId(this);
        }

        // true while track info is shown or still being fetched
        boolean hasSavedState;
        // Keys here mirror onSaveInstanceState and must stay equal to them, including
        // LastBad7Html.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastErrorHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open.
            hasSavedState = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These flags restore the refresh action and its indicator, which onCreateOptionsMenu
            // applies when the menu is built.
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            hasSavedState = false;
        }
        pendingAutoPlay = false;
        // With expandable arrays the json file is loaded and the list fills on the PLAYLIST_LOADED
        // broadcast; otherwise the playlist is built here and shown at once.
        if (!Audio269527_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269527_track_types,
                    R.array.Audio269527_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, used on a fresh start; 0 is passed when track-info
                // state is being restored.
                loadPlaylist(!showingTrackInfo && !hasSavedState ? 86400000L : 0L);
            } else {
                // Uses the same id, modes and owner as expandPlaylist, so isSameAs can match it
                // with the service's list.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audio269527/playlist_752558_417767_269527";
                Playlist.PlaylistBuilder trackBuilder = playlistbuilder.addTracks(this, R.array.Audio269527_track_files,
                        R.array.Audio269527_track_titles, R.array.Audio269527_track_descriptions,
                        R.array.Audio269527_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Without a bundle the flags cannot come from saved state, so they are computed from
            // the arrays.
            if (bundle == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio269527_track_types, R.array.Audio269527_track_files);
                playlistExpandable = needRefresh;
            }
            // An expansion still in progress shows the indicator again.
            if (Audio269527_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation is what onPause compares against.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view, and dialog 3 is an indeterminate progress
     * shown during a fetch; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            default:
                dialog = super.onCreateDialog(i);
                break;

            // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds it again; with no task running the cancel
                        // changes nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;

    }

    /**
     * The share action stays in the menu only when shareMenuEnabled is set, and refresh only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh indicator requested before the menu existed starts now that the item is known.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument form receives the inflater and menu.
        return super.onCreateOptionsMenu(menuinflater, menu, false);


    }

    /**
     * Playback stops unless the destruction is part of a configuration change. Any running fetch
     * is cancelled, and the service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        }
        // The task is cancelled so its result does not reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

    }

    /**
     * Unhandled items fall through to the superclass on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        switch (menuitem.getItemId()) {
            default:
                handled = false;
                break;

            // The three repeat items need a playlist; each applies its mode silently.
            case R.id.repeat_mode_off:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // shuffle stays sequential here, so these are left to the superclass
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first, so refreshPlaylistView can return to it after
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is reported as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Prefers the service's now-playing text and current item, then the playlist's current
            // item, then the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A web uri of the current item is appended after a space.
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else {
                    // Without the service, a playlist whose current index is -1 yields no text
                    // here.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            text = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Playback stops on leaving only while the rotation equals the one from onCreate. Example:
     * started in portrait and paused in portrait stops playback; a paused turn to landscape
     * differs and keeps it playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int i = display.getRotation();
                    // stop only when the activity is really left, not on a rotation
                    if (initialRotation == i) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        // The scroll position is saved on each pause for refreshPlaylistView to restore.
        saveListPosition();
        // Cleared here so that only a configuration change after this pause sets it again.
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its sections filled from the trackInfo fields. Dialog 3 starts the fetch that
     * produces those fields.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            View heading;
            // Each section has a heading, a line and a text view, which are all shown together or
            // all hidden, according to whether its field is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textview.setText(trackInfoTitle);
                    } else {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                view = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                view = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                view = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                view = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is applied through post so it happens after layout, when the
                        // scroll view knows its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == 3) {
            // The item is captured in a final local, so the listeners still have it after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the status page; a stream whose page failed before skips the
                // fetch and shows empty info at once.
                if (item.type.isLiveStream()) {
                    if (hasNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.MetadataListener listener = new MetadataFetchTask.MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onMetadataError(String url, int errorCode) {
                                // Only these two errors remember the uri, so the next request for
                                // the same stream skips the fetch; other errors leave
                                // lastErrorHtml unchanged.
                                switch (errorCode) {
                                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                        lastErrorHtml = url;
                                        break;
                                    case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
                                        lastErrorHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                            }

                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{
                                item.uri
                        });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // For a file, the listener fills artist, album and year from the details, or
                    // empties them when details is null, and then shows dialog 2.
                    pendingItem = item;
                    TrackDetailsListener listener = new TrackDetailsListener() {
                        @Override
                        public final void onTrackDetails(TrackDetails details) {
                            removeDialog(3);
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
                            infoTask = null;
                            showDialog(2);
                        }

                    };
                    // Asset items are read through an asset file descriptor; any other item goes
                    // to RemoteTrackInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)
                            });
                        } catch (IOException ioexception) {
                            // When the asset cannot be opened, the dialog is still shown, with
                            // title and description only.
                            ioexception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingItem = null;
                                        infoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress is dismissed and a toast reports the failure.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio269527.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
                                show();
                    }
                });
            }
        }
    }


    /**
     * Checks the repeat submenu item that matches the stored mode; OFF is the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int i = R.id.repeat_mode_off;
        MenuItem menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuitem = submenu.findItem(i);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the groups passed to requestPermissions. An empty grantResults, as
     * after an interrupted request, sets nothing, and the pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are 1, 2 and 4, the only values
                // getSoundTypeName accepts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status expands again, and a SAVED
     * one reloads the json file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio269527_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                // The same max age in milliseconds that onCreate uses.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is read later by onDestroy and onUserLeaveHint.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here mirror onCreate; the pending item goes in only when a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so a reopened dialog
        // returns to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int i = view.getScrollY();
                trackInfoScrollY = i;
                bundle.putInt("TrackInfoScrollY", i);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once, with the START action and player type 1, then registers the
     * three receivers that onStop removes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind that is still pending is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentfilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart. The json playlist is saved unless the manager is already saving or
     * expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio269527_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled, so it does not finish on a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or a pending binding is released. Clearing both flags lets the next onStart bind
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped, and the indicator with any pending start is cleared.
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * -1 means no colour was found, and the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
        }
    }

    /**
     * Called when the user leaves by choice, for example with the Home key; playback stops unless
     * a configuration change is in progress.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    /**
     * audio_main must contain the ids this class looks up, such as recycler, track_title and
     * time_current.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action);
            }
        }


    }


    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED replace the playlist, SAVED needs
     * nothing, NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = false;
            final String statusExtra;
            String action = intent.getAction();
            PlaylistStatus playliststatus;
            if ("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because isSameAs must compare the
                // service's list with the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The loaded list takes the stored repeat and shuffle modes, since the file's own
                // modes may differ from the current choice.
                Playlist loaded = Audio269527_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // Unlike LOADED no save follows here, as the expand request already asked the
                // manager to save.
                Playlist expanded = Audio269527_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stopped even when the manager's playlist is null, so the indicator never keeps
                // spinning after this broadcast.
                stopRefreshIndicator();
            } else if (!"com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                if ("com.gardetra.koleksiringtonenokia.Audio269527.PlaylistManager.broadcast.ERROR".equals(action)) {
                    statusExtra = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        // The status extra must be an exact PlaylistStatus constant name for
                        // valueOf.
                        playliststatus = PlaylistStatus.valueOf(statusExtra);
                        switch (playliststatus) {
                            default:
                                break;

                            case ERROR_EXPANDING:
                                stopRefreshIndicator();

                                break;
                        }
                    }
                }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws rows,
     * POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in the title
     * view.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    }
                } else if (!"com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                        && !"com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Audio269527 host;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed;
            if (host.playlist != null && host.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without the playback service only the file-present flags are checked.
                if (host.audioService != null) {
                    boolean playingThis = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // isCurrent is judged against the service's current item only when it plays
                    // this list; otherwise against AudioItem.empty().
                    AudioItem currentItem = playingThis ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int i = host.playlist.size();
                    changed = false;
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem item = host.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (host.cacheService.containsItem(url)) {
                                CacheItem cacheitem = host.cacheService.getItem(url);
                                // An entry still marked as having a file is cleared when storage
                                // is unavailable or the file is gone. Example: an unmounted card
                                // clears every such flag.
                                if (cacheitem.fileExists && !(storageAvailable && host.cachedFileExists(url))) {
                                    host.cacheService.setFileExists(url, false);
                                    changed = true;
                                }
                                CacheItem.State cachestate = cacheitem.state;
                                // With automatic download enabled, queued entries start
                                // downloading, unless they are live streams or cannot be
                                // downloaded.
                                if (autoDownload && cachestate == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cachestate == CacheItem.State.PLAYING
                                        || cachestate == CacheItem.State.STREAMING) && (!playingThis || !isCurrent)) {
                                    // PLAYING or STREAMING on an entry that is not the current one
                                    // of this list is reset to STOPPED.
                                    host.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current entry then takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(url, CacheItem.State.STREAMING);
                                        changed = true;
                                    } else {
                                        host.cacheService.setStatus(url, CacheItem.State.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int i = host.playlist.size();
                    changed = false;
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem audioitem = host.playlist.getItem(j);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            if (host.cacheService.containsItem(url) && host.cacheService.getItem(url).fileExists
                                    && !(storageAvailable && host.cachedFileExists(url))) {
                                host.cacheService.setFileExists(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (host.playlist != null) {
                    AudioCacheService audiocacheservice = host.cacheService;
                }
                changed = false;
            }
            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list, and an unchanged cache needs no redraw.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


}
