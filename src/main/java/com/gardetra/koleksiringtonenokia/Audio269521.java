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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport buttons and for the adapter's row taps and
 * context menus, so the adapter hands row positions back as itemId values that every handler below
 * uses directly as playlist indexes.
 */
public class Audio269521 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener
{
    // Member data
    private static AndromoActivity.ThemeChecker themeChecker;
    private static boolean firstLaunch = true;
    /**
     * -1 means the app-name string id has not been looked up yet; onCreate fills it once, and both
     * share paths pass it to AppStrings.getAppName for their fallback text.
     */
    private int appStringId = -1;
    static {
        // A single checker shared by all instances, used by isParentReachable to decide whether Up
        // navigation is offered.
        themeChecker = new AndromoActivity.ThemeChecker();
    }
    /**
     * These two carry one ringtone, notification or alarm request across the asynchronous dialogs,
     * the system settings screen and the permission result; -1 in both means nothing is pending,
     * and every path that finishes or abandons the request puts them back to -1 so a late callback
     * cannot act on a stale row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's own playlist: null until onCreate builds it or the playlist manager delivers
     * one, so nearly every handler checks it first. When the service already holds the same
     * playlist, this field is switched to the service's instance so both sides see one current
     * index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver reference is non-null exactly while it is registered: onStart creates and
     * registers it only when null, onStop unregisters it and sets it back to null, which keeps
     * registration from being doubled or undone twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast instance is reused by setRepeatMode, so tapping the repeat control quickly
     * replaces the message instead of queueing several toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Filled by audioConnection once the service is bound and cleared only in onDestroy; most
     * controls do nothing while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, before the connection callback, so onStart does not bind a
     * second time while the first bind is still connecting; onStop unbinds when either flag is set
     * and then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Filled by cacheConnection; while it is null the download and delete actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection for the binding made in onStart and playTrackAt; it reconciles the service's
     * playlist with this activity's when the service arrives.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is read from the binder's serviceRef; the null check that
            // follows still guards against an empty reference before the playlist work.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // If service has no playlist then initialize it with ours
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    // A service holding no tracks adopts this activity's playlist, with autoplay
                    // switched off so nothing starts until the user chooses a track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // If they're the same playlist then use the service's copy
                else if (playlist.isSameAs(currentPlaylist))
                {
                    // When both sides describe the same playlist, the activity drops its own copy
                    // and shares the service's object, so index and state changes made by the
                    // service show up in this list; the adapter is rebound to that object for the
                    // same reason.
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    refreshCacheStatus();
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                refreshCacheStatus();

                // Now the playlist should be what the service is using
                if (pendingAutoPlay)
                {
                    // A waiting autoplay request starts from the first track now that service and
                    // playlist are both present, and the flag is cleared so it fires only once.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * The menu flags start from the DEFAULT_ constants, all true, and nothing in this class
     * changes them afterwards; they gate the context-menu entries, the handling of those entries
     * and the share action.
     */
    private boolean showRingtoneMenu = DEFAULT_RINGTONE;
    private boolean showNotificationMenu = DEFAULT_NOTIFICATION;
    private boolean showAlarmMenu = DEFAULT_ALARM;
    private boolean showShareMenu = DEFAULT_SHARE;
    private boolean showShareAction = DEFAULT_SHARE_ACTION;
    /**
     * Looked up lazily from R.id.time_current by whichever updater needs it first, then kept.
     */
    private TextView timeCurrentView;
    /**
     * The visibility to apply on the next blink tick; blinkTitleUpdater flips it after each use.
     */
    private boolean titleBlinkOn = false;
    /**
     * The handler is created while the activity is constructed on the main thread, so runnables
     * posted to it from task callbacks run on the UI thread, where dialogs and views may be
     * touched.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private CacheLoader cacheTask;
    private CacheStateSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls after onStop and
     * before onDestroy when the activity is being recreated; onPause resets it, so in onDestroy
     * and onUserLeaveHint it tells a configuration change, where playback should continue, from a
     * real exit.
     */
    private boolean configChanging;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * -1 until onCreate records the display rotation; onPause compares the current rotation with
     * it to tell a rotation from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item. A titled item gets its non-empty artist, album and year
     * in parentheses and, for a web uri, the uri appended; an untitled item falls back to its raw
     * uri with nothing added. Example: title "Song", artist "Ann", album empty, year Y gives "Song
     * (Ann, Y)", then wrapped by the listening_to format. A null item, or one with neither title
     * nor uri, yields an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String title = "";
        String artist, album, year;
        boolean hasArtist, hasAlbum, hasYear;

        if (item != null)
        {
            // Starting from the item's own title; every later step appends to this one string.
            title = item.title;
            // Without a title the uri stands in, and the else branch that adds artist, album, year
            // and web uri is skipped, so a uri is never repeated twice in the text.
            if ((title == null) || (title.length() <= 0))
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
            else
            {
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasAlbum = ((album != null) && (album.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                // The parts keep the fixed order artist, album, year, joined by ", " and skipping
                // empty ones: artist "Ann" with album "Blue" gives " (Ann, Blue)", album "Blue"
                // alone gives " (Blue)", and with all three empty no parentheses are added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // A web link is appended after a space so the shared text carries a usable
                // address; a title that is still empty gets no leading space.
                if (item.hasWebUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        // The listening_to wrapper is applied only when something was built, so an empty result
        // passes through unchanged and callers can test for length 0 and substitute the app name.
        title = title.length() > 0 ? getString(R.string.listening_to, title) : title;
        return title;
    }

    /**
     * Each tick flips the current-time label between visible and invisible, giving a blinking
     * display; nothing happens until timeCurrentView has been looked up by another updater.
     */
    private BlinkTimer blinkTitleUpdater = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (titleBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms while the service reports playing, so the loop ends by itself once playback pauses
     * or stops and must be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            int position;

            // Without a connected service there is no position to show, and the loop is not
            // rescheduled.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                position = audioService.getPosition();
                // A position of -1 from the service is treated as having no position: the label
                // shows "0:00" instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
                else
                {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null)
                    {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setText("0:00");
                    }
                }
                // Posting on the seek bar ties the next tick to that view's UI thread; onStop sets
                // seekBar to null, after which a later tick takes the other branch.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                updateSeekBar();
            }
        }
    };
    /**
     * A request to start the first track once both playlist and service exist; onCreate resets it,
     * and refreshList or the service connection consumes it.
     */
    private boolean pendingAutoPlay;

    private static boolean updateSeekBar()
    {
        return false;
    }

    private static boolean updateNowPlayingText()
    {
        return false;
    }

    private static boolean refreshCacheStatus()
    {
        return false;
    }

    private static boolean updatePlaylistViews()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the cache service gives for that url; any missing piece gives false instead of an
     * exception. It touches the file system, and CacheStateSyncTask calls it from its background
     * method.
     */
    private boolean cachedFileExists(String url)
    {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Second step of setting a system sound, reached once write-settings access is present: the
     * request is parked in the pending fields, then acted on at once if storage permission is
     * granted, otherwise asked for, with an explanation first when the system says one is due. The
     * request code also selects the sound type: RINGTONE_PERMISSION_REQUEST maps to TYPE_RINGTONE,
     * NOTIFICATION_PERMISSION_REQUEST to TYPE_NOTIFICATION and ALARM_PERMISSION_REQUEST to
     * TYPE_ALARM.
     */
    private void saveWithPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // The sound file is written to external storage, which is why WRITE_EXTERNAL_STORAGE is
        // the permission checked here.
        int permissionState = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState == PackageManager.PERMISSION_GRANTED)
        {
            // A request code other than the three known ones falls through the switch without
            // doing anything.
            switch (pendingRequestCode)
            {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing asynchronous follows the granted path, so the request is finished and the
            // pending fields are cleared here.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
        else
        {
            // True when the user has already declined once; the dialog explains the need before
            // the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode at this point, and
                                        // passing it along lets onRequestPermissionsResult route
                                        // the answer back to the right sound type.
                                        ActivityCompat.requestPermissions(Audio269521.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request so a
                                        // later permission result cannot act on the stored row.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else
            {
                // The pending fields stay set here because onRequestPermissionsResult reads
                // pendingItemId and clears both only after acting.
                ActivityCompat.requestPermissions(Audio269521.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * On API 23 and later writing system settings needs a special grant that only the system
     * settings screen can give, so this parks the request, explains, and on OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with CAN_WRITE_SETTINGS_REQUEST;
     * onActivityResult resumes the chain with saveWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // The same listener serves both buttons and the cancel listener covers back or an outside
        // touch, so every way out of the dialog either continues or clears the pending request.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package data uri makes the settings screen open directly on
                                // this app's entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gardetra.koleksiringtonenokia"));
                                startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 the grant comes with installation, so the answer is true without asking; from
     * 23 on Settings.System.canWrite reports the special grant.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Decides whether the ringtone option makes sense: a phone type of PHONE_TYPE_NONE, as on a
     * device without a phone radio, hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so the ringtone option stays
        // available in that case.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269521_activity_title);
    }

    /**
     * Evaluates to "soundboard_event": the lowercased activity type plus the suffix.
     */
    private static String getEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file; maxAge is sent in
     * milliseconds as the age limit for that file. The outcome arrives later as PLAYLIST_LOADED,
     * which installs the playlist, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        final String ACTION = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.LOAD";
        final String EXTRA_FILENAME = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME";
        final String EXTRA_MAX_AGE = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent intent;

        // The explicit component intent goes only to this activity's own manager class; the action
        // tells it to load rather than expand or save.
        intent = new Intent(ACTION, null, this, Audio269521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio269521_playlist.json");
        intent.putExtra(EXTRA_MAX_AGE, maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four parallel track resource arrays through the manager
     * service and saves the result. A playlist carrying the id, source, current modes and owner
     * class, but no tracks, is handed over through the manager's static slot; the intent carries
     * only resource ids and the file name. PLAYLIST_EXPANDED or PLAYLIST_ERROR later replaces the
     * list and removes the spinner started here.
     */
    private void expandPlaylist()
    {
        final String ACTION = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.EXPAND";
        final String EXTRA_FILES = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID";
        final String EXTRA_TITLES = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID";
        final String EXTRA_DESCRIPTIONS = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String EXTRA_TRACK_TYPES = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final String EXTRA_FILENAME = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME";
        final String EXTRA_SAVE = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        Intent intent;

        // The application context is used for this service start, unlike the load and save
        // requests, which use the activity.
        intent = new Intent(ACTION, null, getApplicationContext(), Audio269521_PlaylistManager.class);
        {
            // The id string is the same one onCreate uses for the directly built playlist, and the
            // repeat and shuffle modes are taken from the current settings so the rebuilt list
            // keeps them.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio269521/playlist_752558_417767_269521";
            builder.source = Playlist.PlaylistSource.MANUAL;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            Audio269521_PlaylistManager.setCurrentPlaylist(builder.build());
        }
        // Resource ids rather than the arrays themselves travel in the intent; the service reads
        // files, titles, descriptions and types from resources by these ids.
        intent.putExtra(EXTRA_FILES, R.array.Audio269521_track_files);
        intent.putExtra(EXTRA_TITLES, R.array.Audio269521_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS, R.array.Audio269521_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES, R.array.Audio269521_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio269521_playlist.json");
        intent.putExtra(EXTRA_SAVE, true);
        startService(intent);

        // If the refresh menu item does not exist yet, this only records that a spinner is wanted
        // and onCreateOptionsMenu applies it later.
        showRefreshProgress();
    }

    /**
     * Writes the current playlist to the JSON file through the manager service; the intent carries
     * only the file name, so the playlist itself is put into the static slot before the service is
     * started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.action.SAVE", null, this, Audio269521_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269521_playlist.json");
        // A null playlist is passed through here as it stands.
        Audio269521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes index the current track and asks the service to play it by starting the service with
     * its play action and EXTRA_TRACK_INDEX. The adapter lookup only gates the request: an index
     * the adapter cannot resolve sets the playlist index but starts nothing, and nothing is sent
     * while the service has not connected.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The index is set before the service receives the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(index);
        }
        // recyclerView is used without a null check here; onCreate assigns it before any tap can
        // arrive.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null)
        {
            // The service is given this playlist first, so the index in the play intent refers to
            // the list the user is looking at.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;
                // The play intent doubles as the bind intent when the service is not bound yet,
                // and the request flag is set before binding so onStart does not bind again.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The item whose details are being fetched: set before DISPLAY_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the task, and cleared when results arrive, the fetch fails
     * or the user cancels. It is saved as a parcelable, so a fetch cut off by recreation starts
     * again when the dialog is restored.
     */
    AudioItem pendingItem;

    /**
     * Small OK/Cancel prompt used by both permission steps; the caller supplies what each choice
     * does.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        // Both buttons go to the same click listener, which tells them apart by the which
        // argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps a RingtoneManager type to its localized name for the toasts of setAsSystemSound;
     * callers only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String soundTypeName(int soundType)
    {
        String typeName;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            // Any other type is a programming error and stops the caller with
            // IllegalArgumentException instead of showing an empty name.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Puts the current playlist on screen: creates the adapter on the first call, with this
     * activity as its click and context-menu listener, and afterwards only swaps the playlist into
     * the existing adapter. It then restores the scroll position saved by saveListIndex and
     * handles any waiting autoplay request.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created once; later calls keep it so row views are rebound rather
            // than rebuilt.
            if (adapter == null)
            {
                AudioListAdapter audioListAdapter = new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio269521);
                recyclerView.setAdapter(audioListAdapter);
            }
            else
            {
                AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;
                if (audioListAdapter != null)
                {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // The index comes from this activity's private preferences, with 0 when none was
            // saved, so a new visit starts at the top.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay waits until both playlist and service exist; if either is missing the flag
            // stays set and onServiceConnected handles it later.
            if (pendingAutoPlay)
            {
                if ((playlist != null) && (audioService != null))
                {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Starts only when the service is stopped, or paused on another playlist; a
                    // paused session of this same playlist is left for the user to resume instead
                    // of restarting at track 0.
                    boolean shouldStartPlaying = (audioService.isStopped()
                            || (audioService.isPaused()
                                && !isThisPlaylist
                            ));
                    if (shouldStartPlaying)
                    {
                        playTrackAt(0);
                    }
                    // The flag is consumed whether or not playback started, so the decision is
                    // made once.
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * -1 means no swatch colour was found, and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Shows status or error text in the track title view, looking the view up on first use and
     * caching it.
     */
    private void setTrackTitle(String text)
    {
        // Stored before the view check, so the text is saved for recreation even while the layout
        // has no title view.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The base activity receives its parent class names from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives track details from AssetMetadataTask or RemoteTrackInfoTask, copies them into the
     * track info fields, with empty strings when details are null, and replaces the progress
     * dialog with the info dialog. It holds an explicit reference to the activity and always works
     * on it.
     */
    public final class TrackDetailsCallback implements TrackDetailsListener
    {
        final Audio269521 activity;
        final AudioItem item;

        TrackDetailsCallback(Audio269521 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails trackDetails)
        {
            // The progress dialog is removed and the fetch state cleared before the info dialog is
            // shown, so the two dialogs are never both up.
            activity.removeDialog(DISPLAY_GETTING_TRACK_INFO);
            activity.pendingItem = null;
            // Title and description always come from the playlist item; only artist, album and
            // year come from the fetched details.
            activity.trackInfoTitle = this.item.title;
            if (trackDetails != null)
            {
                activity.trackInfoArtist = trackDetails.artist;
                activity.trackInfoAlbum = trackDetails.album;
                activity.trackInfoYear = trackDetails.year;
            }
            else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.trackInfoTask = null;
            activity.showDialog(DISPLAY_TRACK_INFO);
        }
    }

    /**
     * Callback for the live-stream metadata fetch. Success goes through showTrackInfo;
     * ERROR_NO_STATUS_PAGE and ERROR_UNUSABLE_PAGE record the url in lastBadHtml, so hasNewBadHtml
     * returns false for that stream and the next request skips the fetch and shows the info
     * without metadata.
     */
    public final class MetadataCallback implements MetadataFetchTask.MetadataListener
    {
        final Audio269521 activity;
        final AudioItem item;

        MetadataCallback(Audio269521 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(StreamInfo streamInfo)
        {
            activity.showTrackInfo(this.item, streamInfo);
        }

        /**
         * Error codes other than the two listed are not acted on here.
         */
        @Override
        public final void onMetadataError(String url, int error)
        {
            switch (error)
            {
                // Only the url is recorded; the next request for that stream reads it through
                // hasNewBadHtml.
                case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
                    activity.lastBadHtml = url;
                    break;
            }
        }
    }

    /**
     * Fills the track info fields for a live stream and shows the info dialog. The work is posted
     * through handler so it runs on the main thread whichever thread delivers the callback; the
     * fetch state is cleared first so the progress dialog's cancel no longer reaches a finished
     * task.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // A null handler would mean nothing is shown; handler is final and created with the
            // activity, so the post always happens.
            handler.post(new Runnable()
            {
                public final void run()
                {
                    String sep = System.getProperty("line.separator");

                    removeDialog(DISPLAY_GETTING_TRACK_INFO);

                    // StreamInfo.empty() is compared by identity and means the stream gave no
                    // data, in which case the status block stays empty and its section is hidden.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                    {
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            // The now-playing song goes below the station title after a blank
                            // line, the two separators giving one empty line between them.
                            trackInfoTitle = item.title + sep + sep + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners,
                        // bitrate.
                        trackInfoShoutcast =
                                ((streamInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DISPLAY_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from the last url whose status page was unusable.
     * Example: with lastBadHtml "x", url "x" gives false and onPrepareDialog shows the info
     * without fetching, while url "y" gives true and a fetch starts. A null url gives false.
     */
    private boolean hasNewBadHtml(String url)
    {
        boolean hasNew = false;

        if ((url != null) && !url.equals(lastBadHtml))
        {
            hasNew = true;
        }

        return hasNew;
    }

    /**
     * Used when the asset file cannot be opened: shows the info dialog with only the title and
     * description from the playlist item, after clearing the fetch state and removing the progress
     * dialog.
     */
    public final class AssetFallbackRunnable implements Runnable
    {
        final Audio269521 activity;
        final AudioItem item;

        AssetFallbackRunnable(Audio269521 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public final void run()
        {
            activity.removeDialog(DISPLAY_GETTING_TRACK_INFO);
            activity.pendingItem = null;
            activity.trackInfoTask = null;
            activity.trackInfoTitle = this.item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DISPLAY_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item: removes that dialog and
     * shows a long toast saying the track info is unavailable.
     */
    public final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio269521 activity;

        TrackInfoErrorRunnable(Audio269521 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DISPLAY_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks each precondition in turn before starting SetRingtoneService: mounted external
     * storage, a playlist, a valid row index, an item at that index, not a live stream, and
     * telephony for ringtones. Each failing check ends in a long toast naming the problem; the
     * copy and the system change themselves happen in the service, which receives the item, the
     * playlist folder and the RingtoneManager type as extras.
     */
    private void setAsSystemSound(int itemId, int soundType)
    {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                // itemId comes from a context-menu entry and may no longer be a valid index if the
                // playlist was replaced in between, hence the range check.
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Check for live stream
                    if (item.type.isLiveStream())
                    {
                        // A live stream has no fixed file to install, so every sound type is
                        // refused with the type's name in the message.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }

                    // If not allowed to set ringtone on wifi or data-only device, stop now
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only ringtones need telephony; notification and alarm sounds are still
                        // allowed on a device without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    // Start service to set new ringtone
                    else
                    {
                        // The item travels as a parcelable extra and the folder lets the service
                        // find asset files kept in a subfolder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // No external storage
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a row's long-press menu. The row's playlist index is stored as each entry's item id
     * and the action as its group id, one of the MENU_ constants, which onContextItemSelected
     * splits apart again. An invalid index builds no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        AudioItem item;

        // The playlist may have been replaced since the row was drawn, so the index is validated
        // against the current list.
        if ((playlist != null) && playlist.isValidIndex(itemId))
        {
            item = playlist.getItem(itemId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setAsSystemSound.
            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(MENU_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(MENU_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(MENU_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(MENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row, independent of the menu flags.
            menu.add(MENU_TRACK_INFO, itemId, 0, R.string.track_info);
        }
    }

    /**
     * A row tap plays that row at once through playTrackAt.
     */
    @Override
    public final void onItemClick(final int itemId)
    {
        // Negative ids, such as a position for a row no longer bound, are ignored.
        if (itemId >= 0)
        {
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the transport controls and the repeat indicator. Play, pause and stop act only
     * through a connected service; previous and next either drive the service or, when it plays
     * another playlist, only move this list's highlighted track.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play resumes from the playlist's current index, or 0 without a playlist, after
            // handing this playlist to the service so the index refers to it.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, the service moves the track; otherwise
                // only the local current index moves and the rows are redrawn to show the new
                // highlight, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // AdvanceMode.MANUAL marks this as a user step, unlike an advance at the end
                    // of a track.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a short
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
     * Dispatches context-menu entries by group id, the action, while the item id carries the row's
     * playlist index. Entries with unknown groups, and items whose id is -1, go to the base class.
     * The set-as-sound entries check write-settings access first and park the request when it is
     * missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId;
        AudioItem item;
        final String ACTION_DELETE = "com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE";
        final String EXTRA_FROM_URI = "com.gardetra.koleksiringtonenokia.extra.FROM_URI";
        final String ACTION_DOWNLOAD = "com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD";
        final String EXTRA_AUTOPLAY = "com.gardetra.koleksiringtonenokia.extra.AUTOPLAY";

        boolean handled = false;

        itemId = menuItem.getItemId();
        // An item id of -1 carries no row index, so such items are passed to the base class.
        if (itemId != -1)
        {
            handled = true;
            // handled is set to true before the switch, so every known group reports the event as
            // consumed even when its checks end up doing nothing.
            switch (menuItem.getGroupId())
            {
                case MENU_RINGTONE:
                    if (showRingtoneMenu)
                    {
                        // With write-settings access already present the chain goes straight to
                        // the storage-permission step; otherwise the system settings screen is
                        // opened and onActivityResult continues the chain.
                        if (canWriteSettings())
                        {
                            saveWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;

                case MENU_NOTIFICATION:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;

                case MENU_ALARM:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    break;

                case MENU_SHARE:
                    if (showShareMenu)
                    {
                        // The share text comes from describeTrack and falls back to the
                        // listening_to text with the app name when the item yields nothing;
                        // ACTION_SEND is started directly with plain text.
                        Intent intent = null;
                        String title;

                        if (playlist != null)
                        {
                            item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                title = describeTrack(item);
                                // An empty description happens for an item with neither title nor
                                // uri.
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            // Only the item is recorded and the progress dialog shown;
                            // onPrepareDialog for DISPLAY_GETTING_TRACK_INFO reads pendingItem and
                            // starts the fetch, so pendingItem must be set before showDialog.
                            pendingItem = item;
                            showDialog(DISPLAY_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            // Live streams and items that are not downloadable are skipped without
                            // a message.
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    // The last argument here is true and in the download-only case
                                    // false, matching EXTRA_AUTOPLAY in the fallback intents.
                                    cacheService.download(item.uri, false, true);
                                }
                                else
                                {
                                    // Without a bound cache service the same request goes out as
                                    // an intent that starts AudioCacheService.
                                    Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD_ONLY:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD_CANCEL:
                    if (playlist != null)
                    {
                        // Cancelling has no intent fallback and needs the bound cache service.
                        if (cacheService != null)
                        {
                            item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;

                // Play and resume both go through playTrackAt, which asks the service to play the
                // row from the playlist.
                case MENU_PLAY:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_RESUME:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_PAUSE:
                    if (audioService != null)
                    {
                        // Pause and stop act only when the service holds this playlist and the row
                        // is its current track, so the entry on any other row does nothing.
                        if ((playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_STOP:
                    if (audioService != null)
                    {
                        if ((playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_TURBO_MODE:
                    if ((audioService != null) && (playlist != null))
                    {
                        // refresh records whether anything changed, so the rows are redrawn only
                        // when a cache entry or the playback was touched.
                        boolean refresh;

                        // Reset the player if it is using this item
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // When the row is what the service is playing, playback is reset
                            // before its cache size is set to 0.
                            audioService.resetPlayback();
                            if (cacheService != null)
                            {
                                cacheService.setSize(playlist.getUrl(itemId), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            // For any other row only the size entry is set to 0, which needs the
                            // bound cache service.
                            cacheService.setSize(playlist.getUrl(itemId), 0);
                            refresh = true;
                        }
                        else
                        {
                            refresh = false;
                        }
                        // recyclerView is read without a null check here; onCreate assigns it
                        // before any menu can open.
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD_DELETE:
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            // Deletion goes to the bound service directly, otherwise as a DELETE
                            // intent carrying the uri.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // An unknown group falls back to the base class, which decides handled.
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            // Items without a row index are left entirely to the base class.
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Gives SEQUENTIAL as the shuffle mode, which expandPlaylist, onCreate and
     * PlaylistManagerReceiver apply to every playlist they build or adopt.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored repeat mode, which setRepeatMode writes, so the choice survives restarts
     * and applies before any playlist or service exists.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;

        // A named preferences file rather than getPreferences, so any activity using the name in
        // REPEAT_PREFERENCES shares the same setting.
        preferences = getSharedPreferences(REPEAT_PREFERENCES, 0);
        if (preferences != null)
        {
            // OFF's name is the default; a stored string that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks to the playlist, the service and then OFF are used only when no
        // preferences object is returned.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Records where the list is scrolled so refreshList can restore it after a new playlist
     * arrives or the screen comes back.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, so the restored list starts on a whole row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    // commit writes synchronously, so the value is stored before the pause or
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, regardless of whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies a repeat mode everywhere it lives, the service, the local playlist and the stored
     * preference, so getRepeatMode returns it next time; message is shown as a toast when
     * non-empty, and the options-menu choices pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Either holder may be missing; the stored preference below still records the mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences;
        // Same preferences file and key that getRepeatMode reads.
        preferences = getSharedPreferences(REPEAT_PREFERENCES, 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast.
        if ((message != null) && (message.length() > 0))
        {
            if ((message != null) && (message.length() > 0))
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Makes the service use the newly loaded playlist, keeping the current track in step
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist there is nothing to sync and the service is left
        // untouched.
        if ((audioService != null) && (newPlaylist != null))
        {
            // A service with no playlist is simply given the new one; the index matching below
            // needs an old list to match against.
            Playlist theirs = audioService.getPlaylist();
            if (theirs != null)
            {
                Playlist.prepare();
                // When the service holds this activity's current playlist, no index matching is
                // done; only the playback position is carried over.
                if (!theirs.equals(playlist))
                {
                    // A different playlist of another list stays in the service unchanged, and the
                    // method returns before handing anything over.
                    if (!theirs.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is reused unchanged in the new list when it still
                    // points at the item the service is playing.
                    int index = theirs.getCurrentIndex();
                    // When that index is -1 or points at another item, the playing item is
                    // searched for in the new list, first by indexOf and then by uri. Example: the
                    // service's index is -1 but its current item's uri sits at position 4 of the
                    // new list, so indexOf misses and indexOfUrl gives 4.
                    if ((index == -1)
                            || !AudioItem.areSame(theirs.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // indexOf may fail where the uri still matches, hence the second
                            // search by uri.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is still -1, or out of range for the new list, leaves the new
                    // playlist's current index as it was built.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback position is copied so the new playlist object reflects where the
                // service currently is.
                newPlaylist.position = audioService.getPosition();
            }
            // The service always ends up holding the new playlist, in both the matched and the
            // no-previous-playlist cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Layout hook called by the base activity; the list screen uses audio_main.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved dialog and status state, then obtains a playlist: when the
     * track arrays are not expandable it is built here at once, otherwise the playlist manager is
     * asked to load the saved file, unless it is already busy. Binding and receivers come later,
     * in onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269521_activity_title);

        // 1. Initialize the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // 2. Use this setting to improve performance if changes in content do not
        //    change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // 3. Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name id is looked up once per instance and reused by both share paths.
        if (appStringId == -1)
        {
            appStringId = AppStrings.getAppNameId(this);
        }

        // Set when a track-info fetch cut off by recreation is being restored; with
        // showingTrackInfo it forces the playlist load to accept no stale file.
        boolean playingTrackHasTitle = false;

        // Saved state exists only when the activity is recreated, as after rotation; a fresh
        // launch keeps the defaults.
        if (savedInstanceState != null)
        {
            // Remember what we were doing
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            // A restored pendingItem makes onPrepareDialog start the fetch again when the progress
            // dialog is re-shown.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                playingTrackHasTitle = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // The restored status text goes back into the title view straight away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // The refresh-related flags are restored so onCreateOptionsMenu rebuilds the same menu
            // and spinner state.
            progressPending = savedInstanceState.getBoolean(SAVE_SET_PROGRESS_AS_ACTION);
            shouldHaveRefreshAction = savedInstanceState.getBoolean(SAVE_REFRESH_ACTION);
            shouldHavePlaylist = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Autoplay is never carried across recreation.
        pendingAutoPlay = false;

        // PlaylistManager is loading or expanding the playlist
        if (Audio269521_PlaylistManager.isLoadingOrExpanding(this))
        {
            // On a fresh launch the flags come from the resource arrays, because no saved state
            // supplies them; the result will arrive by broadcast.
            if (savedInstanceState == null)
            {
                shouldHaveRefreshAction = shouldHavePlaylist = Playlist.isExpandable(this, R.array.Audio269521_track_types, R.array.Audio269521_track_files);
            }
            // The spinner is shown only while expanding, not while merely loading.
            if (Audio269521_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // PlaylistManager not in progress
        else
        {
            // Expandable arrays mean the list is managed by the playlist manager and the refresh
            // action is offered; otherwise the tracks are built here and never saved.
            shouldHavePlaylist = Playlist.isExpandable(this, R.array.Audio269521_track_types, R.array.Audio269521_track_files);

            // Load playlist now
            if (!shouldHavePlaylist)
            {
                {
                    // Direct build from the four parallel arrays, with the same id string
                    // expandPlaylist uses.
                    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.id = "Audio269521/playlist_752558_417767_269521";
                    // addTracks returns the builder, so the result is reassigned before the
                    // remaining fields are set.
                    builder = builder.addTracks(this, R.array.Audio269521_track_files, R.array.Audio269521_track_titles, R.array.Audio269521_track_descriptions, R.array.Audio269521_track_types);
                    builder.source = Playlist.PlaylistSource.MANUAL;
                    builder.shuffleMode = getShuffleMode();
                    builder.repeatMode = getRepeatMode();
                    builder.ownerClassName = getClass().getName();
                    playlist = builder.build();
                    refreshList();
                }
            }
            else
            {
                // An expandable list always offers refresh, even when recreated without saved
                // flags.
                shouldHaveRefreshAction = true;
                // The file may be up to 86400000 ms, that is 24 hours, old normally, and 0 when
                // the activity is recreated while track info is showing or being fetched.
                long maxAge = (!(showingTrackInfo || playingTrackHasTitle)) ? 86400000L : 0;
                // Ask PlaylistManager to load the playlist now
                loadPlaylistFile(maxAge);
            }
        }

        // Take over media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the layout's contentAdLayout container.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is the baseline onPause compares with to tell rotation from
        // leaving.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Content of the track info dialog, inflated once in onCreateDialog and refilled by
     * onPrepareDialog each time the dialog shows; null until the dialog is first created.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog, filled by the callbacks before showDialog and saved
     * and restored with the instance; a null or empty value hides its heading, separator line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running detail or metadata fetch, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by MetadataCallback and read by hasNewBadHtml; volatile makes a write from any
     * thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible: OK and cancel clear it, onPrepareDialog
     * fills the views only when it is set, and it is saved so the dialog comes back after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Runs before each showDialog, including the automatic re-show of managed dialogs after
     * recreation. For DISPLAY_TRACK_INFO it copies the track info fields into the views; for
     * DISPLAY_GETTING_TRACK_INFO it is where the fetch is started, so a restored pendingItem
     * restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        View hv;
        View lv;
        TextView tv;

        super.onPrepareDialog(id, dialog);
        // The base class prepares first; only the two ids of this class are handled here.
        if (id == DISPLAY_TRACK_INFO)
        {
            // Views are filled only while the dialog is meant to be showing and after
            // onCreateDialog has inflated the view.
            if (showingTrackInfo && (trackInfoView != null))
            {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty title still shows a placeholder, unlike the other sections, which
                    // disappear.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                hv = trackInfoView.findViewById(R.id.artist_heading);
                lv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The same pattern repeats for artist, album, year, stream status and description:
                // non-empty text shows heading, line and text, and empty text hides all three with
                // GONE so no space is left behind.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                hv = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only for the description, the part
                        // long enough to need scrolling.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the new text has been laid out; scrolling
                            // before layout would have no content height to move within.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (hv != null)
                    {
                        hv.setVisibility(View.GONE);
                    }
                    if (lv != null)
                    {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DISPLAY_GETTING_TRACK_INFO)
        {
            // A null pendingItem, as when the progress dialog is restored with no fetch to resume,
            // leads to the error toast.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get metadata from their status page, other items get file details.
                if (item.type.isLiveStream())
                {
                    // A stream whose url last gave an unusable page is not fetched again; its info
                    // is shown straight away without metadata.
                    if (hasNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        // StreamInfo.empty() makes showTrackInfo leave the stream status section
                        // empty.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    // Set again so the saved state still names the item while the task runs.
                    pendingItem = item;
                    TrackDetailsCallback callback = new TrackDetailsCallback(this, item);
                    // Assets are read from the app package through a file descriptor, while other
                    // uris are fetched remotely.
                    if (item.isAsset())
                    {
                        AssetMetadataTask detailsTask = new AssetMetadataTask(callback);
                        trackInfoTask = detailsTask;
                        try
                        {
                            // The asset path is the playlist folder, a slash and the uri when a
                            // folder is set: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, such as a missing file, which leads to the fallback.
                            detailsTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        }
                        catch (IOException e)
                        {
                            // After a failure the fetch state is cleared and the basic info is
                            // shown instead of an error.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                // Posted rather than run inline, so the progress dialog is removed
                                // after this prepare call has returned.
                                handler.post(new AssetFallbackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // The remote task receives the item's uri and reports through the same
                        // callback as the asset task.
                        RemoteTrackInfoTask jsoupTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = jsoupTask;
                        jsoupTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // The error toast is posted for the same reason as the fallback: the dialog is
                // removed after prepare has finished.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog discards the instance; later
     * showDialog calls reuse it and only onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id)
        {
            case DISPLAY_TRACK_INFO:
                // Inflated with no parent because the dialog supplies the container; the view is
                // kept so onPrepareDialog and onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // re-shown after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DISPLAY_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back while the progress dialog is up cancels the running fetch with interruption
                // and drops the pending item, so no result opens the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and reset here.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DISPLAY_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu: the share entry becomes an always-visible action when enabled, and
     * the refresh entry exists only for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With the share action off, the entry is removed from the menu entirely rather than
        // hidden.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so showRefreshProgress can place the spinner on it.
        if (shouldHaveRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that the item exists.
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu to add its own entries.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu; the repeat entries act only when a playlist exists, and any item
     * not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled;

        handled = false;
        switch (id)
        {
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Choices from the menu set the mode silently, with a null message;
            // onPrepareOptionsMenu marks the active one.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.share:
                String title;

                // Prefers the service's now-playing text, without the no_track placeholder, plus
                // the current item's web uri; otherwise describes the playlist's current item;
                // otherwise falls back to the app name.
                title = "";
                // hasNowPlaying guards the service branch; the service may also hold another
                // screen's playlist, whose track would then be shared.
                if ((audioService != null) && audioService.hasNowPlaying())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebUri())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means no current track, which leaves the text empty and leads to the
                    // fallback.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        title = describeTrack(playlist.getCurrentItem());
                    }
                }
                // The fallback guarantees the shared text is never empty.
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        // Anything not handled here, including the shuffle entries, goes to the base class.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Connection to the audio cache service, which the download, cancel, delete and turbo actions
     * use directly once bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance is read from the binder's serviceRef, as for the audio service.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The cache service is told which cache file, "Audio269521_cache.dat", this list uses.
            cacheService.requestCache("Audio269521_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping the cache task reference as well as the flag leaves nothing working against
            // a service that is gone.
            cacheBound = false;
            cacheTask = null;
            refreshCacheStatus();
        }
    };

    /**
     * Returning from the write-settings screen: the result code is not used, the grant is checked
     * again directly, and the request continues to the storage-permission step or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; every result still reaches the base
        // class.
        if (requestCode == CAN_WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both pending fields must still be set, since a dialog cancel may have cleared
                // them meanwhile.
                if ((pendingRequestCode != -1) && (pendingItemId != -1))
                {
                    saveWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                // Without the grant the request is abandoned.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes storage-permission answers back to setAsSystemSound by request code; an empty
     * grantResults array, as when the prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST:
                // pendingItemId still names the row parked in saveWithPermission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared on every path, after setAsSystemSound has read it.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Binds the soundboard service and registers the three receivers; onStop undoes all of it, so
     * broadcasts are handled only while the activity is visible.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start so a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already issued by playTrackAt is not repeated.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_SOUNDBOARD_START, null, this, SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the audio service's state, now-playing text, position, track and error
        // broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's load, no-load, save, expand and error broadcasts.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops playback when the user leaves, but not on rotation. Example: created at rotation 0 and
     * turned to rotation 90, onPause sees 90 against 0 and keeps playing; the new instance records
     * 90 as its own baseline.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Display display;
        int displayRotation;

        // Nothing is sent when no service is connected or nothing is playing.
        if (audioService != null)
        {
            if (audioService.isPlaying())
            {
                // Only stop if the display is not rotating
                display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    displayRotation = display.getRotation();
                    // The local displayRotation hides the field, hence the explicit this. on the
                    // stored value.
                    if (this.displayRotation == displayRotation)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Saved on every pause so the scroll position survives leaving and recreation.
        saveListIndex();
        // Clears any leftover flag from an earlier configuration change; the next retain call sets
        // it again.
        configChanging = false;
    }

    /**
     * Saves the playlist and releases everything bound or registered in onStart, so nothing refers
     * back to this activity while it is stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Only manager-held playlists are saved, and not while the manager is saving or expanding,
        // since that work writes the file itself.
        if (shouldHavePlaylist && !Audio269521_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache sync task is cancelled so it stops working on this activity's playlist in the
        // background.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also done when the bind was only requested and never connected.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again; progressUpdater stops
        // rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is cleared on stop.
        hideRefreshProgress();
    }

    /**
     * Stops playback on a real exit, not on a configuration change, and cancels any running detail
     * fetch.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();

        if (audioService != null)
        {
            // configChanging is set by onRetainCustomNonConfigurationInstance before this runs
            // when the activity is being recreated.
            if (!configChanging && audioService.isPlaying())
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // The fetch is cancelled so its result cannot try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Saves the dialog, fetch and refresh state that onCreate restores; the keys must match the
     * ones read there.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState)
    {
        View scrollView;

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // A running fetch is saved so it restarts after recreation.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise the last known value is saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVE_SET_PROGRESS_AS_ACTION, progressPending);
        savedInstanceState.putBoolean(SAVE_REFRESH_ACTION, shouldHaveRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, shouldHavePlaylist);
        savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the repeat submenu entry matching the stored mode each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode repeatMode;
        MenuItem repeatItem;
        SubMenu sub;
        MenuItem repeatOption;
        // OFF, and any mode not named in the switch, leaves the off entry checked.
        int repeatOptionId = R.id.repeat_mode_off;

        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            sub = repeatItem.getSubMenu();
            if (sub != null)
            {
                repeatMode = getRepeatMode();
                // getRepeatMode reads the preference, so this follows changes made from the
                // transport control too.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatOption = sub.findItem(repeatOptionId);
                if (repeatOption != null)
                {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from the stopped state, a manager-held playlist is refreshed according to the
     * manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists have a manager status; a directly built list needs no reload.
        if (shouldHavePlaylist)
        {
            AdManager.refresh();

            // EXPANDED rebuilds from resources again, SAVED reloads the file with a 24-hour age
            // limit, and any other status does nothing.
            PlaylistStatus status = Audio269521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Called when the user leaves with Home or switches apps; playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null)
        {
            if (!configChanging && audioService.isPlaying())
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * The framework calls this only when the activity is being recreated, so it marks a
     * configuration change for onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles audio-service broadcasts, acting only while the service holds this playlist so
     * another screen's playback does not redraw this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String state;
            int type;
            int seekPosition;
            String error;
            RecyclerView.Adapter adapter;

            // Ignore the broadcast if it's from another playlist
            if (isPlayingThisPlaylist())
            {
                // A state change redraws every row, since the playing row's look depends on the
                // service state.
                if (BROADCAST_STATE_CHANGED.equals(action))
                {
                    state = intent.getStringExtra(EXTRA_STATE);
                    type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (BROADCAST_POSITION_CHANGED.equals(action))
                {
                    // Position broadcasts update the bar and label directly, without waiting for
                    // progressUpdater.
                    if (seekBar != null)
                    {
                        seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else
                    {
                        updateSeekBar();
                    }
                }
                else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    updateNowPlayingText();
                }
                else if (BROADCAST_TRACK_CHANGED.equals(action))
                {
                }
                else if (BROADCAST_ERROR.equals(action))
                {
                    // Error messages replace the track title and are saved with it as statusText.
                    error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action))
            {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list becomes this activity's
     * playlist, keeps the current repeat and shuffle modes, is synced into the service and shown;
     * a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Decided before the playlist is replaced, comparing the service's playlist with the
            // old one of this activity.
            boolean switchPlaylists = false;

            String action = intent.getAction();

            // Handle broadcast from PlaylistManager
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Switch the service over if it has no playlist or the same one
                switchPlaylists = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap so the user's settings carry over onto the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set this activity's playlist to the loaded one
                Playlist playlist = Audio269521_PlaylistManager.getCurrentPlaylist();
                // The local variable hides the field, hence Audio269521.this for the field; the
                // new playlist comes from the manager's static slot.
                if (playlist != null)
                {
                    Audio269521.this.playlist = playlist;
                    Audio269521.this.playlist.repeatMode = repeatMode;
                    Audio269521.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before the list refresh so the restored current index is what
                    // the rows show.
                    syncServicePlaylist(Audio269521.this.playlist);

                    refreshList();
                    // The loaded playlist, with its applied modes, is written straight back to the
                    // file.
                    savePlaylist();
                    // A service with no playlist, or with the same one, is switched to the new
                    // object so both sides share it.
                    if (switchPlaylists)
                    {
                        audioService.setPlaylist(Audio269521.this.playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistViews();
                    updateSeekBar();
                    refreshCacheStatus();
                }
            }

            // Handle failed load broadcast
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // A missing, unreadable or too old file leads to a rebuild from the resource
                // arrays.
                expandPlaylist();
            }

            // Handle successful expanded broadcast
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Switch the service over if it has no playlist or the same one
                switchPlaylists = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Same steps as after a load, except that the file is not saved again, since
                // expansion was started with its save flag set, and the spinner is hidden.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set this activity's playlist to the expanded one
                Playlist playlist = Audio269521_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio269521.this.playlist = playlist;
                    Audio269521.this.playlist.repeatMode = repeatMode;
                    Audio269521.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio269521.this.playlist);

                    // refreshList restores the scroll position saved when refresh was chosen.
                    refreshList();
                    if (switchPlaylists)
                    {
                        audioService.setPlaylist(Audio269521.this.playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheStatus();
                }

                // The spinner goes even when the manager delivered no playlist.
                hideRefreshProgress();
            }

            // Handle successful save broadcast
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            }

            // Handle playlist error broadcast
            else if (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String value;

                // Get status
                value = intent.getStringExtra(EXTRA_STATUS);
                // The status string names a PlaylistStatus constant; one that is not a constant
                // makes valueOf throw IllegalArgumentException.
                if (value != null)
                {
                    // Only ERROR_EXPANDING hides the spinner; other error statuses leave the UI as
                    // it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheStatus();
        }
    }

    /**
     * Up navigation is offered only under the material theme, as reported by themeChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * True when the track arrays are expandable and the list is kept by the playlist manager
     * instead of being built in onCreate; it drives the refresh action, saving in onStop and
     * reloading in onRestart.
     */
    private boolean shouldHavePlaylist;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry.
     */
    private boolean shouldHaveRefreshAction;
    /**
     * A spinner was requested before the refresh menu item existed; onCreateOptionsMenu applies it
     * and both show and hide clear it.
     */
    private boolean progressPending;
    /**
     * The refresh entry of the current menu, or null when the menu has none or is not built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Shows a spinner in place of the refresh icon, or records the request when the menu item does
     * not exist yet.
     */
    private void showRefreshProgress()
    {
        // With the item present the request is met at once, so the pending flag is cleared.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon by removing the action view, and clears any pending request so a
     * later menu build does not bring the spinner back.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    // Synchronizes the cache state of the playlist items with the player
    final class CacheStateSyncTask extends AsyncTask
    {
        Audio269521 activity;

        /**
         * Walks the playlist off the main thread, comparing each item's cache entry with the files
         * on disk and with the service's playback state, and returns whether any entry was changed
         * so onPostExecute redraws only then.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            // With no playlist or no bound cache service there is nothing to compare and the
            // result is false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // The storage and auto-download settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Playback states are reconciled only when the service holds this playlist;
                    // otherwise AudioItem.empty() stands as the current item, so no row counts as
                    // current.
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so onStop's cancel ends it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // matches compares this row with the item the service is playing.
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry claiming a file is corrected when storage is
                                // unavailable or the file is gone, so the row stops showing a
                                // cached state.
                                if (cacheItem.fileExists && !(cacheEnabled && activity.cachedFileExists(url)))
                                {
                                    activity.cacheService.setFileExists(url, false);
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With auto-download on, a queued downloadable item that is not a
                                // live stream is started here.
                                if (autoDownload && (state == CacheItem.State.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING))
                                        && (!isThisPlaylist || !isCurrent))
                                {
                                    // A row marked as playing or streaming that is no longer the
                                    // service's current track, or belongs to another playlist, is
                                    // put back to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service's
                            // actual state, so the list matches the player.
                            if (isThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.State.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.State.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file-existence correction is made.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // The same file check as above: an entry claiming a file is corrected
                            // when storage is unavailable or the file is gone.
                            if (activity.cacheService.containsItem(url)
                                    && activity.cacheService.getItem(url).fileExists
                                    && !(cacheEnabled && activity.cachedFileExists(url)))
                            {
                                activity.cacheService.setFileExists(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list on the main thread when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A null recyclerView leaves nothing to redraw.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Extra naming the track index the service should play; also read by code that receives the
     * play intent.
     */
    protected static final String EXTRA_TRACK_INDEX = "com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DISPLAY_TRACK_INFO = 2;
    private static final int DISPLAY_GETTING_TRACK_INFO = 3;
    /**
     * Permission request codes, also used as the pending-request selector; they must stay distinct
     * from one another and from CAN_WRITE_SETTINGS_REQUEST, because onRequestPermissionsResult and
     * saveWithPermission switch on them.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code of the write-settings screen, checked in onActivityResult.
     */
    private static final int CAN_WRITE_SETTINGS_REQUEST = 50;
    private static final boolean DEFAULT_RINGTONE = true;
    private static final boolean DEFAULT_NOTIFICATION = true;
    private static final boolean DEFAULT_ALARM = true;
    private static final boolean DEFAULT_SHARE = true;
    private static final boolean DEFAULT_SHARE_ACTION = true;
    /**
     * Context-menu group ids: the group carries the action and the item id carries the row index,
     * so these must not collide with one another.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_DOWNLOAD_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_TURBO_MODE = 18;
    private static final int MENU_DOWNLOAD_DELETE = 19;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key must be written and read
     * with the same value type.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_SET_PROGRESS_AS_ACTION = "StartProgressWhenActionReady";
    private static final String SAVE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    /**
     * Key in this activity's private preferences holding the saved scroll position.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    /**
     * Name of the preferences file holding the repeat mode, read by getRepeatMode and written by
     * setRepeatMode.
     */
    private static final String REPEAT_PREFERENCES = "com.gardetra.koleksiringtonenokia.SoundBoardActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Actions the audio service broadcasts; they must match the strings the service sends for
     * AudioServiceReceiver to see them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.gardetra.koleksiringtonenokia.broadcast.ERROR";
    /**
     * Actions from SetRingtoneService after it tries to install a sound.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR";
    /**
     * Actions from this activity's playlist manager, handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.gardetra.koleksiringtonenokia.Audio269521.PlaylistManager.broadcast.ERROR";
    /**
     * Extras read from the service broadcasts; EXTRA_PLAYER_TYPE is also sent in play and bind
     * intents.
     */
    private static final String EXTRA_STATE = "com.gardetra.koleksiringtonenokia.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYER_TYPE = "com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE";
    private static final String EXTRA_STATUS = "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS";
    /**
     * Action of the bind intent for SoundboardService sent in onStart.
     */
    private static final String ACTION_SOUNDBOARD_START = "com.gardetra.koleksiringtonenokia.soundboard.action.START";
    /**
     * Bundle key under which shouldHavePlaylist is saved and restored.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
}
