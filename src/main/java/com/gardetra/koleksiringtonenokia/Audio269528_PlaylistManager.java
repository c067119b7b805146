/*
 * Runs playlist load, expand and save jobs for one audio item on a background queue, one intent at
 * a time, and reports each outcome by broadcast. LOAD reads a stored file into the static
 * loadedPlaylist if the file is recent enough. EXPAND rebuilds that playlist with tracks taken
 * from four string-array resources and can save it afterwards, and SAVE writes loadedPlaylist to a
 * file. Every status change is also committed to private SharedPreferences, so other components
 * can poll it through the static status helpers. CANCEL is acted on in onStartCommand, as the
 * intent arrives, by flagging the reader, writer or builder that is currently held.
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

public class Audio269528_PlaylistManager extends IntentService
{
	/**
	 * The ID goes into PREFIX, so action, broadcast and preference names are unique to this audio
	 * item. EXTRA_PREFIX leaves it out, so extra keys are identical to those of
	 * Audio269530_PlaylistManager.
	 */
	private static final int ID 				= 269528; // com.gardetra.koleksiringtonenokia.Audio<ID> = com.gardetra.koleksiringtonenokia.Audio269528
	
	private static final String BASENAME 		            = "PlaylistManager";
	private static final String APPNAME 		            = "com.gardetra.koleksiringtonenokia";
	private static final String PREFIX			            = APPNAME + ".Audio" + ID + "." + BASENAME;
	private static final String EXTRA_PREFIX	            = APPNAME + "." + BASENAME;
	private static final String ACTION_LOAD		            = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND	            = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE		            = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL	            = PREFIX + ".action.CANCEL";
	private static final String EXT_FILENAME 	            = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXT_STATUS 		            = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXT_PLAYLIST_ID             = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXT_MAX_AGE_MILLISECS       = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; // When loading, extract the Max Age param, default to one day
	private static final String EXT_FILES_RES_ID 	        = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXT_TITLES_RES_ID 	        = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXT_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXT_TRACK_TYPES_RES_ID 	    = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXT_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_LOADED	        = PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOTLOADED	        = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED	        = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED		        = PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR		        = PREFIX + ".broadcast.ERROR";
		
	/**
	 * Static, so a playlist loaded by one service instance stays available to later instances and
	 * to callers of getLoadedPlaylist. EXPAND and SAVE both work on this value, so a LOAD (or
	 * setLoadedPlaylist) must come first.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Holds whichever reader or writer ran last. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
		
	private volatile Playlist.PlaylistBuilder playlistExpander = null;

	    
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD and EXPAND jobs
	 * handled by this instance take their cancelled branches.
	 */
	private volatile boolean cancelled = false;

	// Note that this will be an INTERNAL status
	// Can only be accessed from this app
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
		
	public Audio269528_PlaylistManager() 
	{
	    super("Audio269528_PlaylistManager"); // worker thread name, for debugging
	}
	
	/**
	 * Returns the parsed playlist only when the read neither fails nor is cancelled and the file
	 * is fresh enough. A failed or cancelled read returns null without touching status. Age is
	 * measured from a clock reading taken before the read. With the default maxAge of 86,400,000
	 * ms, a file stamped two hours earlier is 7,200,000 ms old, which is within the limit, so the
	 * result is FRESH. A timestamp in the future gives a negative age and STALE, and a maxAge of 0
	 * or below accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge_millisecs) 
	{
		Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) try 
		{
			final long now_millisecs = System.currentTimeMillis();
			playlistFile.read(this, filename);
			
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
			{ // Cancelled or failed, nothing to load
			}
			else
			{ // Not cancelled, load content
				final long millisecs_since_lastmod = now_millisecs - playlistFile.timestamp;
				if ((maxAge_millisecs <= 0) || ((millisecs_since_lastmod >= 0) && (millisecs_since_lastmod <= maxAge_millisecs)))
				{
					result = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else setStatus(PlaylistStatus.STALE);
			}
		} 
        catch (final FileNotFoundException e) 
        {
			// A missing file gets its own NOT_FOUND status rather than ERROR_LOADING, and no stack
			// trace is printed.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
        catch (final IOException e) 
        {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
    /**
     * Reads the status last committed by setStatus from the preferences file named after PREFIX,
     * so it works from any component without a running service. It returns UNKNOWN when nothing is
     * stored. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX,Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    	
	static void setLoadedPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it wraps the playlist in a new PlaylistFile, which replaces
	 * playlistFile so that a CANCEL marks the writer. It broadcasts SAVED with the filename once
	 * write returns.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			
	        playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile != null) try 
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
			
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXT_FILENAME, filename);
				sendBroadcast(intent);
			} 
            catch (final IOException e) 
            {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
		
	/**
	 * Updates the field first and then commits synchronously, so readStatus already sees the new
	 * value when this returns. broadcastError sends the in-memory status, so it must be called
	 * after this.
	 */
	private void setStatus(final PlaylistStatus newStatus) 
	{
		status = newStatus;
	    final SharedPreferences prefs = getSharedPreferences(PREFIX,Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	            editor.putString("STATUS", status.name());
	            editor.commit();
	        }
	    }		
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, adding the filename and the playlist
	 * ID only when each is non-null. Receivers tell the kind of failure apart by that status.
	 */
	private void broadcastError(final String intendedFilename, final String intendedPlaylistID) 
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXT_STATUS, status.name());
		if (intendedFilename != null) intent.putExtra(EXT_FILENAME, intendedFilename);
        if (intendedPlaylistID != null) intent.putExtra(EXT_PLAYLIST_ID, intendedPlaylistID);
		sendBroadcast(intent);
	}
	
    /**
     * These helpers check persisted state, not a live service, so a LOADING, SAVING or EXPANDING
     * status left behind by a killed process keeps reporting busy until the next setStatus.
     */
    static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus crtStatus = readStatus(context);
        return (crtStatus == PlaylistStatus.LOADING) || (crtStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus crtStatus = readStatus(context);
        return (crtStatus == PlaylistStatus.SAVING) || (crtStatus == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() 
	{
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() 
	{
        // Force a cancellation in order to shutdown gently anything that is likely still running in another thread
		if (status != PlaylistStatus.SAVING) 
        { 
            // While status is SAVING the writer is left running so the file can be completed;
            // otherwise a running reader or writer is marked CANCELLED.
            if ((playlistFile != null) && playlistFile.isRunning()) playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
		// The expander is cancelled whatever the status, provided it reports that it is running.
		if ((playlistExpander != null) && playlistExpander.isRunning()) playlistExpander.cancel();

		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap within one instance. Each branch sets its starting status first so that
	 * pollers see the job as busy.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				Playlist newPlaylist = null;
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename         = intent.getStringExtra(EXT_FILENAME);
				// A missing max-age extra defaults to one day: 24 × 3600 × 1000 = 86,400,000 ms.
				final long maxAge_millisecs   = intent.getLongExtra(EXT_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
					
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else 
				{
					newPlaylist = loadPlaylist(filename, maxAge_millisecs);
					// Cancellation is checked before the result is used, so a cancel that arrives
					// during the read wins over a playlist that was already parsed. A cancelled
					// expander left over from an earlier EXPAND in this instance also counts.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if (newPlaylist != null) 
					{
						if (newPlaylist != null) 
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only here and after a successful
							// expansion, so a stale or failed load keeps the previous playlist
							// available.
							loadedPlaylist = newPlaylist;
							newIntent.putExtra(EXT_FILENAME, filename);
							sendBroadcast(newIntent);
						}
					} 
					else 
					{
						// A stale, missing or unreadable file ends here, and EXT_STATUS tells
						// which. After a read that reports failure, the status still says LOADING,
						// because loadPlaylist leaves status unchanged in that case.
						final Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_NOTLOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXT_STATUS, status.name());
						newIntent.putExtra(EXT_FILENAME, filename);
						sendBroadcast(newIntent);
					}
				} 
			} 
            else if (ACTION_EXPAND.equals(action)) 
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the last successfully loaded or expanded playlist, or from
				// one set through setLoadedPlaylist.
				playlist = loadedPlaylist;
				// If all is ok so far, then expand the playlist
				if (playlist != null) 
				{
					final String playlistID = playlist.id;

					// The four resource IDs name string arrays that are passed together to
					// addTracks. A missing extra reads as 0, which is never a valid resource ID,
					// so callers must pass all four.
					final int headerFile_resID	    	            = intent.getIntExtra(EXT_FILES_RES_ID, 0);
					final int headerTitle_resID			            = intent.getIntExtra(EXT_TITLES_RES_ID, 0);
					final int headerDescription_resID	            = intent.getIntExtra(EXT_DESCRIPTIONS_RES_ID, 0);
					final int headerTracktype_resID                 = intent.getIntExtra(EXT_TRACK_TYPES_RES_ID, 0);
					final String filename		        = intent.getStringExtra(EXT_FILENAME);
					// A null filename still passes the empty-string test, so with the flag set it
					// reaches savePlaylist and ends as ERROR_SAVING.
					final boolean saveAfter 	        = (!"".equals(filename) && intent.getBooleanExtra(EXT_SAVE_AFTER_EXPANDING, false));

					// A cancel seen before building reports CANCELLED_EXPANDING once and clears
					// both playlist and playlistExpander, so neither later branch sends a second
					// broadcast.
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						playlist = null;
						playlistExpander = null;
					}
					else if (playlist != null) 
					{
						final Resources resources = getResources();
						if (resources != null) 
						{
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) 
							{
								final String[] gotFiles = resources.getStringArray(headerFile_resID);
								final String[] gotTitles = resources.getStringArray(headerTitle_resID);
								final String[] gotDescriptions = resources.getStringArray(headerDescription_resID);
                                final String[] gotTracktypes = resources.getStringArray(headerTracktype_resID);

								// The builder is created with only the id and title, so the
								// remaining header fields are copied over before the tracks are
								// added and build runs.
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								playlist = playlistExpander.addTracks(gotFiles, gotTitles, gotDescriptions, gotTracktypes).build();
							} 
                            else // Failed creating the expander
							{
								playlist = null;
							}
						}
						else // No resources available
						{
							playlist = null;
						}
					}	
					// A cancel during addTracks() is checked before the result is used, so a partial
					// result is never published.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
					}
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) 
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so a receiver calling getLoadedPlaylist sees the new version.
							loadedPlaylist = playlist;
							newIntent.putExtra(EXT_PLAYLIST_ID, playlist.id);
							sendBroadcast(newIntent);
						}
						// The save runs on this same worker thread after EXPANDED is broadcast, so
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) 
						{
							savePlaylist(playlist,filename);
						}
					} 
					else if (!cancelled) 
					{
						// Reached when resources or the builder were unavailable. If cancelled is
						// set, the cancel branch above has already reported.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				}
				else // No loaded playlist 
				{
					// Without a loaded playlist there is nothing to expand, and the error
					// broadcast carries neither a filename nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} 
            else if (ACTION_SAVE.equals(action)) 
			{
				// SAVING is set before validation, so pollers see the job as busy even when
				// savePlaylist then rejects its input.
				setStatus(PlaylistStatus.SAVING);				
				final String filename		= intent.getStringExtra(EXT_FILENAME);
				savePlaylist(loadedPlaylist,filename);
			} 
            else if (ACTION_CANCEL.equals(action)) 
			{
				// Not really doing anything here
			}
		} 
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL can flag
	 * the job the worker is running right now. The CANCEL intent is still queued, and its
	 * onHandleIntent branch does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				// Flags whichever reader, writer or builder is held, then asks the service to
				// stop. Unlike onDestroy, this path marks the file as cancelled even during a
				// save.
				cancelled = true;
				if (playlistFile != null) 
				{
					playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (playlistExpander != null) 
				{
					playlistExpander.cancel();
				}
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			} 
            else 
			{
				return super.onStartCommand(intent, flags, startId);
			}
		} 
        else 
		{
			return super.onStartCommand(intent, flags, startId);
		}
	}
	
}
