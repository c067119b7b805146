/*
 * A soundboard screen that lists the tracks of one playlist, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its track info. onCreate either builds the playlist straight from resource arrays or asks
 * the playlist manager service to load or expand it. The manager's broadcasts, handled by
 * PlaylistManagerReceiver, then swap the playlist in, sync it to the audio service and redraw the
 * list. onStart binds the service and registers three receivers, and onStop undoes all of it.
 * Setting a sound runs through the write-settings check, then the storage permission, and ends in
 * SetRingtoneService; pendingType and pendingIndex carry the request across the dialogs and
 * callbacks.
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so the adapter reports list indices straight back here.
 */
public class Audio269516 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is in use.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * getSoundboardEvent lower-cases this to build "soundboard_event".
     */
    private static final String SOUNDBOARD_TYPE = "Soundboard";
    /**
     * Set when serviceConnection connects and cleared in onDestroy; the code checks it for null
     * before use, since it is null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheServiceConnection. When it is null, the download and delete menu actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a running reconciliation never outlives the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog (id 2) shows. They are filled by
     * applyTrackInfo or by the track-details listener, read in onPrepareDialog, and saved and
     * restored with the instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
     * fetch ends or is cancelled. It is saved as "GettingTrackInfo", and onCreate counts a
     * restored value as pending track info.
     */
    AudioItem selectedItem;
    /**
     * The running metadata task. Cancelling the progress dialog and onDestroy both cancel it and
     * set it to null.
     */
    TrackInfoTask metadataTask;
    /**
     * The URL of the last live stream whose status page was missing or unusable. It is written
     * from the metadata error callback, hence volatile, and is read by isNewHtml so the same URL
     * is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag. onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists, so onCreateOptionsMenu can
     * show the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept so it can be saved and shown again after
     * recreation.
     */
    private String statusText;
    /**
     * A resource id for the app name, resolved in onCreate; it feeds the "listening to" fallback
     * text used by share.
     */
    int appStringId = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (list index) describe a
     * set-as-sound request that is waiting on a permission step. pendingType doubles as the
     * permission request code. Both go back to -1 once the request completes or is dropped.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by setRepeatMode, so repeated taps replace the text of a single
     * toast instead of stacking new ones.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;
    private boolean blinkVisible = false;
    /**
     * Created without a looper argument, so it posts to the thread that constructs the activity;
     * the dialog updates after the metadata callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate. onPause compares against it to tell a rotation
     * from a real pause.
     */
    private int lastRotation = -1;

    /**
     * Receives the audio service once bindService from onStart or playTrack succeeds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder, and the service object is reached through its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity adopts it only
                // when it is the same list, so playback state such as the current index stays
                // shared. A playlist belonging to another screen is left alone. An empty or
                // missing service playlist is replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Replacing the local playlist with the service's instance, and pointing
                        // the adapter at it too, keeps both sides reading the same current index
                        // and position.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A resume requested before the service connected is carried out here, once a
                // service exists to play through.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Only connecting this connection fills audioCacheService. On connect it asks the service for
     * the cache file named after this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio269516_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache loader is dropped together with the binding so a stale loader is not
            // reused after a reconnect.
            cacheLoader = null;
        }
    };
    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it is playing, moving the seek bar and the time text.
     * It reposts itself only while isPlaying() is true, so it stops on its own when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". When the item shows its URL, a space and the URL follow. An empty
     * title falls back to the URL alone, and a null item to an empty label. A non-empty label is
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    label = details + ")";
                }

                if (item.hasWebUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        // An empty label is returned unwrapped, so callers can test its length and substitute the
        // "listening to" text built from the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * The storage permission step of set-as-sound. When the permission is already granted it calls
     * setAsSound at once. Otherwise the request is recorded, and the system result comes back in
     * onRequestPermissionsResult with the type as request code, where pendingIndex supplies the
     * list index.
     */
    private void requestWritePermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined once before, an explanation dialog runs first; only its
            // positive button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks the system for the permission. The negative
                        // button and any other choice drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType, not the local type, is the request code here,
                                // because the dialog answer arrives after this method has
                                // returned; the two hold the same value unless another request
                                // changes the field in between.
                                ActivityCompat.requestPermissions(Audio269516.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu types 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE (1),
            // TYPE_NOTIFICATION (2) and TYPE_ALARM (4). For example, an alarm request with type 3
            // calls setAsSound(index, 4).
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * onCreate and onRestart pass 86400000, which is 24 × 60 × 60 × 1000 ms, one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.LOAD", null, this, Audio269516_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269516_playlist.json");
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are cleared, so
     * onPrepareDialog hides those three sections. Only the title, the stream statistics and the
     * description can show.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        // A null info or the StreamInfo.empty() instance gives the bare item title and an empty
        // statistics block, which hides that section.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song. For example, "Radio" and "Hit" give "Radio", an empty line, then "Hit".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // The statistics block has five lines, joined with the platform line separator: online
            // or offline status, current and unique listeners, peak listeners, maximum listeners,
            // and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a live-stream lookup ends or is skipped. The task and item are released at once
     * so that cancel and save-state logic no longer see a fetch in progress. The dialog swap from
     * progress (3) to info (2) is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.metadataTask = null;
        this.selectedItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the cached progress dialog, so a later showDialog(3)
                    // builds a new one and runs onPrepareDialog again.
                    Audio269516.this.removeDialog(3);
                    Audio269516.this.applyTrackInfo(item, info);
                    Audio269516.this.trackInfoScrollY = 0;
                    Audio269516.this.showingTrackInfo = true;
                    Audio269516.this.showDialog(2);
                    Audio269516.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode in three places: the service, the local playlist, and the shared preference
     * that getRepeatMode reads first. The options menu passes a null message and gets no toast;
     * the repeat button passes text and gets one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after, such as from
                // onPrepareOptionsMenu, already sees the new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks the cache service's path for this URL on disk. The result is false while the cache
     * service is not connected or when the URL is null or empty.
     */
    private boolean isFileCached(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getPath(url)).exists();
    }

    // True when the URL differs from the last one whose metadata could not be read.
    private boolean isNewHtml(String url) {
        // A null URL gives false, so such an item is treated like a known-bad stream and shows
        // empty stream info without a fetch.
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The first step of set-as-sound on API 23 and later, where changing system sounds needs the
     * user to grant write-settings access on a system screen. The positive button opens that
     * screen for this package with request code 50. onActivityResult then resumes the flow using
     * the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gardetra.koleksiringtonenokia"));
                        Audio269516.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. When the service is playing an
     * equivalent playlist held in a different object, the service's current track is carried over
     * into the new list, so playback does not jump.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing some other playlist, so it keeps that playlist
                        // and is not given this one.
                        return;
                    }

                    // The service list's own index is trusted only while it still points at the
                    // item the service is actually playing. Otherwise the new list is searched,
                    // first for the item itself and then by URL, so a track survives a reload even
                    // if its object changed. If neither search finds it, the index stays -1 and
                    // the new list's index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback position is copied even when no index was carried over, so a later
                // resume continues from where the service stands.
                newPlaylist.position = this.audioService.getPosition();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Also stores the text in statusText for onSaveInstanceState. The view is looked up again when
     * playTrack or onStop have cleared the cached reference.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Plays the list entry at index through the service. It does nothing unless the adapter
     * returns an item for the index and the service is connected. startService keeps playback
     * running independent of the binding. The bind runs only when no binding exists yet, and
     * serviceStarted marks a bind that is still pending.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view forces setTrackTitle to look it up again on its next call.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, that the item is
     * not a live stream, and for ringtones that the device has telephony. Each failure shows its
     * own toast. Only when all pass does SetRingtoneService receive the item, the playlist folder
     * and the type (1, 2 or 4). The outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage is present
        // and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the RingtoneManager type in messages. Types other than 1, 2 and 4
     * throw; the shown callers pass only these three.
     */
    private String typeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static String getSoundboardEvent() {
        return SOUNDBOARD_TYPE.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. The template playlist, with its id, modes and owner, is handed over
     * through the static setCurrentPlaylist before the intent is sent. The spinner stays until a
     * PLAYLIST_EXPANDED broadcast or an ERROR broadcast with status ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269516_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id the non-expandable path in onCreate gives its playlist.
        builder.id = "Audio269516/playlist_752558_417767_269516";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio269516_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269516_track_files);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269516_track_titles);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269516_track_descriptions);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269516_track_types);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269516_playlist.json");
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list. The adapter is created on the first call and
     * re-pointed on later calls. The scroll index that saveScrollPosition stored under "listIndex"
     * is restored, with 0 when none is stored.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269516));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.resumePending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist). A stopped service always
                // starts track 0. A paused one starts it only when it was paused on a different
                // playlist, so a paused track of this list is not restarted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }

                this.resumePending = false;
            }
        }
    }

    /**
     * The shared preference written by setRepeatMode wins, and it defaults to OFF when unset. The
     * playlist, service and OFF fallbacks apply only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts at SEQUENTIAL, so the method returns SEQUENTIAL and the fallback branch
        // below is not taken.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so that refreshList can scroll back to it. -1, returned
     * when no row is fully visible or the list is empty, is stored as 0. onPause and the refresh
     * action call it.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the time view lazily, as setTrackTitle does for the title, and ignores the call when
     * the layout has no such view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * True only when the service is playing a playlist equivalent to this screen's. It decides
     * whether prev and next go to the service and whether service broadcasts update this screen.
     */
    private boolean isPlaybackOfPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so only newer releases need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a telephony radio, such as a Wi-Fi-only tablet. A
     * missing TelephonyManager is treated as having telephony, so the ringtone option is not
     * hidden in that case.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's action view for the progress layout. When the menu is not built
     * yet, the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a menu built later does not show a stale
     * spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Like expandPlaylist, the playlist reaches the manager through the static setter rather than
     * the intent, and it is set before the SAVE intent goes out.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.SAVE", null, this, Audio269516_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269516_playlist.json");
        Audio269516_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as the RecyclerView value -1 for a row with no position, is
        // ignored.
        if (index >= 0) {
            playTrack(index);
            getSoundboardEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids 1 to 4 and 6 match the cases in onContextItemSelected, and the item id carries the list
     * index. The ringtone entry is left out on devices without telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneMenu && hasCellular()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Track info is offered for every valid row, whatever the menu flags say.
            menu.add(6, index, 0, R.string.track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269516_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access was granted and a request is still pending, the flow moves on to the storage
        // permission step. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    requestWritePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport controls. Play, pause and stop become service intents. Prev and next go
     * to the service only when it is playing this playlist; otherwise they just move the local
     * playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play first hands the service this playlist, then asks it to play the current
                    // index, or index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getSoundboardEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the mode one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast for each. For example, a tap while ONE_TRACK is active
                // sets ALL_TRACKS and shows the repeating-all message.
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
     * The group id selects the action and the item id carries the list index. An item id of -1, or
     * a group not handled here, goes to the superclass and returns its result. Every handled group
     * returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.showRingtoneMenu) {
                        // With write-settings access already granted, the flow goes straight to
                        // the storage permission step. Otherwise it begins at the write-settings
                        // screen. The same pattern repeats for groups 2 and 3.
                        if (canWriteSettings()) {
                            requestWritePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.showShareMenu) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String label = buildTrackLabel(item);
                                // A row with no usable title or URL is shared as "listening to"
                                // followed by the app name.
                                String text = label.length() == 0
                                        ? getString(R.string.listening_to, AppStrings.getAppName(this, this.appStringId)) : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Only the item is recorded here; onPrepareDialog for id 3 starts the
                            // actual fetch when the progress dialog opens.
                            this.selectedItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download the item to the cache, 11 with autoplay and 12
                // without. The connected cache service is used when there is one; otherwise an
                // intent to AudioCacheService carries the request. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getSoundboardEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; without it, the request is quietly
                // ignored.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getSoundboardEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getSoundboardEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing, so a tap on another row cannot pause unrelated
                // playback.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Reset clears the cache size for the row's URL, and if the row is the service's
                // current track it also resets playback. The rows are redrawn only when something
                // changed, that is, when the row was current or the cache service is connected.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getUrl(itemId), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the connected service when there is one, and
                // otherwise through a DELETE intent to AudioCacheService.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                                break;
                            }

                            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Sets up the list, restores the saved dialog and status state, and then picks where the
     * playlist comes from. It is built directly from the resource arrays, requested from the
     * playlist manager, or left to an operation the manager already has running. It also records
     * the display rotation for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269516_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appStringId == -1) {
            this.appStringId = AppStrings.getAppNameId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The chained assignment sets showingTrackInfo and the local copy in one step.
            // trackInfoPending is then true when the info dialog was open or a fetch was in
            // progress.
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = this.selectedItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.resumePending = false;
        // With no load running, an expandable playlist is requested from the manager. The maximum
        // age is one day normally and 0 when track info was showing or pending. A non-expandable
        // playlist is built right here from the four track arrays and shown at once.
        if (!Audio269516_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269516_track_types, R.array.Audio269516_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio269516/playlist_752558_417767_269516";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio269516_track_files, R.array.Audio269516_track_titles, R.array.Audio269516_track_descriptions, R.array.Audio269516_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, for example after a rotation. The expandable flag is
            // recomputed only on a fresh start, because a restored state already carries it. The
            // spinner returns if an expansion is running.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269516_track_types, R.array.Audio269516_track_files);
            }

            if (Audio269516_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Dialogs 2 and 3 are managed dialogs. The activity caches them after creation, and
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next request builds it fresh and onPrepareDialog starts a
                        // new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            selectedItem = null;
                            removeDialog(3);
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
     * The share item is forced into the action bar. The refresh item exists only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareOption) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Playback stops when the activity is really finishing. During a configuration change
     * retainingInstance is true and playback continues into the new instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.selectedItem = null;
        this.audioService = null;
    }

    /**
     * Any item this switch leaves unhandled falls through to the superclass via the final
     * expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This screen always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can come back to the same row
                // once the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getSoundboardEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text, unless it is empty or
                // equals the no-track string, with the current item's web URI appended. Without a
                // now-playing state it uses the label of the playlist's current item, and an empty
                // result becomes "listening to" plus the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasNowPlaying()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, this.appStringId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // lastRotation comes from onCreate. For example, created at ROTATION_0 and turned to
        // ROTATION_90, the pause sees 90 and keeps playing, and the recreated activity records 90.
        // A pause with the rotation unchanged stops the service.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop playback unless the activity is only being rotated.
                if (this.lastRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        saveScrollPosition();
        // The retain flag is reset here, so a later onDestroy or onUserLeaveHint that is not part
        // of a configuration change stops playback again.
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections (title aside) has a heading, a divider line and a
     * text, and all three show only when that field is non-empty. For dialog 3, the fetch suited
     * to the selected item starts, or the dialog is dismissed when no item is selected.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the no-title string instead of hiding
                    // the section.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out the description; scrolling earlier would find no content height
                            // to scroll into.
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

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.selectedItem;
            if (item != null) {
                // A live stream gets its server status page fetched, unless its URL last failed as
                // bad, in which case empty info is shown at once. Other items have their tags read
                // from the bundled asset or from the remote file.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.selectedItem = item;
                        MetadataFetchTask.MetadataListener listener = new MetadataFetchTask.MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onMetadataError(String url, int code) {
                                // Only the two status-page errors mark the URL as bad. Other error
                                // codes leave lastBadHtml unchanged, so a later request tries the
                                // same URL again.
                                switch (code) {
                                    case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                    case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
                                        lastBadHtml = url;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.selectedItem = item;
                    TrackDetailsListener listener = new TrackDetailsListener() {
                        @Override
                        public final void onTrackDetails(TrackDetails details) {
                            // The progress dialog is removed before the info dialog opens. Missing
                            // details become empty strings, which hide the artist, album and year
                            // sections.
                            removeDialog(3);
                            selectedItem = null;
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
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.metadataTask = task;
                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3", while a null or empty
                            // folder opens "a.mp3" itself.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.selectedItem = null;
                            // If the asset cannot be opened, the dialog still appears with title
                            // and description. The swap is posted so it runs after onPrepareDialog
                            // has returned.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        selectedItem = null;
                                        metadataTask = null;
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
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without a selected item, for instance one lost across recreation, the progress
                // dialog is removed after this call returns and an error toast shows.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio269516.this.removeDialog(3);
                        Toast.makeText(Audio269516.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * The repeat submenu checks the item of the repeat mode in use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // OFF, and any mode not listed below, checks the off item.
        int checkedId = R.id.repeat_mode_off;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values sent by requestWritePermission, and they map
     * to sound types 1, 2 and 4. An empty grantResults, as after an interrupted request, or a
     * denial sets nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. After an expansion the list is expanded again.
        // After a save it is reloaded from disk with the one-day age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        // Marks the recreation as a configuration change, so onDestroy, which runs next in this
        // instance, leaves playback running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.selectedItem != null) {
            outState.putParcelable("GettingTrackInfo", this.selectedItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // While the info dialog is open, the scroll offset is read live from its view, so the
        // restored dialog reopens at the same place in a long description.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the soundboard service once per started period. serviceStarted blocks a second bind
     * while the first has not connected yet. Each receiver is registered only when its field is
     * null; onStop unregisters them and nulls the fields, which keeps registrations paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 1
            // travel in the bind intent.
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to disk on every stop unless a save is already
        // running.
        if (this.playlistExpandable && !Audio269516_PlaylistManager.isSaving(this)) {
            savePlaylistToDisk();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The connection is unbound even when only a bind request is outstanding, since
        // serviceStarted is set as soon as bindService is called.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so the lazy lookups in setTrackTitle and setTimeText find
        // them again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the previously stored toolbar color in place.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or a similar user action stops playback unless a configuration
        // change is under way.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the local one,
     * keep the stored repeat and shuffle modes, are synced to the service, and redraw the list. A
     * missing saved playlist triggers an expansion. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old local one. The new list is pushed to the service
                // only when the service had none or was on this screen's list.
                boolean updateService = Audio269516.this.audioService != null
                        && (Audio269516.this.audioService.getPlaylist() == null || Audio269516.this.audioService.getPlaylist().isSameAs(Audio269516.this.playlist));

                Playlist.RepeatMode repeatMode = Audio269516.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269516.this.getShuffleMode();
                Playlist loaded = Audio269516_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio269516.this.playlist = loaded;
                    Audio269516.this.playlist.repeatMode = repeatMode;
                    Audio269516.this.playlist.shuffleMode = shuffleMode;
                    Audio269516.this.syncPlaylist(Audio269516.this.playlist);
                    Audio269516.this.refreshList();
                    // A loaded playlist is saved again. The expanded path below skips this,
                    // because expandPlaylist already asked the manager to save after expanding.
                    Audio269516.this.savePlaylistToDisk();
                    if (updateService) {
                        Audio269516.this.audioService.setPlaylist(Audio269516.this.playlist);
                        Audio269516.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, or it was too old, so the playlist is rebuilt from the
                // resource arrays.
                Audio269516.this.expandPlaylist();
            } else if ("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio269516.this.audioService != null
                        && (Audio269516.this.audioService.getPlaylist() == null || Audio269516.this.audioService.getPlaylist().isSameAs(Audio269516.this.playlist));

                Playlist.RepeatMode repeatMode = Audio269516.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269516.this.getShuffleMode();
                Playlist expanded = Audio269516_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio269516.this.playlist = expanded;
                    Audio269516.this.playlist.repeatMode = repeatMode;
                    Audio269516.this.playlist.shuffleMode = shuffleMode;
                    Audio269516.this.syncPlaylist(Audio269516.this.playlist);
                    Audio269516.this.refreshList();
                    if (updateService) {
                        Audio269516.this.audioService.setPlaylist(Audio269516.this.playlist);
                        Audio269516.this.audioService.playerType = 1;
                    }
                }

                Audio269516.this.hideRefreshSpinner();
            } else if ("com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio269516.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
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
     * Reflects service broadcasts on this screen, but only while the service is playing this
     * screen's playlist. A state change redraws the rows, a position change moves the seek bar and
     * time text, and an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio269516.this.isPlaybackOfPlaylist()) {
                if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = Audio269516.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio269516.this.seekBar != null) {
                        // A missing seek position extra is treated as 0.
                        int position = intent.getIntExtra("com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
                        Audio269516.this.seekBar.setProgress(position);
                        Audio269516.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio269516.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to reconcile the cache service's records with the files on disk and
     * with the service's playback state. The activity field must be set before execute, since
     * doInBackground reads everything through it. The result is a Boolean that tells onPostExecute
     * whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as current.
                    // isCurrent is only acted on together with playingThisPlaylist, so no row of
                    // this list is treated as current then.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so the cancel issued in onStop
                    // ends the walk early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A record that claims its file exists is corrected when storage
                                // is unavailable or the cached file is gone.
                                if (cacheItem.fileExists && !(storageAvailable && this.activity.isFileCached(url))) {
                                    this.activity.audioCacheService.setFileExists(url, false);
                                    changed = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started. Otherwise any row still marked playing
                                // or streaming that is not the service's current track is reset to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record then takes the service's state: STREAMING
                            // or PLAYING while it plays, depending on isStreaming, or PAUSED while
                            // it is paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.State.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.State.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the file-existence flags are
                    // corrected.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.containsItem(url)
                                    && this.activity.audioCacheService.getItem(url).fileExists
                                    && !(storageAvailable && this.activity.isFileCached(url))) {
                                this.activity.audioCacheService.setFileExists(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only for a task that was not cancelled and that changed at
            // least one record.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
