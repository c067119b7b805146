/*
 * Shows a soundboard: a list of audio tracks in a RecyclerView that the user plays through a bound
 * AudioService, shares as text, inspects in a track info dialog, or sets as ringtone, notification
 * or alarm sound. The playlist is either built at once from four resource arrays or, when
 * expandable, loaded and expanded by the playlist manager service, whose broadcasts reach
 * PlaylistManagerReceiver, which passes the result to the adapter and the service. Playback
 * commands go to the service as intents, and the activity and the service can end up holding the
 * same Playlist object. onStart binds the service and registers the receivers, while onStop saves
 * an expandable playlist, unbinds and unregisters them. A set-as request passes through a
 * write-settings step and a storage permission step, with pendingRequestCode and
 * pendingRingtoneType carrying it between them.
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
import android.media.RingtoneManager;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetra.koleksiringtonenokia.CacheItem.State;
import com.gardetra.koleksiringtonenokia.MetadataFetchTask.MetadataListener;
import com.gardetra.koleksiringtonenokia.Playlist.AdvanceMode;
import com.gardetra.koleksiringtonenokia.Playlist.PlaylistSource;
import com.gardetra.koleksiringtonenokia.Playlist.RepeatMode;
import com.gardetra.koleksiringtonenokia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row click and context-menu listener, which is why refreshAdapter
 * passes this instance to the adapter three times.
 */
public class Audio269541
        extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the values 1 to 3 used as storage permission request codes, so the two kinds of result
     * cannot be confused.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must be the
     * same on both sides, or the restored value comes back as null, false or 0.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Preference file shared by getRepeatMode and setRepeatMode, in which the repeat mode is
     * stored as its enum name under PREF_REPEAT_MODE.
     */
    private static final String PREFS_NAME = "com.gardetra.koleksiringtonenokia.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids of the two managed dialogs: onCreateDialog builds them and onPrepareDialog fills them
     * each time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_WITH_CANCEL = 3;
    /**
     * Storage permission request codes. Each also serves as the notificationType passed through
     * setWithStoragePermission and onRequestPermissionsResult, where it selects the
     * RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int CONFIRM_STORAGE_PERMISSION_SET_AS_RINGTONE = 1;
    private static final int CONFIRM_STORAGE_PERMISSION_SET_AS_NOTIFICATION = 2;
    private static final int CONFIRM_STORAGE_PERMISSION_SET_AS_ALARM = 3;
    /**
     * Saved scroll offset of the info dialog's scroll view. onPrepareDialog restores it and
     * onSaveInstanceState refreshes it while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. The metadata callbacks set them, onSaveInstanceState
     * saves them, and onPrepareDialog hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is pending,
     * and onPrepareDialog reads it to choose the fetch task. It is saved across recreation, so the
     * fetch starts again in the new instance.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Set once the info dialog has content to show and cleared when it is dismissed.
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to pick the
     * playlist expiry.
     */
    boolean showingTrackInfo;
    /**
     * Running fetch task. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream url whose metadata fetch failed with a no-page or unusable-page error. isNewHtml
     * compares against it, so that url is not fetched again. Being volatile, a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Shared by all instances. isParentReachable asks it whether the current theme is the material
     * one.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    private static boolean firstRunFlag = true;
    /**
     * Stays -1 until onCreate looks up the app name resource id. The share fallback text uses it.
     */
    int appStringId = -1;
    private int toolbarColor;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause. While it is set,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Taken from the binder in playerConnection and set to null again in onDestroy. Every use
     * checks it for null, because commands can arrive before the connection does.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Playlist behind the list rows. It may be replaced by the service's own instance, or by a
     * newly loaded or expanded one. The adapter is told about each replacement so the rows and the
     * service stay on one list.
     */
    private Playlist playlist;
    /**
     * pendingRequestCode holds a CONFIRM_ code and pendingRingtoneType holds the track index, not
     * a RingtoneManager type, until the permission steps finish. -1 in either means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * When true, whichever of onServiceConnected and refreshAdapter first finds both a playlist
     * and a service starts track 0 and clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by setRepeatMode. Each repeat change updates the text of that same
     * toast instead of creating a new one.
     */
    private Toast toast = null;
    /**
     * serviceBound follows the playerConnection callbacks, and cacheServiceBound follows the
     * cacheConnection callbacks.
     */
    private boolean serviceBound, cacheServiceBound;
    /**
     * Set as soon as bindService is called, before any connection arrives. It keeps onStart and
     * playTrack from binding twice, and lets onStop unbind even if onServiceConnected never ran.
     */
    private boolean serviceBindRequested;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created with a refresh item. The refresh animation can only
     * be attached through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean playlistIsExpandable;
    /**
     * Which context-menu entries and which share action are offered. onContextItemSelected checks
     * the same flags, so a disabled entry does nothing even if its id arrives.
     */
    private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true;
    private boolean showShareMenu = true, showShareAction = true;
    private boolean titleBlinkOn = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so the
     * runnables posted to it run there and can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Last text shown in the title view. It is saved and restored, so the text survives recreation
     * even if the view was not found.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * Each run flips the visibility of the current-time view, so repeated runs make the time
     * blink. The runs do nothing until that view has been found.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after the view is updated. Because it starts false, the first run
                // hides the view and the second run shows it again.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Copies the service position to the seek bar and the time label. It posts itself again every
     * 1000 ms while the service reports playing, so it ends on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position;
            position = audioService.getPosition();
            // A position of -1 still goes to the seek bar unchanged, but the label shows 0:00
            // instead of a formatted -1.
            if (position != -1) {
                seekBar.setProgress(position);
                if (timeCurrentView == null) {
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
            // Rescheduling through the seek bar's queue ties the updates to that view; a stopped
            // service ends the chain.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    private int lastKnownIndex = -536870913;
    private int lastKnownPosition = -536870913;
    /**
     * On connection, reconciles the activity's playlist with the service's list before any pending
     * auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; get() can yield null, which
            // the check below handles after serviceBound is already set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Without a playlist there is nothing to reconcile, but the binding stays marked as
            // done.
            if (playlist == null) {
                return;
            }
            if (audioService == null) {
                return;
            }

            // When the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's instance, keeping its current track and state, and points the
            // adapter at it. A different non-empty list in the service is left alone.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // An empty or missing service list is replaced by this activity's playlist, with
                // auto-play turned off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            }
            // Runs after the reconciliation, so track 0 refers to whichever list the activity now
            // holds.
            if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Has the cache service load this activity's own cache file as soon as the connection arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio269541_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending loader is cleared along with the binding.
            loadTask = null;
        }
    };
    /**
     * Display rotation captured at the end of onCreate, or -1 before that. onPause compares the
     * current rotation with it.
     */
    private int initialRotation = -1;
    private CacheLoader loadTask;

    /**
     * Builds "title (artist, album, year)", skipping empty parts, and appends a web uri after a
     * space. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
     * non-empty result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem trackInfo) {
        String trackLabel = "";
        if (trackInfo != null) {
            if ((trackInfo.title != null) && (trackInfo.title.length() > 0)) {
                String trackArtist = trackInfo.artist;
                String trackAlbum = trackInfo.album;
                String trackYear = trackInfo.year;
                boolean haveArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean haveAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean haveYear = ((trackYear != null) && (trackYear.length() > 0));

                trackLabel = trackInfo.title;
                if (haveArtist || haveAlbum || haveYear) {
                    trackLabel += " (";
                    if (haveArtist) {
                        trackLabel += trackArtist;
                        if (haveAlbum) {
                            trackLabel += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        trackLabel += trackAlbum;
                        if (haveYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackLabel += trackYear;
                    }
                    trackLabel += ")";
                }
                // The web uri follows the details after a space. For example, "Song (A)" with a
                // web uri gives "Song (A)", a space, then the uri.
                if (trackInfo.hasWebUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += trackInfo.uri;
                }
            } else {
                // Without a title the label falls back to the raw uri, or stays empty, and is then
                // returned unwrapped.
                if ((trackInfo.uri != null) && (trackInfo.uri.length() > 0)) {
                    trackLabel = trackInfo.uri;
                } else {
                    trackLabel = "";
                }
            }
        }
        // Only a non-empty label is wrapped, so callers can test length() == 0 and supply their
        // own fallback, as the share code does with the app name.
        trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : trackLabel;
        return trackLabel;
    }

    /**
     * Runs a set-as request once WRITE_EXTERNAL_STORAGE is held, with notificationType a CONFIRM_
     * code and ringtoneType a track index. With the permission already granted, it maps the code
     * to a RingtoneManager type and calls setAsRingtone at once. Otherwise it requests the
     * permission, first showing a rationale dialog when the system says one is due, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void setWithStoragePermission(final int notificationType, final int ringtoneType) {
        // Stored first, so the rationale dialog and the later permission result can still reach
        // the request after this method returns.
        pendingRequestCode = notificationType;
        pendingRingtoneType = ringtoneType;
        int granted = PackageManager.PERMISSION_GRANTED;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != granted) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int action) {
                                switch (action) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored CONFIRM_ code, which lets
                                        // onRequestPermissionsResult tell which sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Audio269541.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining, or any button other than OK, drops the
                                        // pending request so that a later result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Without a rationale, the system dialog is requested directly and the outcome
                // comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        notificationType);
            }
        } else {
            // Each CONFIRM_ code maps to one RingtoneManager type. For example, code 2 with
            // ringtoneType 5 sets track 5 as the notification sound.
            switch (notificationType) {
                case CONFIRM_STORAGE_PERMISSION_SET_AS_RINGTONE: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONFIRM_STORAGE_PERMISSION_SET_AS_NOTIFICATION: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONFIRM_STORAGE_PERMISSION_SET_AS_ALARM: {
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                // An unknown code sets nothing, and the pending fields are cleared in every case
                // below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing expiryTime as the
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long expiryTime) {
        Intent loadIntent = new Intent(
                "com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.action.LOAD",
                null,
                Audio269541.this,
                Audio269541_PlaylistManager.class);
        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
                "Audio269541_playlist.json");
        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryTime);
        startService(loadIntent);
    }

    /**
     * Result handler for a stream metadata fetch. The task and item fields are cleared at once,
     * and the dialog work is posted to the handler so that it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed, not just dismissed, so the next showDialog for
                // it builds a fresh one.
                removeDialog(DIALOG_PROGRESS_WITH_CANCEL);

                String lineSeparator = System.getProperty("line.separator");
                // A null result, or the shared StreamInfo.empty() instance (compared by
                // reference), shows only the item title and hides the stream section.
                if ((info == null) || (info == StreamInfo.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    if (info.getSongTitle().length() > 0) {
                        // With a song title, the title section becomes the item title, a blank
                        // line, then the song title.
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // An online value of 0 is shown as offline, and any other value as online. The
                    // listener counts, peak, maximum and bitrate each go on their own line.
                    trackInfoShoutcast =
                            ((info.online != 0) ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                                    + lineSeparator
                                    + getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + lineSeparator
                                    + getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + lineSeparator
                                    + getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + lineSeparator
                                    + getString(R.string.metadata_bitrate,
                                    info.bitrate);
                }
                // Stream metadata has no artist, album or year, so those three sections are
                // cleared and onPrepareDialog hides them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist when they exist, and stores it by name so
     * getRepeatMode returns it on later runs. A message is shown only when one is given; the
     * options menu passes null and therefore shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit() writes synchronously on the calling thread before returning.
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

    /**
     * One listener handles both OK and Cancel, and callers switch on the button code. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url counts as not new, so a
     * stream with no url goes straight to the empty info dialog.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Shows a rationale, then opens the system screen for this package's system-settings access.
     * The pending fields keep the request until onActivityResult rechecks the grant and continues
     * with setWithStoragePermission, so a set-as needs both settings write access and storage
     * access.
     */
    private void requestWriteSettingsPermission(int notificationType, int ringtoneType) {
        pendingRequestCode = notificationType;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int action) {
                        switch (action) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri narrows the settings screen to this
                                // application's own entry.
                                Uri uri = Uri.parse("package:com.gardetra.koleksiringtonenokia");
                                writeSettingsIntent.setData(uri);
                                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining, or closing the dialog by any button other than OK,
                                // drops the pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Stores the text in statusText before touching the view, so the text is saved even when the
     * view is missing. The view is found once and cached; onStop and playTrack clear that cache.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks index as current, then has the service play it through a start intent carrying the
     * index. The list's current index moves even when nothing is sent, which happens when the
     * adapter has no item there or the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService == null) {
                return;
            }
            // The service gets this playlist before the intent arrives, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio269541.this,
                            audioService.getClass());
            startIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
            // Starting the service, not only binding it, keeps playback alive after onStop
            // unbinds.
            startService(startIntent);
            // Drops the cached title view, so the next showTrackTitle looks it up again.
            trackTitleView = null;
            // Binds with the same start intent when not yet bound. serviceBindRequested then keeps
            // onStart from binding a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks a set-as request and hands it to SetRingtoneService with the item, the playlist's
     * folder and the RingtoneManager type; index is a track position. The request is refused with
     * a toast when external storage is not mounted, the playlist or the item is missing, the item
     * is a live stream, or a ringtone is asked for on a device that is not voice capable.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream is refused with a message that names the requested type,
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast
                                .makeText(
                                        this,
                                        message,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!isVoiceCapable() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setIntent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setIntent);
                    }
                } else {
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast
                    .makeText(
                            this,
                            message,
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types, as the CONFIRM_ code
     * mapping does.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    private static String getAnalyticsEventName() {
        // "Soundboard" lowercased is "soundboard", so the result is "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service. An
     * empty playlist with this screen's id, owner class and current modes is handed to the manager
     * first, then the intent carries the resource ids and the file to save to afterwards. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING; either one
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.action.EXPAND",
                null,
                Audio269541.this.getApplicationContext(),
                Audio269541_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built in onCreate, which lets isSameAs comparisons treat the two
        // as one list.
        builder.id = "Audio269541/playlist_752558_417767_269541";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Handed over through the manager's static slot before the service starts, so the manager
        // can read it when the intent arrives.
        Audio269541_PlaylistManager
                .setCurrentPlaylist(builder.build());

        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269541_track_files);

        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269541_track_titles);

        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269541_track_descriptions);

        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269541_track_types);

        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
                "Audio269541_playlist.json");

        // The manager saves the expanded list itself, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        loadIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row saved by saveScrollPosition, or to 0 if none was saved, and handles any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(
                                Audio269541.this,
                                Audio269541.this,
                                Audio269541.this,
                                playlist,
                                R.layout.audio_list_row_audio269541));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences stateStorage = getPreferences(Context.MODE_PRIVATE);
            if (stateStorage != null) {
                int position = stateStorage.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Auto-play starts track 0 only when the service is stopped, or paused on a different
            // list. A service paused on this list stays paused, and the flag is cleared either
            // way.
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }

        }
    }

    /**
     * Reads the stored name, defaulting to OFF's name, and parses it with valueOf, which throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist and
     * service fallbacks run only when no preferences object comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL, which the builders and both playlist receivers then apply to every
     * playlist they set up.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row in this activity's own preferences under listIndex.
     * NO_POSITION, as with an empty list or no row fully in view, is saved as 0. refreshAdapter
     * scrolls back to this row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position;
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences stateStorage = getPreferences(Context.MODE_PRIVATE);
            if (stateStorage != null) {
                SharedPreferences.Editor stateEditor = stateStorage.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", position);
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * one. The prev and next buttons and the service receiver use it to decide whether service
     * events concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the method reports
     * true there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * A phone type of NONE, as on a device without telephony, counts as not voice capable. When no
     * TelephonyManager is returned, the device is assumed voice capable.
     */
    private boolean isVoiceCapable() {
        boolean voiceable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            voiceable = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return voiceable;
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists, it records the
     * request in startProgressWhenReady, and onCreateOptionsMenu acts on it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item when one exists, and always drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through its static slot, then asks it to write the
     * JSON file. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.action.SAVE",
                        null,
                        Audio269541.this,
                        Audio269541_PlaylistManager.class);
        saveIntent.putExtra(
                "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
                "Audio269541_playlist.json");
        Audio269541_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a newly loaded playlist to the service, keeping its current track when the lists match.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // equals() is given the activity's current playlist object. When the service
                // already holds that object, the index bookkeeping is skipped and only the
                // playback position is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service playing some other list is left untouched, and its position is not
                    // copied.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if the item there is still the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first by identity and then by url.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if ((playIndex == -1)
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // Carries the playback position over to the replacement list, so playback
                // continues mid-track after the swap.
                newPlaylist.position = audioService.getPosition();
            }
            // The service receives the new list even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on voice-capable devices, matching the check in
            // setAsRingtone.
            if (showRingtoneMenu && isVoiceCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, index, 0, R.string.track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269541_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only under the material theme.
        return parentChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Continues a set-as request after the write-settings screen returns. resultCode is not
     * examined; the grant is checked again with canWriteSettings. If granted, the request
     * continues into the storage permission step; if refused, the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending fields must still be set. A request already cleared by a dialog
                // cancel is not resumed.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setWithStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Plays the playlist's current index, or 0 when there is no playlist. Unlike playTrack, it
        // sends PLAYER_TYPE and does not move the current index first.
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            Intent startIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio269541.this,
                            audioService.getClass());
            int index;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            } else {
                index = 0;
            }
            startIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
            startIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
            startService(startIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent =
                    new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio269541.this,
                            audioService.getClass());
            startService(pauseIntent);
        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent =
                    new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio269541.this,
                            audioService.getClass());
            startService(stopIntent);
        } else if (viewId == R.id.prev) {
            // When the service is playing this list, the previous-track command goes to the
            // service. Otherwise only the list's current index moves back and the rows redraw,
            // with nothing played.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent =
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                Audio269541.this,
                                audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            // Same split as prev: the service advances when it is playing this list, and otherwise
            // the list moves forward in MANUAL mode without playing.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent =
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                Audio269541.this,
                                audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode mode;
            mode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a toast
            // naming the new mode.
            switch (mode) {
                case OFF: {
                    mode = RepeatMode.ONE_TRACK;
                    String status = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, status);
                    break;
                }
                case ONE_TRACK: {
                    mode = RepeatMode.ALL_TRACKS;
                    String status = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, status);
                    break;
                }
                case ALL_TRACKS: {
                    mode = RepeatMode.OFF;
                    String status = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, status);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The menu item id carries the track index and the group id carries the action. Both are
        // assigned in onCreateItemContextMenu.
        int index = item.getItemId();
        // An id of -1 is not a track index, so the superclass handles it.
        if (index != -1) {
            handled = true;
            int groupId = item.getGroupId();
            Intent share = null;
            switch (groupId) {
                // Write-settings access is checked before storage permission. Without it, the
                // settings screen runs first, and onActivityResult picks up the request from the
                // pending fields.
                case 1: {
                    // A disabled entry returns true without acting, so the menu treats it as
                    // consumed.
                    if (!showRingtoneMenu) {
                        return handled;
                    }
                    if (canWriteSettings()) {
                        setWithStoragePermission(
                                CONFIRM_STORAGE_PERMISSION_SET_AS_RINGTONE,
                                index);
                    } else {
                        requestWriteSettingsPermission(
                                CONFIRM_STORAGE_PERMISSION_SET_AS_RINGTONE,
                                index);
                    }
                    break;
                }
                case 2: {
                    if (!showNotificationMenu) {
                        return handled;
                    }
                    if (canWriteSettings()) {
                        setWithStoragePermission(
                                CONFIRM_STORAGE_PERMISSION_SET_AS_NOTIFICATION,
                                index);
                    } else {
                        requestWriteSettingsPermission(
                                CONFIRM_STORAGE_PERMISSION_SET_AS_NOTIFICATION,
                                index);
                    }
                    break;
                }
                case 3: {
                    if (!showAlarmMenu) {
                        return handled;
                    }
                    if (canWriteSettings()) {
                        setWithStoragePermission(
                                CONFIRM_STORAGE_PERMISSION_SET_AS_ALARM,
                                index);
                    } else {
                        requestWriteSettingsPermission(
                                CONFIRM_STORAGE_PERMISSION_SET_AS_ALARM,
                                index);
                    }
                    break;
                }
                case 4: {
                    if (!showShareMenu) {
                        return handled;
                    }
                    // Shares the formatted label for the row, or "listening to" with the app name
                    // when the label is empty. A missing playlist or item shows an error instead
                    // of sharing.
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            String message = formatTrackLabel(listItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to,
                                        AppStrings.getAppName(this, appStringId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    message);
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                    break;
                }
                // Showing the progress dialog starts the fetch: onPrepareDialog reads
                // gettingTrackInfoItem and picks the task, so this field must be set before
                // showDialog.
                case 6: {
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            gettingTrackInfoItem = listItem;
                            showDialog(DIALOG_PROGRESS_WITH_CANCEL);
                        }
                    }
                    break;
                }
                // Downloads the track into the cache, either directly through a bound cache
                // service or by an intent to AudioCacheService. Live streams and items that are
                // not downloadable are skipped. Case 11 passes true where case 12 passes false,
                // matching the AUTOPLAY extra on the intent path.
                case 11: {
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(listItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.gardetra.koleksiringtonenokia.extra.FROM_URI",
                                        listItem.uri);
                                downloadIntent.putExtra(
                                        "com.gardetra.koleksiringtonenokia.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if ((listItem != null) && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(listItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.gardetra.koleksiringtonenokia.extra.FROM_URI",
                                        listItem.uri);
                                downloadIntent.putExtra(
                                        "com.gardetra.koleksiringtonenokia.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs a bound cache service and has no intent
                    // fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            cacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row through playTrack.
                case 14: {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pauses only when this row is the current track of the list the service is
                    // playing; any other row does nothing.
                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent startIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio269541.this,
                                        audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                }
                case 17: {
                    // Stops only when this row is the current track of the list the service is
                    // playing.
                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio269541.this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets playback when this row is the playing track, and sets the cached size for
                // its url to 0 whenever the cache service is bound. The rows redraw only when one
                // of these happened.
                case 18: {
                    if ((audioService == null) || (playlist == null)) {
                        break;
                    }
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSameAs(servicePlaylist);
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (playingThisTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through a bound cache service or by a DELETE
                // intent naming the url.
                case 19: {
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(listItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.gardetra.koleksiringtonenokia.extra.FROM_URI",
                                        listItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown group ids go to the superclass, whose answer becomes the result.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269541_activity_title);

        // The list view and its layout manager must exist before refreshAdapter runs below,
        // because it sets the adapter and scrolls through them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // The app name id is looked up once per instance.
        if (appStringId == -1) {
            appStringId = AppStrings.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            // Restoring the failed url keeps a stream whose metadata failed from being fetched
            // again after recreation.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // True when a fetch was pending or the dialog was open, which forces a fresh playlist
            // load below.
            restoringTrackInfo = (gettingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Cleared before any playlist path, so neither refreshAdapter nor the service connection
        // starts playback on creation.
        pendingAutoPlay = false;
        // While the manager is loading or expanding, its broadcast delivers the playlist later;
        // otherwise the playlist is loaded or built here.
        boolean needLoad = !Audio269541_PlaylistManager.isLoadingOrExpanding(this);
        if (needLoad) {
            // An expandable playlist is loaded through the manager and arrives later by broadcast.
            // Otherwise it is built here from the four resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269541_track_types, R.array.Audio269541_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long expiryTime;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted normally. While
                // track info is showing or being restored, the maximum age is 0.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    expiryTime = 86400000;
                } else {
                    expiryTime = 0;
                }
                loadPlaylist(expiryTime);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio269541/playlist_752558_417767_269541";
                builder = builder.addTracks(
                        this,
                        R.array.Audio269541_track_files,
                        R.array.Audio269541_track_titles,
                        R.array.Audio269541_track_descriptions,
                        R.array.Audio269541_track_types
                );

                builder.source = PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is still at work, expandability is recomputed.
            // After recreation the saved flags are kept instead.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269541_track_types, R.array.Audio269541_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio269541_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);

        // Rotation stored for the comparison in onPause.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Their contents are filled later in onPrepareDialog, which
     * runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_PROGRESS_WITH_CANCEL: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling tears down only when a task is running. Removing the dialog
                        // makes the next showDialog build a new one, which triggers a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_WITH_CANCEL);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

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
        // The refresh item is kept only when needRefreshAction is set. Its reference lets the
        // animation run, and an animation requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback when the activity is really finishing. A destroy during a configuration
        // change, with retainingInstance set, leaves playback running.
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    Audio269541.this,
                    audioService.getClass());
            startService(stopIntent);
        }

        // Cancels any info fetch so that its callback cannot show dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        ShuffleMode newShuffleMode = null;

        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshAdapter can return to it
            // when the new list arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                handled = true;
                String message = "";
                // Uses the service's now-playing text unless it is the no-track placeholder, and
                // appends the current item's web uri. Without a service track, it formats the
                // list's current item. An empty result falls back to the app name.
                if ((audioService != null) && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message =
                            getString(R.string.listening_to,
                                    AppStrings.getAppName(this, appStringId));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(share);
                break;
            }
            // These two set only newShuffleMode; handled stays false, so the superclass also sees
            // the item.
            case R.id.shuffle_mode_on: {
                newShuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                newShuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            // Repeat changes need a playlist. Without one, the item falls through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no-current-track message.
                handled = true;
                Toast
                        .makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG)
                        .show();
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService == null) {
                    return handled;
                }
                Intent stopIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio269541.this,
                                audioService.getClass());
                startService(stopIntent);
                break;
            }
            default:
                break;
        }

        // The superclass runs only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the screen leaves the foreground while the display rotation equals the
     * one at creation. A pause with a different rotation leaves playback running. The scroll
     * position is saved in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display =
                        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (initialRotation == currentRotation) {
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio269541.this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
        }

        saveScrollPosition();

        // Cleared on each pause, so only an onRetainCustomNonConfigurationInstance call after this
        // one can protect playback in onDestroy.
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides the heading, divider and text of any empty
     * one. For the progress dialog, starts the fetch that fits the item: stream metadata for live
     * streams, embedded tags from the asset file for assets, and a remote lookup otherwise. Each
     * path ends by showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            String message = getString(R.string.track_has_no_title);
                            textView.setText(message);
                        }
                    }

                    // The artist, album, year, stream and description sections follow one pattern:
                    // shown with text when non-empty, otherwise heading, divider and text are all
                    // set to GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied in a post, after the new text has
                                // been laid out, so the saved offset is not limited by the old
                                // content height.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == DIALOG_PROGRESS_WITH_CANCEL) {
            // Copied into a final local so the listeners below keep the item even after the field
            // is cleared.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A url that failed last time is not fetched again; the dialog shows the title
                    // only, through the empty StreamInfo.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onMetadataError(String url, int error) {
                                // Remember a url that gave no usable page so it is not fetched again.
                                switch (error) {
                                    // Only these two error codes record the url. Other errors
                                    // leave the previous value in place.
                                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                    case MetadataFetchTask.ERROR_UNUSABLE_PAGE: {
                                        lastBadHtml = url;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        };
                        // Stored before execute, so cancelling the progress dialog can reach the
                        // task.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackDetailsListener listener = new TrackDetailsListener() {
                        @Override
                        public final void onTrackDetails(TrackDetails details) {
                            removeDialog(DIALOG_PROGRESS_WITH_CANCEL);
                            gettingTrackInfoItem = null;
                            trackInfoTitle = item.title;
                            // Null details still open the dialog, with the artist, album and year
                            // sections hidden.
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
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    boolean assetTask = false;
                    if (item.isAsset()) {
                        assetTask = true;
                    }
                    if (assetTask) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        AssetFileDescriptor afd;
                        try {
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, and the uri alone otherwise. For example, folder "sounds"
                            // and uri "a.mp3" give "sounds/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String resourceName = item.uri;
                            if ((folder != null) && !"".equals(folder)) {
                                resourceName = folder + "/" + resourceName;
                            }
                            afd = getAssets().openFd(resourceName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS_WITH_CANCEL);
                                        gettingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS_WITH_CANCEL);
                            Toast.makeText(Audio269541.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // OFF's entry is the default when the stored mode matches no case.
        int toCheck = R.id.repeat_mode_off;

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // The check mark follows the stored repeat mode each time the menu is shown.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        toCheck = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        toCheck = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        toCheck = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(toCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int notificationType, String permissions[],
                                           int[] grantResults) {
        // The request code is the CONFIRM_ code, and pendingRingtoneType still holds the track
        // index. An empty grantResults array, returned when the request is interrupted, counts as
        // denied.
        switch (notificationType) {
            case CONFIRM_STORAGE_PERMISSION_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONFIRM_STORAGE_PERMISSION_SET_AS_NOTIFICATION: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONFIRM_STORAGE_PERMISSION_SET_AS_ALARM: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(notificationType, permissions, grantResults);
                break;
        }
        // Pending fields are cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped with an expandable playlist, status EXPANDED rebuilds from
        // resources again and SAVED reloads the file with the 24-hour limit. Other statuses leave
        // the list as it is.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expiryTime;
                expiryTime = 86400000;
                loadPlaylist(expiryTime);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs during a configuration change, before onDestroy, which is how onDestroy tells a
        // rotation from a real finish.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when set. onCreate then treats track info as being
        // restored.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);

        // The dialog's scroll offset is saved only while it is showing and its view exists. A
        // missing value is read back as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the player type at each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start/stop cycle. playTrack may already have bound, which
        // serviceBindRequested records.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries player type 1, the same value written into
            // audioService.playerType elsewhere.
            Intent intent =
                    new Intent(
                            "com.gardetra.koleksiringtonenokia.soundboard.action.START",
                            null,
                            this,
                            SoundboardService.class);
            intent.putExtra(
                    "com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE",
                    1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters it and
        // sets it to null, so each start/stop cycle registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving it already.
        if (playlistIsExpandable) {
            boolean override = Audio269541_PlaylistManager
                    .isSavingOrExpanding(this);
            if (!override) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind was only requested, since bindService registers the connection
        // at call time.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached view references are dropped while stopped.
        trackTitleView = null;
        seekBar = null;

        // Any refresh animation and deferred start end with the stop. A reload in onRestart can
        // start them again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int startColor, int endColor) {
        // A start color of -1 is ignored and the previous color kept.
        if (startColor != -1) {
            toolbarColor = startColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves, e.g. with the Home key. Playback stops unless the instance is
        // being retained.
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    Audio269541.this,
                    audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist with the current repeat and shuffle modes applied, and goes to the service and the
     * adapter. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced, against the old list: the service is
                // switched when it has no list or was playing the old one.
                boolean override = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        override = true;
                    }
                }

                // The modes are read before the swap, so the new list keeps the ones already in
                // use.
                RepeatMode previousRepeatMode = getRepeatMode();
                ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269541_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();
                    // A freshly loaded list is written back at once. The expanded branch does not
                    // save, because the manager was told to save after expanding.
                    savePlaylist();

                    // override can only be true when audioService was non-null at the check above,
                    // so these calls reach a service.
                    if (override) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            } else if ("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean override = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        override = true;
                    }
                }

                RepeatMode previousRepeatMode = getRepeatMode();
                ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio269541_PlaylistManager
                        .getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    if (override) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                }
                // Stopped whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.gardetra.koleksiringtonenokia.Audio269541.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Acts on service broadcasts only while the service is playing this screen's list; other
     * broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent
                            .getStringExtra("com.gardetra.koleksiringtonenokia.extra.STATE");
                    int type = intent
                            .getIntExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter;
                    adapter = recyclerView.getAdapter();
                    // A state change redraws every row so that play and pause markers follow the
                    // service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need the seek bar, which is null after onStop.
                    if (seekBar == null) {
                        return;
                    }
                    int position = intent
                            .getIntExtra(
                                    "com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }

                } else if ("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action)) {
                    String message = intent
                            .getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
                    // An error message from the service replaces the title line and is saved as
                    // statusText.
                    if (message != null) {
                        showTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and the player state, and reports whether any record changed. onPostExecute
     * then redraws the rows. It reads the activity's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269541 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When storage is unavailable, fileExists stays false below, so every record that
                // claims a file is marked as missing.
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When another list is playing, each track is matched against
                    // AudioItem.empty() instead of the service's current item.
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each track, so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrentTrack = track.matches(currentTrack);
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            // Only records that claim a file are checked. A missing file flips the
                            // flag and marks the pass as changed.
                            if (item.fileExists) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if ((activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File file = new File(activity.cacheService.getPath(uri));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setFileExists(uri, false);
                                    updated = true;
                                }
                            }

                            State state = item.state;
                            // With auto-download on, queued tracks that are downloadable and not
                            // live streams are passed to download.
                            if (queueEnabled && (state == State.QUEUED)) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri, false, false);
                                }
                            } else if ((state == State.PLAYING) || (state == State.STREAMING)) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, State.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. A stopped service leaves the
                        // record as it is.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, State.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.setStatus(uri, State.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, State.PAUSED);
                                updated = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only file existence is brought in line.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.fileExists) {
                                boolean fileExists = false;
                                if (cacheEnabled) {
                                    if ((activity.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                                        File file = new File(activity.cacheService.getPath(uri));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.cacheService.setFileExists(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // Boxed because the untyped AsyncTask returns Object, and onPostExecute unboxes it
            // again.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A result from a cancelled task is dropped without redrawing.
            if (isCancelled()) {
                return;
            }
            if (updated) {
                // Redraws only when a record changed and the list view is still there.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
