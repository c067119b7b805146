/*
 * An Android screen that lists one set of audio tracks, plays them through a bound playback
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its details. The playlist comes from one of two places. Fixed track lists are built
 * straight from resource arrays. Expandable ones go through a separate playlist manager service,
 * which loads, expands or saves a JSON file and reports back by broadcast. The playlist, the
 * service references and the track-info fields are shared state that the broadcast receivers,
 * service connections, dialogs and menu handlers read and replace. The lifecycle order matters:
 * onCreate builds or requests the list, onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them again.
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
import android.net.Uri;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Serves three listener roles from one object: row taps from the list adapter, long-press context
 * menus on rows, and taps on the transport and mode buttons through onClick.
 */
public class Audio269531 extends AndromoActivity implements
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ItemContextMenuListener,
    View.OnClickListener
{
    /**
     * Background pass that reconciles each playlist entry's cache record with the disk and with
     * the playback service. It returns a Boolean that is true when any record changed, and
     * onPostExecute uses it to redraw the list once rather than once per entry.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before the task runs, because doInBackground dereferences it without a null
         * check. Through it the task reads the activity's playlist, cacheService and audioService.
         */
        Audio269531 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // With no playlist or no cache service there is nothing to reconcile, so the task
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // When storage is unavailable, the existence check below is skipped, so every
                // entry marked fileExists is set to missing.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                // Auto-download is honoured only in the branch where the playback service is
                // connected; the branch without it only checks files.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Compares playlist identity with isSameAs, not the list contents, to decide
                    // whether the service is playing this screen's list.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), so isCurrent
                    // is computed against that empty item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Checks for cancellation on every entry, so cancelling from onStop ends the
                    // walk early.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            // Decided once per entry and used twice below: once to clear stale
                            // playing marks and once to set the current row's live state.
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.fileExists)
                                {
                                    // The cached file is only trusted when it is actually on disk
                                    boolean fileCached = false;
                                    if (storageAvailable)
                                        fileCached = activity.cacheService != null && url != null && url.length() > 0
                                                && new File(activity.cacheService.getPath(url)).exists();
                                    if (!fileCached)
                                    {
                                        activity.cacheService.setFileExists(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.State state = cacheItem.state;
                                // A QUEUED entry starts its download only for downloadable items
                                // that are not live streams. Live streams stay queued.
                                if (autoDownload && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                } else
                                if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!playingThisPlaylist || !isCurrent))
                                {
                                    // Clears a PLAYING or STREAMING mark left on a row that is no
                                    // longer the service's current item, or when the service has
                                    // moved to another list. For example, after the service
                                    // advances from row 2 to row 3, row 2 is reset to STOPPED
                                    // here.
                                    activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the current row of the playing list gets its state set from the
                            // service. If the service is neither playing nor paused, the row keeps
                            // whatever state it had before.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // The service's streaming flag picks STREAMING over PLAYING,
                                    // so the row can show that audio is coming from the network
                                    // rather than from a cached file.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.State.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.State.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a playback service, only the file-existence check runs, and no state
                    // marks change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url) && activity.cacheService.getItem(url).fileExists)
                            {
                                boolean fileCached = false;
                                if (storageAvailable)
                                    fileCached = activity.cacheService != null && url != null && url.length() > 0
                                            && new File(activity.cacheService.getPath(url)).exists();
                                if (!fileCached)
                                {
                                    activity.cacheService.setFileExists(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // Boxed because the untyped AsyncTask passes an Object to onPostExecute, which casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute is skipped after cancellation. A true result then redraws every row,
            // since individual changed positions are not tracked.
            if (!isCancelled())
            {
                if (((Boolean)result).booleanValue() && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask()
        {
        }
    }

    /**
     * Reacts to playback service broadcasts only while the service holds this screen's playlist.
     * Otherwise every action is ignored, so another list's progress or errors never reach these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaylistPlaying())
            {
                if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action))
                {
                    // STATE_CHANGED redraws all rows so the play, pause and stop markers follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action))
                    {
                        // Position updates touch the views only when the seek bar reference is
                        // set.
                        if (progressSeekBar != null)
                        {
                            int position = intent.getIntExtra("com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
                            progressSeekBar.setProgress(position);
                            // The time view is looked up lazily and cached in the field. onStop
                            // clears progressSeekBar, not this field.
                            if (currentTimeView == null)
                            {
                                currentTimeView = findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null)
                            {
                                currentTimeView.setText(TimeFormatter.format(position));
                            }
                        }
                    } else
                    {
                        // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED match no branch here and
                        // cause no update.
                        if (!"com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                            if (!"com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action))
                            {
                                if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action))
                                {
                                    String errorMessage = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
                                    // An ERROR broadcast with no message extra leaves the status
                                    // line unchanged.
                                    if (errorMessage != null)
                                        setStatusText(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    /**
     * Completes the round trips started by loadPlaylist, expandPlaylist and savePlaylist. The
     * manager's result arrives through the static current playlist, and the broadcast action says
     * which operation finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no list, or holds one that isSameAs the old playlist, so such a service is
                // later given the new one.
                boolean updateService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    updateService = true;
                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // list, so a reload does not lose the user's setting.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static field, not from the intent. A
                // null there means nothing to apply, and the screen keeps its old list.
                Playlist loaded = Audio269531_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist newPlaylist = playlist;
                    if (audioService != null && newPlaylist != null)
                    {
                        // Hand the new list to the service only if it still plays the same list
                        boolean handOver = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.prepare();
                            // When the service already holds an equal list, the index search below
                            // is skipped, but the playback position is still copied.
                            if (!servicePlaylist.equals(playlist))
                            {
                                // A differing list is handed over only if it is the same playlist
                                // by identity. Otherwise the service keeps its own list and
                                // handOver stays false.
                                handOver = servicePlaylist.isSameAs(newPlaylist);
                                if (handOver)
                                {
                                    int index = servicePlaylist.getCurrentIndex();
                                    // The service's current index is trusted only while it still
                                    // points at the item the service reports as current. Otherwise
                                    // that item is looked up in the new list, first as an item and
                                    // then by uri. For example, index 3 holding track B while the
                                    // service plays track C at new index 5 gives index 5.
                                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null)
                                        {
                                            index = newPlaylist.indexOf(currentItem);
                                            if (index == -1)
                                                index = newPlaylist.indexOfUrl(currentItem.uri);
                                        } else
                                        {
                                            index = -1;
                                        }
                                    }
                                    // A lookup that finds nothing leaves -1. That index is not
                                    // valid, so the new list keeps its own current index.
                                    if (newPlaylist.isValidIndex(index))
                                        newPlaylist.setCurrentIndex(index);
                                }
                            }
                            // Copying the service position keeps playback resuming from the same
                            // point after the list object is replaced.
                            if (handOver)
                                newPlaylist.position = audioService.getPosition();
                        }
                        if (handOver)
                        {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playerType = 1;
                        }
                    }
                    // The list is redrawn and then written back through the manager, so the
                    // freshly loaded copy is also the saved one.
                    refreshList();
                    savePlaylist();
                    // This second hand-over uses the flag computed before the swap. A service that
                    // had no list, or held the old one, gets the new list even when handOver came
                    // out false above.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else
            {
                if ("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // When no saved playlist could be loaded, the list is rebuilt from the
                    // resource arrays instead.
                    expandPlaylist();
                } else
                {
                    if ("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Same merge as the loaded case but without a save, because expandPlaylist
                        // already asks the manager to save after expanding. The spinner stops even
                        // when no expanded list is available.
                        boolean updateService = false;
                        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                            updateService = true;
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist expanded = Audio269531_PlaylistManager.getCurrentPlaylist();
                        if (expanded != null)
                        {
                            playlist = expanded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            Playlist newPlaylist = playlist;
                            if (audioService != null && newPlaylist != null)
                            {
                                boolean handOver = true;
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (servicePlaylist != null)
                                {
                                    Playlist.prepare();
                                    if (!servicePlaylist.equals(playlist))
                                    {
                                        handOver = servicePlaylist.isSameAs(newPlaylist);
                                        if (handOver)
                                        {
                                            int index = servicePlaylist.getCurrentIndex();
                                            if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                                            {
                                                AudioItem currentItem = audioService.getCurrentItem();
                                                if (currentItem != null)
                                                {
                                                    index = newPlaylist.indexOf(currentItem);
                                                    if (index == -1)
                                                        index = newPlaylist.indexOfUrl(currentItem.uri);
                                                } else
                                                {
                                                    index = -1;
                                                }
                                            }
                                            if (newPlaylist.isValidIndex(index))
                                                newPlaylist.setCurrentIndex(index);
                                        }
                                    }
                                    if (handOver)
                                        newPlaylist.position = audioService.getPosition();
                                }
                                if (handOver)
                                {
                                    audioService.setPlaylist(newPlaylist);
                                    audioService.playerType = 1;
                                }
                            }
                            refreshList();
                            if (updateService)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }
                        stopRefreshAnimation();
                    } else
                    {
                        if (!"com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                            if ("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                String statusExtra = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
                                if (statusExtra != null)
                                {
                                    // Enum.valueOf throws IllegalArgumentException if the status
                                    // extra is not the name of a PlaylistStatus constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                                    switch (status)
                                    {
                                    case ERROR_EXPANDING:
                                        // Only a failed expansion stops the refresh spinner. Other
                                        // error statuses leave the UI as it is.
                                        stopRefreshAnimation();
                                        break;

                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }


    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable uses it to check whether the material theme is
     * active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * Set when the playback service connects, and only cleared in onDestroy. onServiceDisconnected
     * drops the bound flag but keeps this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Every use is null-checked, and most cache actions fall back to
     * sending an intent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so a sync cannot outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created and reused by onPrepareDialog and onSaveInstanceState to
     * fill the dialog and read its scroll offset.
     */
    private View dialogView;
    private int toolbarColor;
    /**
     * trackInfoTitle through trackInfoScrollY hold the text and scroll offset of the track-info
     * dialog. They are saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * shown again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is saved as a parcelable, so a fetch
     * interrupted by recreation can be started again when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or details task. Cancelling the progress dialog or destroying the
     * screen cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Written from the metadata error callback and read when dialog 3 is prepared. It holds the
     * last uri whose status page could not be used, and is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable in onCreate. It decides whether onRestart reloads and onStop
     * saves through the playlist manager.
     */
    private boolean playlistExpandable;
    private boolean needInitialSync;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause. It tells
     * onDestroy and onUserLeaveHint that a configuration change, not a real exit, is under way.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later. It is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheStore;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Kept so the status line can be restored from the bundle after recreation.
     */
    private String statusText;
    /**
     * -1 means the app name resource has not been looked up yet.
     */
    int appStringId = -1;
    /**
     * The pending permission flow uses type 1 ringtone, 2 notification and 3 alarm, plus the row
     * position. -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeated mode changes replace the message instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int lastWidth = -536870913;
    private int lastHeight = -536870913;
    /**
     * audioBound and bindRequested together guard binding. onStart binds only when both are false,
     * and onStop unbinds when either is true.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu actions. All start true, and none is changed in this
     * class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private boolean blinkState = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity. Dialog
     * work from task callbacks is funnelled through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Links the screen's playlist to the playback service once bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list of size 0 counts as no list, so the screen's list is pushed to
                // the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already plays this playlist, the screen adopts the
                    // service's list object. The rows then show the service's own index and state
                    // instead of a stale copy.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        // Auto-play is turned off in both branches, so connecting alone does not
                        // start sound.
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                if (needInitialSync)
                {
                    playTrackAt(0);
                    needInitialSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            // Only the flag is dropped. The stale audioService reference stays until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Loads the cache index file once the cache service is bound. Disconnecting drops cacheStore
     * but leaves the cacheService reference in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("Audio269531_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };
    /**
     * Each run flips blinkState. A run with blinkState false hides the time view and the next
     * shows it, so repeated runs make the time blink.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Pulls the position from the service and reschedules itself every 1000 ms only while the
     * service is playing. The first run after playback stops updates the views once and ends the
     * loop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null && progressSeekBar != null)
            {
                int position = audioService.getPosition();
                String timeText;
                // -1 from getPosition means no position is known. The text then shows "0:00".
                if (position != -1)
                {
                    progressSeekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else
                {
                    progressSeekBar.setProgress(position);
                    timeText = "0:00";
                }
                if (currentTimeView == null)
                    currentTimeView = findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(timeText);
                // Posting on the seek bar ties the repeat to that view's message queue. A pause or
                // stop ends the chain because no new post is made.
                if (audioService.isPlaying())
                    progressSeekBar.postDelayed(Audio269531.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Builds the share line "Title (Artist, Album, Year)", dropping empty parts and their commas.
     * For example, title "Song", album "Hits", no artist and year "1999" give "Song (Hits, 1999)".
     * A title alone gives "Song". A non-empty result is wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item)
    {
        String empty = "";
        String label;
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = (new StringBuilder(String.valueOf(empty))).append(title).append(" (").toString();
                    if (hasArtist)
                    {
                        details = (new StringBuilder(String.valueOf(details))).append(artist).toString();
                        if (hasAlbum)
                        {
                            details = (new StringBuilder(String.valueOf(details))).append(", ").append(album).toString();
                        }
                        if (hasYear)
                        {
                            details = (new StringBuilder(String.valueOf(details))).append(", ").append(year).toString();
                        }
                    } else
                    if (hasAlbum)
                    {
                        details = (new StringBuilder(String.valueOf(details))).append(album).toString();
                        if (hasYear)
                        {
                            details = (new StringBuilder(String.valueOf(details))).append(", ").append(year).toString();
                        }
                    } else
                    if (hasYear)
                    {
                        details = (new StringBuilder(String.valueOf(details))).append(year).toString();
                    }
                    label = (new StringBuilder(String.valueOf(details))).append(")").toString();
                }
                else
                {
                    label = title;
                }
                // A web address is appended after a space. With no title details, "Song" and a web
                // uri give "Song" followed by a space and the uri.
                if (item.hasWebUri())
                {
                    if (label.length() > 0)
                        label = (new StringBuilder(String.valueOf(label))).append(" ").toString();
                    label = (new StringBuilder(String.valueOf(label))).append(item.uri).toString();
                }
            } else
            {
                // With no title, the uri alone is used. A null or empty uri leaves the label
                // empty.
                label = empty;
                if (item.uri != null)
                {
                    label = empty;
                    if (item.uri.length() > 0)
                        label = item.uri;
                }
            }
        } else
        {
            label = empty;
        }
        // An empty label is returned unwrapped, so callers can detect it and fall back to the app
        // name.
        return label.length() > 0 ? getString(R.string.listening_to, new Object[] {
            label
        }) : label;
    }

    /**
     * Starts the second step of setting a sound: external storage write access. The type is 1
     * ringtone, 2 notification or 3 alarm. The pending fields are written first so the permission
     * result and the rationale dialog know which row to act on.
     */
    private void ensureStoragePermission(final int ringtoneType, final int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        {
            // Type 3 maps to sound type 4, so getSoundTypeName and SetRingtoneService receive 1, 2
            // or 4. An unknown type does nothing.
            switch (ringtoneType)
            {
            case 1:
                setTrackAsSound(position, 1);
                break;

            case 2:
                setTrackAsSound(position, 2);
                break;

            case 3:
                setTrackAsSound(position, 4);
                break;

            default:
                break;
            }
            // When permission was already granted, the work has run synchronously, so the pending
            // request is cleared at once.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        } else
        {
            // The rationale dialog appears only when the system says an explanation is due, which
            // is usually after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        // Only the positive button goes on to the system prompt, using the pending
                        // type as the request code.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio269531.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showPermissionDialog(message, onclicklistener, oncancellistener);
            } else
            {
                // The type doubles as the request code, so onRequestPermissionsResult can map
                // codes 1, 2 and 3 back to a sound type.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit on to it.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.action.LOAD", null, this, Audio269531_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269531_playlist.json");
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback target of the metadata fetch for live streams. The task fields are cleared at once,
     * and the dialog work is posted to the handler so it runs on the activity's thread even if the
     * callback does not.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            Runnable runnable = new Runnable() {

                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh next time.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference. It stands for no metadata, and
                    // the dialog then shows only the title.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // A known song title is placed under the station title after a blank line.
                        // For example, station "Radio" and song "X" give "Radio", an empty line,
                        // then "X".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder(String.valueOf(audioItem.title))).append(separator).append(separator).append(info.getSongTitle()).toString();
                        else
                            trackInfoTitle = audioItem.title;
                        String status;
                        // Any non-zero online value counts as online.
                        if (info.online != 0)
                            status = getString(R.string.metadata_status_online);
                        else
                            status = getString(R.string.metadata_status_offline);
                        // The stream status block is one line each for state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast = (new StringBuilder(String.valueOf(status))).append(separator).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(separator).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        })).append(separator).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        })).append(separator).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year, so those sections of the dialog are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Applies the repeat mode to the service, the playlist and the shared preferences, so
     * getRepeatMode and a later playlist reload agree. A null or empty message changes the mode
     * without a toast, as the options menu does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        // The same preferences file and REPEAT_MODE key are read back by getRepeatMode. commit
        // writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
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

    /**
     * One click listener serves both buttons, and it tells OK from Cancel by the which argument.
     * Dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * True when the uri is non-null and differs from the last uri whose status page failed. While
     * lastBadHtml is null, any non-null uri passes.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Step one of setting a sound on API 23 and later: the user must allow this app to modify
     * system settings. OK opens the system screen for this package with request code 50, and
     * onActivityResult picks up the pending type and position from there.
     */
    private void ensureWriteSettingsPermission(final int ringtoneType, final int position)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    Uri uri = Uri.parse("package:com.gardetra.koleksiringtonenokia");
                    intent.setData(uri);
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(message, onclicklistener, oncancellistener);
    }

    private void setStatusText(String text)
    {
        // The text is kept in statusText even when the view is not found, so it survives into
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * The playlist index moves first, even when playback cannot start, so the list highlights the
     * chosen row.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is
        // connected. Otherwise only the index moves.
        if ((audiolistadapter != null ? (AudioItem)audiolistadapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play intent names the track index, so the service starts that row. Auto-play is
            // turned off first so the service does not begin on its own as well.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes the next setStatusText look the track title view up
            // again.
            trackTitleView = null;
            // Binds with the same intent when not yet bound, so the connection callback delivers
            // the service reference.
            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * type is the sound type: 1 ringtone, 2 notification, 4 alarm. Each failing precondition ends in
     * a toast, and nothing is sent. These are: no mounted external storage, no playlist, an
     * invalid row, a live stream, or a ringtone on a device without a phone radio.
     */
    private void setTrackAsSound(int index, int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state gives the
        // toast at the end and nothing is sent.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(index))
                    audioitem = playlist.getItem(index);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(type)
                        });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneRadio() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The item, its playlist folder and the sound type are handed to
                        // SetRingtoneService, which reports back with a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are accepted, matching the values setTrackAsSound passes. Any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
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
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());
        }
        return name;
    }

    private static String getAnalyticsEventName()
    {
        // Yields "soundboard_event".
        String s = (new StringBuilder(String.valueOf("Soundboard".toLowerCase()))).append("_event").toString();
        return s;
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A playlist
     * shell with this screen's id, modes and owner is published through the manager's static field
     * before startService, so it is in place when the EXPAND intent is handled. The manager is
     * told to save the result to the same file loadPlaylist reads.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269531_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = "Audio269531/playlist_752558_417767_269531";
        playlistbuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Playlist playlist1 = playlistbuilder.build();
        Audio269531_PlaylistManager.setCurrentPlaylist(playlist1);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269531_track_files);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269531_track_titles);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269531_track_descriptions);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269531_track_types);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269531_playlist.json");
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now and is stopped by the EXPANDED broadcast or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    /**
     * Installs an adapter on the first call and afterwards only swaps the playlist into it. It
     * then restores the scroll position saved by saveListIndex.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269531);
                recyclerView.setAdapter(adapter);
            } else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // listIndex lives in the activity's own preferences and defaults to row 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (needInitialSync && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on another list. Either case starts row 0 here,
                // while a paused service on this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                needInitialSync = false;
            }
        }
    }

    /**
     * The stored repeat mode is the source of truth. The playlist and service modes are consulted
     * only when no preferences object is returned. The stored name must match a RepeatMode
     * constant, or valueOf throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences preferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            repeatmode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatmode == null)
            if (playlist != null)
            {
                repeatmode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                repeatmode = audioService.getRepeatMode();
            } else
            {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        return repeatmode;
    }

    /**
     * The value starts as SEQUENTIAL, so that is what callers receive.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                shufflemode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                shufflemode = audioService.getShuffleMode();
            } else
            {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored. -1, meaning no row is fully visible as with
            // an empty list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this screen's playlist, whether or not
     * audio is running. Receivers and the prev and next buttons use it to decide whether commands
     * go to the service.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Before API 23, the WRITE_SETTINGS permission is granted at install, so the check passes
        // without asking.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        } else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasPhoneRadio()
    {
        // A device reporting PHONE_TYPE_NONE cannot take calls. The ringtone option is then hidden
        // from the context menu, and setting a ringtone shows a toast.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as having a radio.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item shows a progress view while the manager works. If the menu is not built
     * yet, the request is parked in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else
        {
            refreshPending = true;
        }
    }

    /**
     * Clears both the progress view and any parked request, so a late menu build does not restart
     * the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshPending = false;
    }

    /**
     * Publishes the current playlist through the manager's static field and then asks it to save
     * to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.action.SAVE", null, this, Audio269531_PlaylistManager.class);
        intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", "Audio269531_playlist.json");
        Audio269531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
                menu.setHeaderTitle(audioitem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only on devices with a phone radio, in line with the
            // check in setTrackAsSound.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269531_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to the parent is offered only under the material theme.
        boolean flag = themeChecker.isTheme(this, "material");
        return flag;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the system write-settings screen opened by
        // ensureWriteSettingsPermission. The result code is not trusted, so canWriteSettings is
        // checked again instead.
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                // With settings access granted, the flow moves on to the storage permission for
                // the same pending row.
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
                    ensureStoragePermission(pendingPermissionType, pendingPermissionPosition);
            } else
            {
                // Without settings access, the pending request is dropped and no sound is set.
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int i = view.getId();
        if (i == R.id.play)
        {
            if (audioService != null)
            {
                // The play button first makes the service adopt this screen's list. It then starts
                // at the playlist's current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (i == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (i == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (i == R.id.prev)
        {
            // When the service holds this list, prev and next go to it. Otherwise only the local
            // index moves and the rows are redrawn, with no sound.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (i == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (i == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else
        if (i == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
            // shows a toast describing the new mode.
            switch (repeatmode)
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

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes straight to the
     * superclass. Groups 1 to 6 are the sound, share and info actions. Groups 11 to 19 act on the
     * row's cache entry or playback, and the download and delete actions send an intent to
     * AudioCacheService when the cache service is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (menuitem.getGroupId())
            {
            case 1:
                if (ringtoneEnabled)
                {
                    // Settings write access is needed first. When it is present, the break skips
                    // the settings request and the flow goes on to the storage permission.
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, itemId);
                        break;
                    }
                    ensureWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, itemId);
                        break;
                    }
                    ensureWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, itemId);
                        break;
                    }
                    ensureWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null)
                        {
                            String label = describeTrack(audioitem);
                            // A track with neither title nor uri is shared as "listening to" the
                            // app name.
                            String text = label.length() == 0 ? getString(R.string.listening_to, AppStrings.getAppName(this, appStringId)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        pendingItem = item;
                        // Dialog 3 is the progress dialog. Preparing it starts the metadata fetch
                        // for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Group 11 downloads with the third argument true, group 12 with
                            // false. The fallback intents below mark the same difference with the
                            // AUTOPLAY extra.
                            cacheService.download(item.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            case 14:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service holds this list and the row is its
                // current item, so the menu cannot stop a track other than the one playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    // Group 18 resets the cached size of the row to 0. When the row is the one
                    // playing, playback is also reset first.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null)
                            cacheService.setSize(playlist.getUrl(itemId), 0);
                        changed = true;
                    } else
                    if (cacheService != null)
                    {
                        cacheService.setSize(playlist.getUrl(itemId), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(item.uri);
                            // When the cache service is bound, it deletes the entry directly, and
                            // the break skips the intent fallback.
                            break;
                        }
                        Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                // Unknown groups return the superclass result at once and do not reach the handled
                // flag.
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The recycler and layout manager are set up first, because refreshList and the receivers
        // rely on them.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio269531_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appStringId == -1)
        {
            appStringId = AppStrings.getAppNameId(this);
        }
        boolean trackInfoPending;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A track-info fetch counts as pending when an item was saved mid-fetch or the info
            // dialog was open.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        needInitialSync = false;
        // While the manager is still loading or expanding from an earlier instance, no new request
        // is made, and the list arrives through the broadcast receiver instead.
        if (!Audio269531_PlaylistManager.isLoadingOrExpanding(this))
        {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio269531_track_types, R.array.Audio269531_track_files);
            playlistExpandable = expandable;
            if (expandable)
            {
                needRefresh = true;
                long maxAgeMillis;
                // 86,400,000 ms is 24 hours. A max age of 0 is passed when a
                // track-info dialog is being restored.
                if (!showingTrackInfo && !trackInfoPending)
                    maxAgeMillis = 86400000L;
                else
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else
            {
                // Fixed lists are built straight from the resource arrays and shown at once, with
                // no manager round trip.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audio269531/playlist_752558_417767_269531";
                Playlist.PlaylistBuilder trackBuilder = playlistbuilder.addTracks(this, R.array.Audio269531_track_files, R.array.Audio269531_track_titles, R.array.Audio269531_track_descriptions, R.array.Audio269531_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else
        {
            // With no saved state, the expandable flags are worked out here. With saved state they
            // come from the bundle.
            if (bundle == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio269531_track_types, R.array.Audio269531_track_files);
                playlistExpandable = expandable;
                needRefresh = expandable;
            }
            // The spinner resumes only for an expansion still running, not for a plain load.
            if (Audio269531_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The starting rotation is recorded for the rotation check in onPause.
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Closing the info
     * dialog by OK or by cancel clears showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case 2:
            dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            };
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info).setView(dialogView).setPositiveButton(android.R.string.ok, onclicklistener).setOnCancelListener(oncancellistener).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog also cancels the running fetch. When no task
                    // is set, the cancel does nothing more.
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            };
            progressdialog.setOnCancelListener(progressCancelListener);
            dialog = progressdialog;
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is pinned as a toolbar action with a share icon. When shareInMenu is
        // false it is removed.
        if (shareInMenu)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A spinner request parked before the
        // menu existed is applied here.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Playback stops when the screen is really destroyed, but not when the instance is being
        // retained across a configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it after
            // the EXPANDED broadcast.
            saveListIndex();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                // Menu changes pass no message, so no toast appears. A missing playlist returns
                // false so the superclass can handle the item.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            String text = "";
            // The service's now-playing text is preferred, unless it is empty or equals the "no
            // track" string. A web uri of the current item is appended after a space.
            if (audioService != null && audioService.hasNowPlaying())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.hasWebUri())
                {
                    if (text.length() > 0)
                        text = (new StringBuilder(String.valueOf(text))).append(" ").toString();
                    text = (new StringBuilder(String.valueOf(text))).append(audioitem.uri).toString();
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // With no service text, the playlist's current item is described as in the context
                // menu share. Otherwise the text falls back to the app name.
                text = describeTrack(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppStrings.getAppName(this, appStringId)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }

        // The stop item is reported as handled even when the service is not connected.
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onCreate recorded the rotation. For example, created at rotation 0 and turned to 1,
        // onPause sees 1 against 0 and keeps playing. Leaving without turning sees the same value
        // and stops.
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int i = display.getRotation();
                // Stop playback when leaving, but not on a rotation change
                if (lastRotation == i)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The scroll position is saved on every pause. retainingInstance is cleared here, and
        // onRetainCustomNonConfigurationInstance sets it again later in the same teardown.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides its heading, rule and text when the value is empty.
     * Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Filling is skipped when the dialog is not flagged as showing or has not been
            // inflated yet.
            if (showingTrackInfo && dialogView != null)
            {
                TextView titleText = dialogView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the "track has no title" text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = dialogView.findViewById(R.id.artist_heading);
                View artistLine = dialogView.findViewById(R.id.artist_line);
                TextView artistText = dialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = dialogView.findViewById(R.id.album_heading);
                View albumLine = dialogView.findViewById(R.id.album_line);
                TextView albumText = dialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = dialogView.findViewById(R.id.year_heading);
                View yearLine = dialogView.findViewById(R.id.year_line);
                TextView yearText = dialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = dialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                View descriptionLine = dialogView.findViewById(R.id.description_line);
                TextView descriptionText = dialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The restored scroll offset is posted so it runs after the dialog's views
                        // are laid out. A scroll applied before layout would not reach the saved
                        // offset.
                        final ScrollView scrollview = (ScrollView)dialogView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            Runnable runnable = new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollview.post(runnable);
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if (id == 3)
        {
            final AudioItem audioitem = pendingItem;
            if (audioitem != null)
            {
                // Live streams fetch station metadata unless the uri is the last one whose status
                // page failed. In that case the dialog opens at once with empty stream info.
                if (audioitem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        MetadataFetchTask.MetadataListener metadatalistener = new MetadataFetchTask.MetadataListener() {

                            @Override
                            public final void onMetadataLoaded(StreamInfo streaminfo)
                            {
                                showTrackInfo(audioitem, streaminfo);
                            }

                            @Override
                            public final void onMetadataError(String url, int code)
                            {
                                // Only the two page errors record the uri. Other error codes leave
                                // lastBadHtml unchanged.
                                switch (code)
                                {
                                // These codes mark the uri as bad for the next request.
                                case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                                case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
                                    lastBadHtml = url;
                                    break;

                                default:
                                    break;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadatalistener);
                        currentTask = task;
                        task.execute(new String[] {
                            audioitem.uri
                        });
                    } else
                    {
                        showTrackInfo(audioitem, StreamInfo.empty());
                    }
                } else
                {
                    pendingItem = audioitem;
                    TrackDetailsListener trackdetailslistener = new TrackDetailsListener() {

                        @Override
                        public final void onTrackDetails(TrackDetails trackdetails)
                        {
                            // Removes the progress dialog and shows the info dialog from the
                            // fetched details. Null details leave artist, album and year blank, so
                            // those sections are hidden.
                            removeDialog(3);
                            pendingItem = null;
                            trackInfoTitle = audioitem.title;
                            if (trackdetails != null)
                            {
                                trackInfoArtist = trackdetails.artist;
                                trackInfoAlbum = trackdetails.album;
                                trackInfoYear = trackdetails.year;
                            } else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioitem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            currentTask = null;
                            showDialog(2);
                        }
                    };
                    // Bundled tracks are read from the assets, and other tracks are fetched from
                    // their uri.
                    if (audioitem.isAsset())
                    {
                        AssetMetadataTask assetmetadatatask = new AssetMetadataTask(trackdetailslistener);
                        currentTask = assetmetadatatask;
                        try
                        {
                            String url = audioitem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder and the uri joined with "/".
                            // With no or an empty folder, the uri is used alone. For example,
                            // folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            String path = folder != null && !"".equals(folder) ? (new StringBuilder(String.valueOf(folder))).append("/").append(url).toString() : url;
                            assetmetadatatask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch (IOException ioexception)
                        {
                            // openFd throws IOException, for example when the path is not in the
                            // assets. The dialog then opens with only the title and description.
                            ioexception.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        pendingItem = null;
                                        currentTask = null;
                                        trackInfoTitle = audioitem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioitem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        RemoteTrackInfoTask remotetrackinfotask = new RemoteTrackInfoTask(trackdetailslistener);
                        currentTask = remotetrackinfotask;
                        remotetrackinfotask.execute(new String[] {
                            audioitem.uri
                        });
                    }
                }
            } else
            if (handler != null)
            {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed and a toast explains it.
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio269531.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The repeat submenu checks the item for the current mode. OFF is the default for any mode
        // other than ONE_TRACK and ALL_TRACKS.
        int checkedId = R.id.repeat_mode_off;
        MenuItem menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {
        // Request codes 1, 2 and 3 come from ensureStoragePermission and map to sound types 1, 2
        // and 4. A denial or an empty result array does nothing.
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingPermissionPosition, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingPermissionPosition, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setTrackAsSound(pendingPermissionPosition, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared in every case, including codes passed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists refresh on return. An EXPANDED status is expanded again, and a
        // SAVED status is reloaded with the 24-hour age limit. Other statuses leave the list as it
        // is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio269531_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This runs after onPause in a configuration change, so the flag is still true when
        // onDestroy checks it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when a fetch is under way. onCreate reads it back to
        // decide the playlist age limit.
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key must match the one read in onCreate, or the last bad uri is lost on recreation.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise the stored trackInfoScrollY is not written.
        if (showingTrackInfo && dialogView != null)
        {
            View view = dialogView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds the soundboard service. Each receiver is created only when absent, so a repeated
        // onStart does not register it twice.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind twice.
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent names the soundboard service with player type 1, the same type the
            // other play paths give the service.
            Intent intent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardetra.koleksiringtonenokia.Audio269531.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio269531_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or merely requested, so a bind still in flight is also released. Both
        // flags are reset so onStart can bind again.
        if (audioBound || bindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and its field nulled, so the next onStart registers a
        // fresh one.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view references are dropped and looked up again when next needed. The spinner stops
        // because no broadcasts arrive while stopped.
        trackTitleView = null;
        progressSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Fires when the user leaves on purpose, for example with the Home key. Playback stops
        // then, unless the instance is being retained.
        if (audioService != null && !retainingInstance && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView()
    {
        // This layout supplies the views this class looks up by id, such as the recycler, track
        // title and current time.
        setContentView(R.layout.audio_main);
    }


}
