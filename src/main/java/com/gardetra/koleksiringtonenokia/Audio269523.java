/*
 * Shows a soundboard screen: a list of audio tracks built from resource arrays, played through a
 * bound SoundboardService, with per-track options to set a ringtone, notification or alarm sound,
 * share a track, or view its details. onCreate either builds the Playlist in memory or asks
 * Audio269523_PlaylistManager to load or expand it. The result comes back as a broadcast that
 * PlaylistManagerReceiver turns into the shared playlist field, which it then hands to the service
 * and the list adapter. onStart binds the service and registers three receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so these calls must stay paired. Ringtone actions go
 * through a write-settings check and a storage permission request, with the pending type and row
 * kept in fields between callbacks. Track details are fetched by tasks started from the progress
 * dialog and shown in a second managed dialog.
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
 * The activity is its own listener for the player buttons, for row taps and for row context menus
 * created by AudioListAdapter. Most state lives in fields shared by lifecycle callbacks, dialog
 * callbacks and the inner receivers, and all of these run on the main thread.
 */
public class Audio269523 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener
{
   public Audio269523()
      {
      }
   
   @Override
   protected String getActivityTitleForAnalytics()
      {
      // Returns the localized screen title, the same string onCreate puts in the toolbar.
      return getString(R.string.Audio269523_activity_title);
      }
   
   @Override
   protected String getActivityTypeForAnalytics()
      {
      // The same literal that getEventName lowercases into "soundboard_event".
      return "Soundboard";
      }
   
   @Override
   protected boolean getHandleCustomWindowColor()
      {
      return false;
      }
   
   @Override
   protected boolean isParentReachable()
      {
      // The parent screen is treated as reachable only when the ThemeChecker reports the
      // "material" theme.
      return themeChecker.isTheme(this, "material");
      }
   
   @Override
   public String[] getParentClassNamesArray()
      {
      // Class names come from the activity_000_classes string array, so the list of parents is set
      // in resources rather than in code.
      return getResources().getStringArray(R.array.activity_000_classes);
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
   
   @Override
   public void onBackPressed()
      {
      super.onBackPressed();
      }
   
   @Override
   protected void onUserLeaveHint()
      {
      // Leaving the screen, for example with the Home button, stops playback by sending the
      // service its own stop action. A configuration change sets retainingInstance first, so a
      // rotation does not stop the sound.
      if (audioService != null)
         {
         if (!retainingInstance && audioService.isPlaying())
            {
            // The intent targets the running service's runtime class and uses the action string
            // the service reports, so no action name is hard-coded here.
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
      }
   
   /**
    * Builds, for example, "Ring (Artist, Album, 1999)". Missing parts are dropped along with their
    * commas, so a title "Ring" with only year "1999" gives "Ring (1999)". Without a title the URI
    * alone is used, and a null item gives an empty text; other text goes inside the listening_to string.
    */
   private String buildListeningText(AudioItem item)
      {
      String title = "";
      
      if (item != null)
         {
         if (item.title != null && item.title.length() > 0)
            {
            title = item.title;
            
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            
            boolean gotArtist = (artist != null && artist.length() > 0);
            boolean gotAlbum = (album != null && album.length() > 0);
            boolean gotYear = (year != null && year.length() > 0);
            
            // The parenthesis opens only when at least one of artist, album or year is non-empty,
            // so a title alone stays as "Ring".
            if (gotArtist || gotAlbum || gotYear)
               {
               title += " (";
               if (gotArtist)
                  {
                  title += artist;
                  if (gotAlbum)
                     {
                     title += ", " + album;
                     if (gotYear)
                        {
                        title += ", " + year;
                        }
                     }
                  else if (gotYear)
                     {
                     // With an artist and a year but no album, this gives "Ring (Artist, 1999)".
                     title += ", " + year;
                     }
                  }
               else if (gotAlbum)
                  {
                  title += album;
                  if (gotYear)
                     {
                     title += ", " + year;
                     }
                  }
               else if (gotYear && gotArtist == false && gotAlbum == false)
                  {
                  // Reached only with a year alone, since both earlier branches took any case with
                  // an artist or an album.
                  title += year;
                  }
               
               title += ")";
               }
            
            // A web URI is appended after a space, after the closing parenthesis if there is one.
            if (item.hasWebUri())
               {
               if (title.length() > 0)
                  {
                  title += " ";
                  }
               title += item.uri;
               }
            }
         else if (item.uri != null && item.uri.length() > 0)
            {
            // With no title, artist, album and year are ignored even if they are set.
            title = item.uri;
            }
         }
      return title.length() > 0 ? getString(R.string.listening_to, title) : title;
      }
   
   /**
    * Set when the service connects and cleared only in onDestroy, so it can outlive a disconnect.
    * Every use checks it for null first.
    */
   private AudioService audioService;
   /**
    * On connect, this either seeds the service with this screen's playlist or adopts the service's
    * own copy when it holds the same list, so the rows show the live current track.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
         {
         // The binder carries a reference to the service, and the null check below covers the case
         // where that reference yields nothing.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         
         // playlist is still null while the playlist manager is loading or expanding. In that case
         // the service is left alone, and PlaylistManagerReceiver syncs it when the playlist
         // arrives.
         if (playlist != null && audioService != null)
            {
            boolean updateList = false;
            
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist == null || servicePlaylist.size() == 0)
               {
               // The Service should not have an empty Playlist; if it does, fix it.
               audioService.setPlaylist(playlist);
               // The same player type value 1 that onStart sends as the PLAYER_TYPE extra.
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               }
            else if (playlist.isSameAs(servicePlaylist))
               {
               playlist = servicePlaylist;
               audioService.playerType = 1;
               audioService.setAutoPlay(false);
               
               updateList = true;
               }
            
            if (updateList)
               {
               // The adapter is always an AudioListAdapter created in refreshList. It is null if
               // refreshList has not run yet.
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  {
                  adapter.setPlaylist(servicePlaylist);
                  }
               }
            
            // A deferred playback request starts the first track now that the service is known,
            // and is then cleared so it runs only once.
            if (pendingPlayback)
               {
               playTrack(0);
               pendingPlayback = false;
               }
            }
         }
      
      @Override
      public final void onServiceDisconnected(ComponentName arg0)
         {
         // Only the flag is cleared. audioService keeps its old reference until onDestroy.
         serviceBound = false;
         }
   };
   private boolean serviceBound = false;
   
   private AudioCacheService audioCacheService;
   /**
    * On connect, the cache service is asked to read the cache file named by
    * Audio269523_cache_file.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder)
         {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;
         audioCacheService.requestCache(Audio269523_cache_file);
         }
      
      @Override
      public final void onServiceDisconnected(ComponentName className)
         {
         cacheServiceBound = false;
         // A disconnect also drops cacheLoader, so nothing keeps loading against a service that is
         // gone.
         cacheLoader = null;
         }
   };
   private boolean cacheServiceBound;
   
   /**
    * Each receiver is created and registered in onStart only while its field is null, and
    * unregistered and nulled in onStop. The null field therefore means "not registered", which
    * prevents a second registration.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   
   /**
    * True from onRetainCustomNonConfigurationInstance until the next onPause. onDestroy and
    * onUserLeaveHint skip stopping playback while it is set.
    */
   private boolean retainingInstance;
   
   private int toolbarColor;
   
   private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
   int appStringId = -1;
   
   private static boolean enabled = true;
   
   /**
    * Decides whether the playlist goes through the playlist manager (load, expand, save to file)
    * or is built directly from resources. It is kept in saved state.
    */
   private boolean playlistExpandable;
   /**
    * Consumed in onServiceConnected or refreshList, whichever first finds both a playlist and the
    * service. It is reset to false in onCreate.
    */
   private boolean pendingPlayback;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The toolbar refresh item. It is null before onCreateOptionsMenu runs and whenever the refresh
    * action is removed, and startRefreshing relies on that null.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when a refresh spinner is asked for before the menu exists. onCreateOptionsMenu then
    * starts the spinner, and startRefreshing or stopRefreshing clear the flag.
    */
   private boolean startProgressWhenReady;
   /**
    * Keeps the refresh item in the menu. It is set only for expandable playlists and kept in saved
    * state.
    */
   private boolean needRefreshAction;
   
   private CacheLoader cacheLoader;
   
   /**
    * While true, the details dialog is showing. The trackInfo strings below hold its content and
    * are saved and restored, so onPrepareDialog can fill the dialog again after a rotation.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The vertical scroll of the details dialog, read when saving state and restored with a posted
    * scrollTo.
    */
   int trackInfoScrollY;
   private View trackInfoView;
   /**
    * The track whose details are being fetched. It is non-null while the progress dialog is
    * working and is saved under "GettingTrackInfo", so the fetch restarts after recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * The running details fetch. It is cancelled when the progress dialog is cancelled and in
    * onDestroy, and cleared when results arrive.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The last stream URL whose status page was unusable. isNewHtml compares against it, so that
    * page is not fetched again.
    */
   volatile String lastBadHtml;
   
   /**
    * The list shown on screen. It may be null until the playlist manager delivers one, and most
    * handlers check for that.
    */
   private Playlist playlist;
   
   private SeekBar seekBar;
   private TextView currentTimeView;
   
   private TextView trackTitleView;
   private String statusText;
   
   /**
    * -1 means no pending request. Otherwise 1, 2 or 3 selects ringtone, notification or alarm,
    * matching the context menu group ids, and is also used as the permission request code.
    * pendingPosition holds the row.
    */
   private int pendingRequestType = -1;
   private int pendingPosition = -1;
   
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * Together these form the playlist id "Audio269523/playlist_752558_417767_269523", which is
    * used by both the in-memory build and expandPlaylist, so a rebuilt list still matches an
    * earlier one.
    */
   private final static String audio_path = "Audio269523";
   private final static String audio_playlist_guid = "playlist_752558_417767_269523";
   /**
    * File names handed to the playlist manager and the cache service.
    */
   private static final String Audio269523_playlist_file = "Audio269523_playlist.json";
   private static final String Audio269523_cache_file = "Audio269523_cache.dat";
   
   /**
    * One Toast is reused, so quick repeat-mode changes replace its text instead of stacking new
    * toasts.
    */
   private Toast toast = null;
   
   private int defaultFlagsW = -536870913;
   private int defaultFlagsX = -536870913;
   
   /**
    * Set before bindService and cleared in onStop. It stops onStart from binding a second time
    * while a bind is still pending, and lets onStop release a bind that never connected.
    */
   private boolean bindRequested = false;
   
   /**
    * Flags checked both when the context menu is built and when an item is chosen, so an option
    * turned off here can neither appear nor run.
    */
   private boolean showRingtoneOption = true;
   private boolean showNotificationOption = true;
   private boolean showAlarmOption = true;
   private boolean showShareOption = true;
   
   /**
    * Whether the toolbar share item is kept and pinned as an action, or removed from the menu.
    */
   private boolean showShareAction = true;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
      {
      super.onCreate(savedInstanceState);
      
      setToolbarTitle(R.string.Audio269523_activity_title);
      
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);     // each item is the same size
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // Becomes true when saved state carried a pending details request. The playlist load then
      // skips the one-day cache age.
      boolean handledTrackInfo = false;
      
      // -1 means the app name id has not been read yet, so it is looked up once per instance.
      if (appStringId == -1)
         {
         appStringId = AppStrings.getAppNameId(this);
         }
      
      // The keys read here must match those written in onSaveInstanceState, including the spelling
      // "LastBad7Html".
      if (savedInstanceState != null)
         {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null)
            {
            handledTrackInfo = true;
            }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restoring the status text also writes it into the track_title view.
         if (statusText != null)
            {
            setStatusText(statusText);
            }
         
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         }
      
      pendingPlayback = false;
      
      // While the manager is busy loading or expanding for an earlier instance, no new request is
      // sent here, and the result arrives through PlaylistManagerReceiver.
      if (Audio269523_PlaylistManager.isLoadingOrExpanding(this) == false)
         {
         // Computed from the track types and files arrays. True sends the list through the
         // manager; false builds it here.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio269523_track_types,
                R.array.Audio269523_track_files);
         
         if (playlistExpandable)
            {
            needRefreshAction = true;
            
            // Accept a saved playlist up to one day old, unless track info is being restored.
            long delay = 1000l*60l*60l*24l;
            // The one-day age is 1000·60·60·24 = 86,400,000 ms. With details being shown or
            // restored, a maximum age of 0 is passed instead.
            if (showingTrackInfo || handledTrackInfo)
               {
               delay = 0;
               }
            loadPlaylist(delay);
            }
         else
            {
            // A non-expandable list is built at once from the files, titles, descriptions and
            // types arrays, with the shared id, the stored repeat mode and the sequential shuffle
            // mode.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = audio_path + "/" + audio_playlist_guid;
            builder = builder.addTracks(this, R.array.Audio269523_track_files, R.array.Audio269523_track_titles, R.array.Audio269523_track_descriptions, R.array.Audio269523_track_types);
            builder.source = Playlist.PlaylistSource.MANUAL;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            
            playlist = builder.build();
            
            // Attaches the adapter and scrolls to the saved row, so the list is usable without
            // waiting for any service.
            refreshList();
            }
         }
      else
         {
         // With no saved state there are no restored flags, so expandability and the refresh
         // action are worked out again. With saved state, the restored values are kept.
         if (savedInstanceState == null)
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269523_track_types,
                   R.array.Audio269523_track_files);
            needRefreshAction = playlistExpandable;
            }
         
         // An expansion already running shows the refresh spinner. If the menu does not exist yet,
         // the spinner is only flagged for later.
         if (Audio269523_PlaylistManager.isExpanding(this))
            {
            startRefreshing();
            }
         }
      
      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
      
      // Remember the initial rotation, so that onPause can tell a rotation from leaving the screen.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         {
         // Recorded for onPause. If the display is null the value stays -1, which never equals a
         // real rotation, so onPause then never stops playback.
         displayRotation = display.getRotation();
         }
      }
   
   /**
    * -1 until onCreate reads the display rotation.
    */
   private int displayRotation = -1;
   
   @Override
   protected void onStart()
      {
      super.onStart();
      
      // The player type preference is read again on each start, so a change made elsewhere applies
      // after returning.
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Binding happens only when not bound and no bind is pending. onStop clears both flags, so
      // each start binds once.
      if (serviceBound == false)
         {
         if (bindRequested == false)
            {
            bindRequested = true;
            // The START intent carries PLAYER_TYPE 1. BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent startIntent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
         }
      
      // Service broadcasts cover playback state, now-playing text, position, track changes and
      // errors. AudioServiceReceiver ignores them unless the service plays this playlist.
      if (audioServiceReceiver == null)
         {
         IntentFilter intentFilter;
         intentFilter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            {
            registerReceiver(audioServiceReceiver, intentFilter);
            }
         }
      
      // Results from SetRingtoneService after setAsSound starts it.
      if (setRingtoneReceiver == null)
         {
         IntentFilter intentFilter;
         intentFilter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            {
            registerReceiver(setRingtoneReceiver, intentFilter);
            }
         }
      
      // The playlist manager reports load, save, expand and error results on these actions, all
      // scoped to this screen's name.
      if (playlistManagerReceiver == null)
         {
         IntentFilter intentFilter;
         intentFilter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            {
            registerReceiver(playlistManagerReceiver, intentFilter);
            }
         }
      }
   
   @Override
   protected void onResume()
      {
      super.onResume();
      }
   
   @Override
   protected void onPause()
      {
      super.onPause();
      
      // Stopping is considered only while something is actually playing.
      if (audioService != null && audioService.isPlaying())
         {
         // Stop playback unless the pause comes from a rotation.
         Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         if (display != null)
            {
            int rotation = display.getRotation();
            // The same rotation as at creation means the screen is really being left, so playback
            // stops. Created at rotation 0 and paused at 0, playback stops; after turning to 90, a
            // new instance records 90 in its own onCreate.
            if (displayRotation == rotation)
               {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
         }
      
      // The first fully visible row is stored so refreshList can return to it.
      saveScrollPosition();
      // Cleared so that only a retain that happens after this pause counts as a configuration
      // change.
      retainingInstance = false;
      }
   
   @Override
   protected void onRestart()
      {
      super.onRestart();
      
      // Only expandable playlists depend on the manager's saved status. A manually built list
      // needs nothing on restart.
      if (playlistExpandable)
         {
         AdManager.refresh();
         
         // EXPANDED triggers a fresh expansion; SAVED reloads the file with the one-day age limit.
         // Any other status leaves the current list as it is.
         PlaylistStatus playlistStatus = Audio269523_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
            {
            expandPlaylist();
            }
         else if (playlistStatus == PlaylistStatus.SAVED)
            {
            long delay = 1000l*60l*60l*24l;
            loadPlaylist(delay);
            }
         }
      }
   
   @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
       {
       super.onSaveInstanceState(savedInstanceState);
       
       // Written only while a fetch is pending, because its presence on restore is what marks the
       // request as handled.
       if (pendingTrackItem != null)
          {
          savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
          }
       savedInstanceState.putString("LastBad7Html", lastBadHtml);
       savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       // The scroll offset is read from the live dialog so the description reopens at the same
       // place.
       if (showingTrackInfo && trackInfoView != null)
          {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
             {
             trackInfoScrollY = scrollView.getScrollY();
             savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
             }
          }
       savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
       savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
       savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
       savedInstanceState.putString("TrackInfoYear", trackInfoYear);
       savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
       savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
       savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
       savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       savedInstanceState.putString("StatusText", statusText);
       }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
      {
      super.onRestoreInstanceState(savedInstanceState);
      }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
      {
      // Called during a configuration change, before onDestroy, so the flag keeps onDestroy from
      // stopping playback.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
      }
   
   @Override
   protected void onStop()
      {
      super.onStop();
      
      // An expandable list is written to its file on every stop, unless the manager is already
      // saving or expanding.
      if (playlistExpandable)
         {
         if (Audio269523_PlaylistManager.isSavingOrExpanding(this) == false)
            {
            savePlaylistToFile();
            }
         }
      
      // cancel(true) also interrupts the worker, and both loops in CacheSyncTask check
      // isCancelled, so they stop early.
      if (cacheSyncTask != null)
         {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
         }
      
      // A completed or a pending bind is released. bindRequested is reset so the next onStart
      // binds again.
      if (serviceBound == true || bindRequested == true)
         {
         // unbindService is also called for a bind that was requested but never connected, which
         // releases the pending bind.
         unbindService(audioServiceConnection);
         serviceBound = false;
         bindRequested = false;
         }
      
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
      
      // These views are looked up again on the next use, because setStatusText and the receivers
      // fetch them lazily.
      trackTitleView = null;
      seekBar = null;
      
      // Clears the spinner and any deferred spinner request, so it does not reappear on the next
      // menu creation.
      stopRefreshing();
      }
   
   @Override
   protected void onDestroy()
      {
      super.onDestroy();
      
      // An ordinary destroy stops playback; a destroy caused by a configuration change does not.
      if (audioService != null && retainingInstance == false)
         {
         if (audioService.isPlaying())
            {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
      
      if (trackInfoTask != null)
         {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
         }
      
      pendingTrackItem = null;
      // Dropping the reference ends all later service calls from callbacks that may still arrive.
      audioService = null;
      }
   
   @Override
   protected void setContentView()
      {
      // The audio_main layout must contain the recycler, contentAdLayout and track_title views
      // that other methods look up.
      setContentView(R.layout.audio_main);
      }
   
   //
   // Listener methods
   //
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
      {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);
      
      // When sharing is allowed, the share item is pinned to the toolbar with its icon; otherwise
      // it is removed.
      if (showShareAction)
         {
         MenuItem shareActionItem = menu.findItem(R.id.share);
         if (shareActionItem != null)
            {
            shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareActionItem != null)
               {
               shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
               }
            }
         }
      else
         {
         menu.removeItem(R.id.share);
         }
      
      // The refresh item is kept only when needRefreshAction is set. A spinner requested before
      // the menu existed starts here through startRefreshing.
      if (needRefreshAction)
         {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            {
            startRefreshing();
            }
         }
      else
         {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
         }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
      }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
      {
      // Ticks the radio item that matches the stored repeat mode. It falls back to the "off" item
      // when a mode has no item.
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
         {
         SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
         if (repeatSubmenu != null)
            {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            
            int radioButtonID = R.id.repeat_mode_off;
            
            switch (repeatMode)
               {
               case OFF:
                  radioButtonID = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  radioButtonID = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  radioButtonID = R.id.repeat_mode_all;
                  break;
               default:
                  break;
               }
            
            MenuItem checkedItem = repeatSubmenu.findItem(radioButtonID);
            if (checkedItem != null)
               {
               checkedItem.setChecked(true);
               }
            }
         }
      
      return super.onPrepareOptionsMenu(menu);
      }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
      {
      // Handle item selection
      boolean handled = false;
      
      switch (item.getItemId())
         {
         // Refresh saves the scroll row first, so the list returns there once the new playlist
         // arrives.
         case R.id.refresh:
            saveScrollPosition();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            
            handled = true;
            break;
         // This item always answers with the "no current track" toast and never scrolls.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
            }
         case R.id.shuffle_mode_off:
            {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
            }
         // Repeat items are handled only when a playlist exists. Otherwise handled stays false and
         // the item goes to the base class.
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
         case R.id.stop:
            if (audioService != null)
               {
               Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(audioIntent);
               }
            handled = true;
            break;
         // Sharing prefers the service's now-playing text, skipping the no_track placeholder, and
         // adds the current item's web URI. Without a service, the playlist's current item is
         // used, and as a last resort the app name.
         case R.id.share:
            String textToShare = "";
            
            if (audioService != null && audioService.hasNowPlaying())
               {
               String trackName = audioService.getNowPlayingText();
               if (trackName != null && trackName.length() > 0 && trackName.equals(getString(R.string.no_track)) == false)
                  {
                  textToShare = getString(R.string.listening_to, trackName);
                  }
               
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null)
                  {
                  if (currentItem.hasWebUri())
                     {
                     if (textToShare.length() > 0)
                        {
                        textToShare += " ";
                        }
                     textToShare += currentItem.uri;
                     }
                  }
               }
            else if (playlist != null)
               {
               int currentTrackIndex = playlist.getCurrentIndex();
               // -1 means no current item, so the share text stays empty and falls through to the
               // app name below.
               if (currentTrackIndex != -1)
                  {
                  textToShare = buildListeningText(playlist.getCurrentItem());
                  }
               }
            
            if (textToShare.length() == 0)
               {
               textToShare = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
               }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            
            handled = true;
            break;
         default:
            break;
         }
      
      // Any item not handled above goes to the base activity, for example toolbar navigation.
      if (handled == false)
         {
         if (super.onOptionsItemSelected(item))
            {
            handled = true;
            }
         }
      
      return handled;
      }
   
   @Override
   public void onClick(View view)
      {
      int viewId;
      if (view != null)
         {
         viewId = view.getId();
         // Play hands the whole playlist to the service and starts at its current index, or at
         // index 0 when there is no playlist.
         if (viewId == R.id.play)
            {
            if (audioService != null)
               {
               audioService.setPlaylist(playlist);
               audioService.playerType = 1;
               Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                      audioService.getClass());
               int trackIndex = 0;
               if (playlist != null)
                  {
                  trackIndex = playlist.getCurrentIndex();
                  }
               audioIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", trackIndex);
               audioIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
               startService(audioIntent);
               
               getEventName();
               getActivityTitleForAnalytics();
               }
            }
         else if (viewId == R.id.pause)
            {
            if (audioService != null)
               {
               Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                      audioService.getClass());
               startService(audioIntent);
               }
            }
         else if (viewId == R.id.stop)
            {
            if (audioService != null)
               {
               Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass());
               startService(audioIntent);
               }
            }
         else if (viewId == R.id.prev)
            {
            // With the service on this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the rows are redrawn, with no
            // sound.
            if (isPlayingThisPlaylist())
               {
               Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                      audioService.getClass());
               startService(audioIntent);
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
         else if (viewId == R.id.next)
            {
            // Same rule as previous: the service advances only when it plays this playlist,
            // otherwise the local index moves with a manual advance.
            if (isPlayingThisPlaylist())
               {
               Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
                      audioService.getClass());
               startService(audioIntent);
               }
            else if (playlist != null)
               {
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
         else if (viewId == R.id.indicator_shuffle)
            {
            String toastText = "";
            
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               toastText = getString(R.string.audio_shuffle_is_on);
               }
            else
               {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               toastText = getString(R.string.audio_shuffle_is_off);
               }
            
            }
         else if (viewId == R.id.indicator_repeat)
            {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
            // new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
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
   
   @Override
   public void onItemClick(int position)
      {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0)
         {
         playTrack(position);
         
         getEventName();
         getActivityTitleForAnalytics();
         }
      }
   
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
      {
      // Each option's group id names the action and its item id carries the row, so
      // onContextItemSelected can decode both. Choosing the notification sound on row 5 gives
      // group 2, id 5.
      if (playlist != null && playlist.isValidIndex(position))
         {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
            {
            menu.setHeaderTitle(audioItem.title);
            }
         else
            {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
         
         // Only offer options we can presently handle (based on settings configured for the Activity).
         
         if (showRingtoneOption)
            {
            // The ringtone option is offered only when the device reports a phone type.
            if (isPhoneDevice())
               {
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
               }
            }
         
         if (showNotificationOption)
            {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
         
         if (showAlarmOption)
            {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
         
         if (showShareOption)
            {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
         // Track info is always offered, under group 6.
         menu.add(6, position, 0, R.string.track_info);
         }
      }
   
   @Override
   public boolean onContextItemSelected(MenuItem item)
      {
      boolean handled = false;
      // The item id is the row position. -1 cannot be a row, so such items go to the base
      // activity.
      int position = item.getItemId();
      if (position != -1)
         {
         handled = true;
         int groupId = item.getGroupId();
         switch (groupId)
            {
            // Groups 1 to 3 set a sound. If system settings may be written, the storage permission
            // step follows; otherwise the user is first sent to the write-settings screen.
            case 1:
               if (showRingtoneOption)
                  {
                  if (canWriteSettings())
                     {
                     setRingtoneWithPermission(1, position);
                     }
                  else
                     {
                     requestWriteSettings(1, position);
                     }
                  }
               break;
            case 2:
               if (showNotificationOption)
                  {
                  if (canWriteSettings())
                     {
                     setRingtoneWithPermission(2, position);
                     }
                  else
                     {
                     requestWriteSettings(2, position);
                     }
                  }
               break;
            case 3:
               if (showAlarmOption)
                  {
                  if (canWriteSettings())
                     {
                     setRingtoneWithPermission(3, position);
                     }
                  else
                     {
                     requestWriteSettings(3, position);
                     }
                  }
               break;
            case 4:
               if (showShareOption)
                  {
                  Intent shareIntent = null;
                  
                  // The share text for one row uses buildListeningText, and falls back to the app
                  // name when that text is empty.
                  if (playlist != null)
                     {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null)
                        {
                        String textToShare = buildListeningText(audioItem);
                        if (textToShare.length() == 0)
                           {
                           textToShare = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                           }
                        
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
                  
                  if (shareIntent != null)
                     {
                     startActivity(shareIntent);
                     }
                  }
               break;
            // Only the track is stored here and the progress dialog is opened. onPrepareDialog
            // starts the actual fetch.
            case 6:
               if (playlist != null)
                  {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                     {
                     
                     pendingTrackItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  }
               break;
            // Downloads the row's file with autoplay. The bound cache service is called directly;
            // without it, the same request is sent as a DOWNLOAD intent with AUTOPLAY true. Live
            // streams and non-downloadable items are skipped.
            case 11:
               if (playlist != null)
                  {
                  AudioItem audioItem = playlist.getItem(position);
                  
                  if (audioItem != null)
                     {
                     if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                        {
                        if (audioCacheService != null)
                           {
                           audioCacheService.download(audioItem.uri, false, true);
                           }
                        else
                           {
                           Intent cacheIntent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", true);
                           startService(cacheIntent);
                           }
                        
                        getEventName();
                        getActivityTitleForAnalytics();
                        }
                     }
                  }
               break;
            // Like group 11, but the download request carries autoplay false.
            case 12:
               if (playlist != null)
                  {
                  AudioItem audioItem = playlist.getItem(position);
                  
                  if (audioItem != null)
                     {
                     if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
                        {
                        if (audioCacheService != null)
                           {
                           audioCacheService.download(audioItem.uri, false, false);
                           }
                        else
                           {
                           Intent cacheIntent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", audioItem.uri);
                           cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
                           startService(cacheIntent);
                           }
                        }
                     }
                  }
               break;
            // A download is cancelled only through the bound cache service; no intent is sent when
            // it is unbound.
            case 13:
               if (playlist != null && audioCacheService != null)
                  {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                     {
                     audioCacheService.cancelDownload(audioItem.uri);
                     }
                  }
               break;
               
            // Groups 14 and 15 both simply play the chosen row.
            case 14:
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            case 15:
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Pauses only when the row is the current track of the playlist the service plays. Any
            // other row is ignored.
            case 16:
               if (audioService != null)
                  {
                  if (playlist != null)
                     {
                     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                               audioService.getClass());
                        startService(audioIntent);
                        }
                     }
                  }
               break;
            // Stops only when the row is the service's current track of this playlist.
            case 17:
               if (audioService != null)
                  {
                  if (playlist != null)
                     {
                     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
                        startService(audioIntent);
                        }
                     }
                  }
               break;
            // Resets playback for the current track. For any row, a bound cache service has the
            // cached size for that URL set to 0. The rows are redrawn only if something changed.
            case 18:
               if (audioService != null)
                  {
                  if (playlist != null)
                     {
                     boolean updateList = false;
                     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                           {
                           audioCacheService.setSize(playlist.getUrl(position), 0);
                           }
                        updateList = true;
                        }
                     else if (audioCacheService != null)
                        {
                        audioCacheService.setSize(playlist.getUrl(position), 0);
                        updateList = true;
                        }
                     if (updateList)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                           {
                           adapter.notifyDataSetChanged();
                           }
                        }
                     }
                  }
               break;
            // Deletes the row's cached file, through the bound cache service or else a DELETE
            // intent.
            case 19:
               if (playlist != null)
                  {
                  AudioItem audioItem = playlist.getItem(position);
                  
                  if (audioItem != null)
                     {
                     if (audioCacheService != null)
                        {
                        audioCacheService.deleteItem(audioItem.uri);
                        }
                     else
                        {
                        Intent cacheIntent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        }
                     }
                  }
               break;
            default:
               handled = super.onContextItemSelected(item);
            }
         }
      else
         {
         handled = super.onContextItemSelected(item);
         }
      
      return handled;
      }
   
   @Override
   protected Dialog onCreateDialog(int id)
      {
      Dialog dialog;
      switch (id)
         {
         // The details view is inflated once per dialog and kept in trackInfoView so
         // onPrepareDialog and onSaveInstanceState can reach its fields. Both OK and cancel clear
         // showingTrackInfo, so the dialog is not rebuilt after a rotation.
         case DIALOG_TRACK_INFO:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which)
                  {
                  showingTrackInfo = false;
                  }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog)
                  {
                  showingTrackInfo = false;
                  }
            });
            dialog = builder.create();
            break;
         // An indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog,
         // so the next request creates a fresh one.
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog)
                  {
                  if (trackInfoTask != null)
                     {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
      {
      super.onPrepareDialog(id, dialog);
      // Managed dialogs are prepared on every showDialog, including after recreation, so the
      // fields are filled from the trackInfo strings each time.
      if (id == DIALOG_TRACK_INFO)
         {
         if (showingTrackInfo && trackInfoView != null)
            {
            TextView tv;
            TextView text;
            View view;
            
            // An empty title shows the track_has_no_title text instead of a blank line.
            tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
               {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                  {
                  tv.setText(trackInfoTitle);
                  }
               else
                  {
                  tv.setText(getString(R.string.track_has_no_title));
                  }
               }
            
            // For artist, album, year, the stream status and the description, the heading, divider
            // and text are shown together when the value is non-empty and all hidden otherwise.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            text = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
               if (view != null)
                  {
                  view.setVisibility(View.VISIBLE);
                  }
               
               if (artistLine != null)
                  {
                  artistLine.setVisibility(View.VISIBLE);
                  }
               
               if (text != null)
                  {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
                  }
               }
            else
               {
               if (view != null)
                  {
                  view.setVisibility(View.GONE);
                  }
               
               if (artistLine != null)
                  {
                  artistLine.setVisibility(View.GONE);
                  }
               
               if (text != null)
                  {
                  text.setVisibility(View.GONE);
                  }
               }
            
            view = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            text = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
               if (view != null)
                  {
                  view.setVisibility(View.VISIBLE);
                  }
               
               if (albumLine != null)
                  {
                  albumLine.setVisibility(View.VISIBLE);
                  }
               
               if (text != null)
                  {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
                  }
               }
            else
               {
               if (view != null)
                  {
                  view.setVisibility(View.GONE);
                  }
               
               if (albumLine != null)
                  {
                  albumLine.setVisibility(View.GONE);
                  }
               
               if (text != null)
                  {
                  text.setVisibility(View.GONE);
                  }
               }
            
            view = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            text = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
               if (view != null)
                  {
                  view.setVisibility(View.VISIBLE);
                  }
               
               if (yearLine != null)
                  {
                  yearLine.setVisibility(View.VISIBLE);
                  }
               
               if (text != null)
                  {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
                  }
               }
            else
               {
               if (view != null)
                  {
                  view.setVisibility(View.GONE);
                  }
               
               if (yearLine != null)
                  {
                  yearLine.setVisibility(View.GONE);
                  }
               
               if (text != null)
                  {
                  text.setVisibility(View.GONE);
                  }
               }
            
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
               if (view != null)
                  {
                  view.setVisibility(View.VISIBLE);
                  }
               
               if (shoutcastLine != null)
                  {
                  shoutcastLine.setVisibility(View.VISIBLE);
                  }
               
               if (text != null)
                  {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
                  }
               }
            else
               {
               if (view != null)
                  {
                  view.setVisibility(View.GONE);
                  }
               
               if (shoutcastLine != null)
                  {
                  shoutcastLine.setVisibility(View.GONE);
                  }
               
               if (text != null)
                  {
                  text.setVisibility(View.GONE);
                  }
               }
            
            view = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            text = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
               if (view != null)
                  {
                  view.setVisibility(View.VISIBLE);
                  }
               
               if (descriptionLine != null)
                  {
                  descriptionLine.setVisibility(View.VISIBLE);
                  }
               
               if (text != null)
                  {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  
                  final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                     {
                     // Posted so the scroll runs after the dialog's layout, when the content
                     // height is known.
                     scrollView.post(new Runnable() {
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
               if (view != null)
                  {
                  view.setVisibility(View.GONE);
                  }
               
               if (descriptionLine != null)
                  {
                  descriptionLine.setVisibility(View.GONE);
                  }
               
               if (text != null)
                  {
                  text.setVisibility(View.GONE);
                  }
               }
            }
         }
      else if (id == DIALOG_GETTING_TRACK_INFO)
         {
         // Preparing the progress dialog starts the fetch for pendingTrackItem. Because that item
         // survives in saved state, a re-prepared dialog starts the fetch again.
         if (pendingTrackItem != null)
            {
            final AudioItem item = pendingTrackItem;
            
            if (item.type.isLiveStream())
               {
               // A live stream's status page is fetched unless its URL is the last one found
               // unusable. In that case empty stream info is shown at once.
               if (isNewHtml(item.uri))
                  {
                  pendingTrackItem = item;
                  MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MetadataListener()
                  {
                     public void onMetadataLoaded(StreamInfo streamInfo)
                        {
                        showTrackInfo(item, streamInfo);
                        }
                     
                     public void onMetadataError(String url, int code)
                        {
                        switch (code)
                           {
                           case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                           case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
                              // Remember the page so it is not fetched again.
                              lastBadHtml = url;
                              break;
                           default:
                              break;
                           }
                        }
                  });
                  trackInfoTask = task;
                  task.execute(item.uri);
                  }
               else
                  {
                  showTrackInfo(item, StreamInfo.empty());
                  }
               }
            else
               {
               pendingTrackItem = item;
               
               // Shared by the asset and remote tasks. It closes the progress dialog, copies the
               // title and description from the item and artist, album and year from the details,
               // using empty strings when details is null, and then opens the details dialog.
               TrackDetailsListener listener = new TrackDetailsListener() {
                  public void onTrackDetails(TrackDetails trackDetails)
                     {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     pendingTrackItem = null;
                     trackInfoTitle = item.title;
                     if (trackDetails != null)
                        {
                        trackInfoArtist = trackDetails.artist;
                        trackInfoAlbum = trackDetails.album;
                        trackInfoYear = trackDetails.year;
                        }
                     else
                        {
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
               if (item.isAsset())
                  {
                  AssetMetadataTask task = new AssetMetadataTask(listener);
                  trackInfoTask = task;
                  try
                     {
                     String path = item.uri;
                     // Assets are opened relative to the playlist folder when it is set: folder
                     // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                     String assetsFolder = playlist != null ? playlist.folder : null;
                     if (assetsFolder != null && "".equals(assetsFolder) == false)
                        {
                        path = assetsFolder + "/" + path;
                        }
                     task.execute(getAssets().openFd(path));
                     }
                  catch (final IOException e)
                     {
                     // When the asset cannot be opened, the details dialog still shows, with only
                     // the title and description. This is posted to run after the current prepare
                     // call.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null)
                        {
                        handler.post(new Runnable() {
                           public void run()
                              {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                              pendingTrackItem = null;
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
                  }
               else
                  {
                  // Non-asset files are read by RemoteTrackInfoTask from the item's URI.
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(item.uri);
                  }
               }
            }
         else
            {
            // With no pending item there is nothing to fetch, so the progress dialog is closed and
            // a toast is shown on the next loop pass.
            if (handler != null)
               {
               handler.post(new Runnable() {
                  public void run()
                     {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     Toast.makeText(Audio269523.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                     }
               });
               }
            }
         }
      }
   
   /**
    * Ids used with showDialog and removeDialog. onCreateDialog passes any other id to the base
    * activity.
    */
   static final private int DIALOG_TRACK_INFO = 2;
   static final private int DIALOG_GETTING_TRACK_INFO = 3;
   
   //
   // Utility methods
   //
   
   private final Handler handler = new Handler();
   
   /**
    * Returns false only when the URL equals lastBadHtml; a null URL counts as new.
    */
   private boolean isNewHtml(String urlString)
      {
      boolean newHtml = true;
      if (urlString != null && urlString.equals(lastBadHtml))
         {
         newHtml = false;
         }
      return newHtml;
      }
   
   private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
      {
      // The task and pending item are cleared at once. The dialog work is posted, so it runs on
      // the main thread after the caller returns.
      trackInfoTask = null;
      pendingTrackItem = null;
      
      if (handler != null)
         {
         handler.post(new Runnable() {
            public void run()
               {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               // StreamInfo.empty() is compared by identity, so only that exact object counts as
               // "no info".
               if (streamInfo != null && streamInfo != StreamInfo.empty())
                  {
                  String lineSeparator = System.getProperty("line.separator");
                  if (streamInfo.getSongTitle().length() > 0)
                     {
                     // A non-empty song title goes below the stream title after a blank line,
                     // giving "Station", an empty line, then "Song".
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                     }
                  else
                     {
                     trackInfoTitle = item.title;
                     }
                  // An online value of 0 reads as offline and anything else as online. Listener
                  // counts and bitrate follow, one per line.
                  trackInfoShoutcast = (streamInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                         + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                         + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                         + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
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
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
               }
         });
         }
      }
   
   private Playlist.RepeatMode getRepeatMode()
      {
      // The mode is stored by enum name in the SHAREDPREFS_KEY file, with OFF as the default.
      // valueOf never returns null, so the fallback chain below runs only when preferences are
      // unavailable.
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_KEY, MODE_PRIVATE);
      if (prefs != null)
         {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
         }
      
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
   
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
      {
      // Applies the mode to the service, the local playlist and preferences. commit writes
      // synchronously, so getRepeatMode sees the new value at once.
      if (audioService != null)
         {
         audioService.setRepeatMode(repeatMode);
         }
      
      if (playlist != null)
         {
         playlist.repeatMode = repeatMode;
         }
      
      SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_KEY, MODE_PRIVATE);
      if (prefs != null)
         {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
            {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
            }
         }
      
      if (toastText != null && toastText.length() > 0)
         {
         if (toastText != null && toastText.length() > 0)
            {
            // The Toast is created once with empty text and then only retargeted, so repeated taps
            // update a single toast.
            if (toast == null)
               {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
               }
            
            if (toast != null)
               {
               toast.setText(toastText);
               toast.show();
               }
            }
         }
      }
   
   private Playlist.ShuffleMode getShuffleMode()
      {
      // Shuffle is disabled; the mode is always sequential.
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
   
   private void saveScrollPosition()
      {
      int firstVisibleItem = 0;
      
      if (layoutManager != null)
         {
         // NO_POSITION, for example with an empty list, is stored as row 0. getPreferences is the
         // activity's own preferences file, separate from SHAREDPREFS_KEY.
         firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
            firstVisibleItem = 0;
            }
         
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
               {
               editor.putInt("listIndex", firstVisibleItem);
               editor.commit();
               }
            }
         }
      }
   
   private boolean isPlayingThisPlaylist()
      {
      // True only when both exist and the service's playlist is the same list by isSameAs, not
      // necessarily the same object.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
      }
   
   private void refreshList()
      {
      if (recyclerView != null)
         {
         // The first call creates the adapter; later calls only swap the playlist into it, which
         // keeps its listeners.
         if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269523));
            }
         else
            {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
               {
               adapter.setPlaylist(playlist);
               }
            }
         
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
            {
            // Scrolls to the row saved by saveScrollPosition, or row 0 if none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
               {
               layoutManager.scrollToPosition(listIndex);
               }
            }
         
         if (pendingPlayback && playlist != null && audioService != null)
            {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist. A pause on this list is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
               {
               playTrack(0);
               }
            pendingPlayback = false;
            }
         }
      }
   
   // Hands a newly loaded playlist to the service, keeping the current track where it can be found.
   private void syncServicePlaylist(Playlist newPlaylist)
      {
      if (audioService != null && newPlaylist != null)
         {
         // With no service playlist, the new list is handed over as is, with no index or position
         // carried across.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
            {
            Playlist.prepare();
            // When the service playlist equals the activity's playlist, the index step is skipped.
            // When the service plays an unrelated list, the method returns and the service keeps
            // that list.
            if (!servicePlaylist.equals(playlist))
               {
               if (!servicePlaylist.isSameAs(newPlaylist))
                  {
                  return;
                  }
               // The service's current index is trusted only if that entry matches the service's
               // current item. Otherwise the item is looked up in the new list, first as an item
               // and then by URL. For example, index 4 holding another item leads to a search.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                  {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                     {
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
               // Only a valid index is applied, so -1 keeps the new list's own current index.
               if (newPlaylist.isValidIndex(index))
                  {
                  newPlaylist.setCurrentIndex(index);
                  }
               }
            // The playback position is copied in every branch that reaches here, so resuming
            // continues from the same point.
            newPlaylist.position = audioService.getPosition();
            }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 1;
         }
      }
   
   private boolean isCachedFileStillPresent(String uri)
      {
      // False for a missing service or an empty URI. Otherwise it checks that the service's path
      // for the URI exists on disk.
      return audioCacheService != null && uri != null && uri.length() > 0
             && new File(audioCacheService.getPath(uri)).exists();
      }
   
   /**
    * Kept only so onStop can cancel a running sync.
    */
   private CacheSyncTask cacheSyncTask;
   
   
   private void loadPlaylist(long maxAgeMilliseconds)
      {
      // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
      // PlaylistManagerReceiver call expandPlaylist.
      Intent loadPlaylist = new Intent("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.action.LOAD", null, this,
             Audio269523_PlaylistManager.class);
      loadPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", Audio269523_playlist_file);
      loadPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(loadPlaylist);
      }
   
   private void expandPlaylist()
      {
      // The application context is used so the request does not hold this activity.
      Intent expandPlaylist = new Intent("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
             Audio269523_PlaylistManager.class);
      
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = audio_path + "/" + audio_playlist_guid;
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      // An empty playlist with the shared id and current modes is placed in the manager's static
      // slot before EXPAND is sent. The manager fills it from the four array ids and saves it
      // afterwards.
      Playlist newPlaylist = builder.build();
      
      Audio269523_PlaylistManager.setCurrentPlaylist(newPlaylist);
      
      expandPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269523_track_files);
      expandPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269523_track_titles);
      expandPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269523_track_descriptions);
      expandPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269523_track_types);
      expandPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", Audio269523_playlist_file);
      expandPlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandPlaylist);
      
      // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
      // ERROR_EXPANDING.
      startRefreshing();
      }
   
   private void savePlaylistToFile()
      {
      Intent savePlaylist = new Intent("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.action.SAVE", null, this,
             Audio269523_PlaylistManager.class);
      savePlaylist.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", Audio269523_playlist_file);
      
      // The manager saves whatever playlist sits in its static slot, so this must be set before
      // the SAVE intent is started.
      Audio269523_PlaylistManager.setCurrentPlaylist(playlist);
      
      startService(savePlaylist);
      }
   
   /**
    * Requests WRITE_EXTERNAL_STORAGE permission if necessary, and defers the user action until permission has been given.
    */
   private void setRingtoneWithPermission(int type, int position)
      {
      // Kept so the dialog and permission callbacks can finish the request later.
      pendingRequestType = type;
      pendingPosition = position;
      
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
         {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
                  {
                  switch (which)
                     {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the sound type, which lets
                        // onRequestPermissionsResult pick the ringtone type without another field.
                        ActivityCompat.requestPermissions(Audio269523.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                               pendingRequestType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestType = -1;
                        pendingPosition = -1;
                        break;
                     }
                  }
            }, new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialogInterface)
                  {
                  pendingRequestType = -1;
                  pendingPosition = -1;
                  }
            });
            }
         else
            {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
         }
      else
         {
         // With storage permission already granted, the sound is set at once and the pending
         // values are cleared.
         switch (type)
            {
            case 1:
               setAsSound(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
            }
         
         pendingRequestType = -1;
         pendingPosition = -1;
         }
      }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
      {
      // The request code is the sound type chosen in setRingtoneWithPermission. An empty
      // grantResults, as when the request is interrupted, sets nothing.
      switch (requestCode)
         {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
               setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
               }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
               setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
               }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
               setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
               }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      
      // The pending request is always cleared, whether the permission was granted or not.
      pendingRequestType = -1;
      pendingPosition = -1;
      }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
      switch (requestCode)
         {
         // Coming back from the write-settings screen, the check is repeated. If it now passes,
         // the stored request goes on to the storage permission step; otherwise it is dropped.
         case RESULT_WRITE_SETTINGS:
            if (canWriteSettings())
               {
               if (pendingRequestType != -1 && pendingPosition != -1)
                  {
                  setRingtoneWithPermission(pendingRequestType, pendingPosition);
                  }
               }
            else
               {
               pendingRequestType = -1;
               pendingPosition = -1;
               }
            break;
         default:
            break;
         }
      
      super.onActivityResult(requestCode, resultCode, data);
      }
   
   private boolean canWriteSettings()
      {
      // Below API 23 (M) there is no runtime check, so writing settings counts as allowed.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
      }
   
   private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
      {
      // The same click listener serves OK and Cancel and tells them apart by the button constant.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
      }
   
   private boolean isPhoneDevice()
      {
      boolean isPhone = true;
      
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null)
         {
         // Only PHONE_TYPE_NONE marks a device without telephony. A missing TelephonyManager is
         // treated as a phone.
         if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
            isPhone = false;
            }
         }
      
      return isPhone;
      }
   
   private void requestWriteSettings(final int type, int position)
      {
      pendingRequestType = type;
      pendingPosition = position;
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
            {
            switch (which)
               {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the system screen that grants this package permission to write settings.
                  // The answer comes back in onActivityResult with RESULT_WRITE_SETTINGS.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:" + "com.gardetra.koleksiringtonenokia"));
                  startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestType = -1;
                  pendingPosition = -1;
                  break;
               }
            }
      }, new DialogInterface.OnCancelListener()
      {
         public void onCancel(DialogInterface dialogInterface)
            {
            pendingRequestType = -1;
            pendingPosition = -1;
            }
      });
      }
   
   /**
    * The preferences file for the repeat mode, separate from the activity preferences that hold
    * listIndex.
    */
   private static final String SHAREDPREFS_KEY = "com.gardetra.koleksiringtonenokia.SoundBoardActivity";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   
   private static final int RESULT_WRITE_SETTINGS = 50;

   private static String getEventName()
      {
      String activityTypeForAnalytics = "Soundboard";
      
      // Lowercases "Soundboard" into "soundboard_event".
      String eventName = activityTypeForAnalytics.toLowerCase() + "_event";
      return eventName;
      }
   
   private void startRefreshing()
      {
      // Without a menu item yet, the request is only remembered, and onCreateOptionsMenu starts
      // the spinner.
      if (refreshMenuItem != null)
         {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
         }
      else
         {
         startProgressWhenReady = true;
         }
      }
   
   private void stopRefreshing()
      {
      // Clears the spinner view and any deferred request.
      if (refreshMenuItem != null)
         {
         MenuItemCompat.setActionView(refreshMenuItem, null);
         }
      startProgressWhenReady = false;
      }
   
   /**
    * Receives the playlist manager's results and installs the delivered playlist as the shared
    * field.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         
         if ("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            // playWhenReady is decided against the old playlist, before it is replaced: it is true
            // when the service has no playlist or plays the same list.
            boolean playWhenReady = false;
            if (audioService != null)
               {
               if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                  {
                  playWhenReady = true;
                  }
               }
            // The stored modes override whatever the loaded file held.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            // The loaded list is taken from the manager's static slot, not from the intent.
            Playlist loadedPlaylist = Audio269523_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
               {
               playlist = loadedPlaylist;
               
               // Set RepeatMode and ShuffleMode, which were saved independently of the Playlist.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               // Order matters: the service is synced first, then the rows are refreshed, then the
               // list is written back to its file.
               syncServicePlaylist(playlist);
               
               refreshList();
               savePlaylistToFile();
               
               if (playWhenReady)
                  {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
                  }
               }
            }
         else if ("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            // A failed or too-old load falls back to building the list again.
            expandPlaylist();
            }
         
         else if ("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            // Same steps as a load, but the list is not saved here, since the expand request
            // already asked the manager to save.
            boolean playWhenReady = false;
            if (audioService != null)
               {
               if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                  {
                  playWhenReady = true;
                  }
               }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            
            Playlist loadedPlaylist = Audio269523_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
               {
               playlist = loadedPlaylist;
               
               // Set RepeatMode and ShuffleMode, which were saved independently of the Playlist.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               
               syncServicePlaylist(playlist);
               
               refreshList();
               if (playWhenReady)
                  {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 1;
                  }
               }
            
            stopRefreshing();
            }
         else if ("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
         
         else if ("com.gardetra.koleksiringtonenokia.Audio269523.PlaylistManager.broadcast.ERROR".equals(action))
            {
            String statusText = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
            if (statusText != null)
               {
               // valueOf throws IllegalArgumentException for a status name PlaylistStatus does not
               // define.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status)
                  {
                  // Only an expansion error needs handling here, because it is the only one with a
                  // spinner to stop.
                  case ERROR_EXPANDING:
                     stopRefreshing();
                     break;
                  default:
                     break;
                  }
               }
            }
         }
   }
   
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         
         // Broadcasts about another screen's playlist are dropped, so they never redraw this list.
         if (isPlayingThisPlaylist() == false)
            {
            return;
            }
         
         if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action))
            {
            
            // A state change redraws every row so play and pause indicators follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               {
               adapter.notifyDataSetChanged();
               }
            }
         else if ("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
         else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action))
            {
            // Position updates apply only while a seek bar is attached. The time text shows the
            // same position through TimeFormatter.
            if (seekBar != null)
               {
               int seekPos = intent.getIntExtra("com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPos);
               
               if (currentTimeView == null)
                  {
                  currentTimeView = findViewById(R.id.time_current);
                  }
               if (currentTimeView != null)
                  {
                  currentTimeView.setText(TimeFormatter.format(seekPos));
                  }
               }
            }
         else if ("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action))
            {
            }
         else if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action))
            {
            String errorMessageText = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
            if (errorMessageText != null)
               {
               // Errors are shown in the track_title view and kept in statusText for saved state.
               setStatusText(errorMessageText);
               }
            }
         }
   }
   
   private void setStatusText(String statusText)
      {
      // Stored first, so the text survives recreation even when the view is not found.
      this.statusText = statusText;
      
      if (trackTitleView == null)
         {
         trackTitleView = findViewById(R.id.track_title);
         }
      if (trackTitleView != null)
         {
         trackTitleView.setText(statusText);
         }
      }
   
   private void playTrack(int position)
      {
      if (playlist != null)
         {
         // The current index moves even when the service is missing, so the row is still marked.
         playlist.setCurrentIndex(position);
         }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      // The item comes from the adapter. Without an adapter nothing plays.
      AudioItem audioItem = (adapter == null ? null : (AudioItem) ((AudioListAdapter) adapter).getItem(position));
      if (audioItem != null)
         {
         if (audioService != null)
            {
            // The service gets the whole playlist and plays the index in the intent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                   audioService.getClass());
            audioIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", position);
            startService(audioIntent);
            
            // Cleared so the next status update looks the view up again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind, so
            // audioService is filled in later.
            if (serviceBound == false)
               {
               bindRequested = true;
               bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
               }
            }
         }
      }
   
   private String getSoundTypeName(int ringtoneType)
      {
      String ringtoneTypeName;
      switch (ringtoneType)
         {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
         default:
            // Only the three RingtoneManager types used by setAsSound have names; any other value
            // throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      return ringtoneTypeName;
      }
   
   private void setAsSound(int position, int ringtoneType)
      {
      String state = Environment.getExternalStorageState();
      // External storage must be mounted before a track can be copied for use as a system sound.
      if (Environment.MEDIA_MOUNTED.equals(state))
         {
         if (playlist != null)
            {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
               {
               audioItem = playlist.getItem(position);
               }
            if (audioItem != null)
               {
               // Live streams cannot become system sounds, and the toast names the chosen sound
               // type.
               if (audioItem.type.isLiveStream())
                  {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  }
               else
                  {
                  // Allow a user to set ringtone on a phone only.
                  if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                     {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     }
                  else
                     {
                     // SetRingtoneService gets the item, the playlist folder for asset paths and
                     // the type, and reports back through SetRingtoneReceiver.
                     Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                     setRingtoneServiceIntent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", audioItem);
                     setRingtoneServiceIntent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     setRingtoneServiceIntent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(setRingtoneServiceIntent);
                     }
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
      else
         {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         }
      }
   
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         // Both the success and the error action are received, and neither changes anything on
         // screen.
         if ("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
         else if ("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action))
            {
            }
         }
   }
   
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
         {
         }
   
   }
   
   /**
    * Reconciles cache entries with the files on disk and with the service's playback state, off
    * the main thread. The activity field must be set before execute, since doInBackground reads it
    * directly.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio269523 activity;
      
      @Override
      protected Object doInBackground(Object[] params)
         {
         boolean updated = false;
         // Nothing is checked without both a playlist and the cache service, and the result is
         // then false.
         if (activity.playlist != null && activity.audioCacheService != null)
            {
            boolean storageAvailable = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            
            if (activity.audioService != null)
               {
               boolean isPlayingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               
               // AudioItem.empty() stands in when the service plays another list, so matches()
               // below finds no current track.
               AudioItem currentItem = AudioItem.empty();
               if (isPlayingThisList)
                  {
                  currentItem = activity.audioService.getCurrentItem();
                  }
               // Now, update the list
               int itemCount = activity.playlist.size();
               for (int position = 0; position < itemCount && isCancelled() == false; position++)
                  {
                  final AudioItem item = activity.playlist.getItem(position);
                  if (item != null)
                     {
                     String itemUri = item.uri;
                     boolean isPlayingThisTrack = item.matches(currentItem);
                     
                     // Only URIs the cache already knows are checked. Other rows are skipped.
                     if (activity.audioCacheService.containsItem(itemUri))
                        {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        boolean fileExists = cacheItem.fileExists;
                        boolean cachedFileStillPresent = false;
                        // With storage available, a file-exists flag is kept only if the cached file
                        // still exists. Without storage, every file-exists flag is cleared.
                        if (storageAvailable && fileExists)
                           {
                           cachedFileStillPresent = activity.isCachedFileStillPresent(itemUri);
                           }
                        if (cachedFileStillPresent == false && fileExists)
                           {
                           activity.audioCacheService.setFileExists(itemUri, false);
                           updated = true;
                           }
                        CacheItem.State state = cacheItem.state;
                        // With auto-download on, queued items that are cacheable and not live start
                        // downloading without autoplay.
                        if (autoDownload && state == CacheItem.State.QUEUED)
                           {
                           if (item.isDownloadable() && item.type.isLiveStream() == false)
                              {
                              activity.audioCacheService.download(item.uri, false, false);
                              }
                           }
                        else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                           {
                           if (isPlayingThisList == false || isPlayingThisTrack == false)
                              {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.State.STOPPED);
                              updated = true;
                              }
                           }
                        }
                     // The current track's entry mirrors the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused. A stopped service leaves the entry as it is.
                     if (isPlayingThisList && isPlayingThisTrack)
                        {
                        // Synchronize state using just this current track.
                        if (activity.audioService.isPlaying())
                           {
                           if (activity.audioService.isStreaming())
                              {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.State.STREAMING);
                              updated = true;
                              }
                           else
                              {
                              activity.audioCacheService.setStatus(itemUri, CacheItem.State.PLAYING);
                              updated = true;
                              }
                           }
                        else if (activity.audioService.isPaused())
                           {
                           activity.audioCacheService.setStatus(itemUri, CacheItem.State.PAUSED);
                           updated = true;
                           }
                        }
                     }
                  }
               }
            else
               {
               // Without the audio service, only clear file-exists flags whose files are gone.
               int itemCount = activity.playlist.size();
               for (int position = 0; position < itemCount && isCancelled() == false; position++)
                  {
                  final AudioItem item = activity.playlist.getItem(position);
                  if (item != null)
                     {
                     String itemUri = item.uri;
                     
                     if (activity.audioCacheService.containsItem(itemUri))
                        {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        boolean fileExists = cacheItem.fileExists;
                        boolean cachedFileStillPresent = false;
                        if (storageAvailable && fileExists)
                           {
                           cachedFileStillPresent = activity.isCachedFileStillPresent(itemUri);
                           }
                        if (cachedFileStillPresent == false && fileExists)
                           {
                           activity.audioCacheService.setFileExists(itemUri, false);
                           updated = true;
                           }
                        }
                     }
                  }
               }
            }
         // Reports whether any entry changed, so onPostExecute redraws only when needed.
         return new Boolean(updated);
         }
      
      @Override
      protected void onCancelled()
         {
         }
      
      @Override
      protected void onPostExecute(Object result)
         {
         Boolean updated = (Boolean) result;
         // Runs on the main thread, so the adapter can be notified here.
         if (isCancelled() == false && updated)
            {
            if (activity.recyclerView != null)
               {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  {
                  adapter.notifyDataSetChanged();
                  }
               }
            }
         }
   }
   
   /**
    * Each run copies the service position to the seek bar and the time text. It posts itself again
    * after 1000 ms while playing, so it stops when playback stops or the seek bar is gone.
    */
   private Runnable progressUpdater = new Runnable() {
      public void run()
         {
         if (audioService != null)
            {
            if (seekBar != null)
               {
               int seekPosition = audioService.getPosition();
               // -1 means no position. The bar gets -1 and the text reads "0:00".
               if (seekPosition != -1)
                  {
                  seekBar.setProgress(seekPosition);
                  if (currentTimeView == null)
                     {
                     currentTimeView = findViewById(R.id.time_current);
                     }
                  if (currentTimeView != null)
                     {
                     currentTimeView.setText(TimeFormatter.format(seekPosition));
                     }
                  }
               else
                  {
                  seekBar.setProgress(seekPosition);
                  if (currentTimeView == null)
                     {
                     currentTimeView = findViewById(R.id.time_current);
                     }
                  if (currentTimeView != null)
                     {
                     currentTimeView.setText("0:00");
                     }
                  }
               
               if (audioService.isPlaying())
                  {
                  seekBar.postDelayed(progressUpdater, 1000);
                  }
               }
            }
         }
   };
   
   /**
    * Each tick flips the time view's visibility. blinkVisible starts false, so the first tick
    * hides the view and the second shows it.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(
          new Runnable() {
             public void run()
                {
                if (currentTimeView != null)
                   {
                   if (blinkVisible)
                      {
                      currentTimeView.setVisibility(View.VISIBLE);
                      }
                   else
                      {
                      currentTimeView.setVisibility(View.INVISIBLE);
                      }
                   blinkVisible = !blinkVisible;
                   }
                }
          });
   private boolean blinkVisible = false;
   
   @Override
   protected void onToolbarSwatchReady(int color, int colorCategory)
      {
      // -1 means no swatch color, and the previous toolbar color is kept.
      if (color != -1)
         {
         toolbarColor = color;
         }
      }
   
}
