/*
 * IntentService that loads a playlist file, expands the current playlist from string-array
 * resources and saves it, one action per intent, handled in order on the worker thread by
 * onHandleIntent. Results go out as broadcasts for loaded, not loaded, expanded, saved or error,
 * carrying the filename, the playlist id or the status. The in-memory playlist is the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. Each status change is written to a private SharedPreferences
 * file, which the static helpers read. CANCEL is caught in onStartCommand on the main thread, so
 * it can interrupt work already running.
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

/**
 * Handles loading, expanding and saving of playlists with an IntentService.
 */
public class Audio269516_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * Set on the main thread by CANCEL and read on the worker thread; nothing here clears it
	 * again.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy mark this loader or expander cancelled while
	 * the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the value setStatus writes to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio269516_PlaylistManager() {
		super( "Audio269516_PlaylistManager" );
	}

	/**
	 * Load the playlist from storage and return it to the caller
	 *
	 * @param filename
	 * @param maxAgeInMillisecs
	 * @return the playlist, or null if it is missing, stale or could not be read
	 */
	private Playlist loadPlaylist( String filename, long maxAgeInMillisecs ) {

		// Stays null on every path except a fresh, successful read.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();

		if ( playlistLoader != null ) {

			try {

				// The time is taken before the read, so the age is measured from when the load
				// started.
				final long currentTimestamp = System.currentTimeMillis();

				playlistLoader.read( this, filename );

				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {

					// Example with the default maximum age of 86400000 ms (24 hours): a file
					// stamped 25 hours ago is 90000000 ms old, so it is marked STALE and null is
					// returned.
					final long playlistAge = currentTimestamp - playlistLoader.timestamp;

					// If a maximum age has been supplied, a playlist older than it (or dated in the future) is thrown out,
					// else take what is there regardless
					if ( !( maxAgeInMillisecs > 0 ) || ( playlistAge >= 0 && playlistAge <= maxAgeInMillisecs ) ) {
						playlist = playlistLoader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					} else {
						setStatus( PlaylistStatus.STALE );
					}

				}

			} catch ( FileNotFoundException e ) {
				// Returning null with NOT_FOUND makes onHandleIntent broadcast 'not loaded' with
				// that status; a read that was cancelled or failed without throwing leaves the
				// status at LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

		}

		return playlist;

	}

	/***
	 * Helper method to allow callers to check the playlist manager status
	 *
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// The file name and the STATUS key must match the ones setStatus writes.
		final SharedPreferences sharedPrefs = context.getSharedPreferences( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager",
				Context.MODE_PRIVATE );

		if ( sharedPrefs != null && sharedPrefs.contains( "STATUS" ) ) {
			// setStatus stores name(), which valueOf turns back into the enum constant.
			playlistStatus = PlaylistStatus.valueOf( sharedPrefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}

		return playlistStatus;

	}

	static boolean isExpanding( ContextWrapper context ) {
		// Reports the status last written by setStatus, which can come from any service instance.
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading( ContextWrapper context ) {

		final PlaylistStatus playlistStatus = getStatus( context );
		// EXPANDING also counts as loading here, as it does for saving in isSaving.
		return ( playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING );

	}

	static boolean isSaving( ContextWrapper context ) {

		final PlaylistStatus playlistStatus = getStatus( context );
		return ( playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING );

	}

	/**
	 * Save the playlist to storage
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {

		// A null or empty filename goes straight to ERROR_SAVING and an error broadcast.
		if ( playlist != null && filename != null && !"".equals( filename ) ) {

			// With SAVING set, onDestroy leaves the file object alone.
			setStatus( PlaylistStatus.SAVING );

			// The write reuses the playlistLoader field, so CANCEL in onStartCommand can mark a
			// write cancelled as well.
			playlistLoader = new Playlist.PlaylistFile( playlist );

			if ( playlistLoader == null ) {
				return;
			}

			try {

				playlistLoader.write( this, filename );

				setStatus( PlaylistStatus.SAVED );

				// Broadcast 'playlist saved'
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", filename );

				sendBroadcast( broadcastIntent );

				// Returning here keeps a successful save out of the error path below.
				return;

			} catch ( IOException e ) {
				e.printStackTrace();
			}

		}

		// Else, no playlist or destination file, or the save failed
		setStatus( PlaylistStatus.ERROR_SAVING );
		// The filename may be null here, and broadcastError then leaves it out.
		broadcastError( filename, null );

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Stop any pending work, but leave a save in progress alone
		if ( status != PlaylistStatus.SAVING ) {
			// Only a file operation that is still pending or running is marked cancelled.
			if ( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
				playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}

		if ( playlistExpander != null && playlistExpander.isRunning() ) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent( Intent intent ) {

		if ( intent != null ) {

			final String action = intent.getAction();

			if ( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.LOAD".equals( action ) ) {

				// LOADING is recorded before the filename is checked, so even a bad request shows
				// up as loading for a moment.
				setStatus( PlaylistStatus.LOADING );

				final String playlistFilename = intent.getStringExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME" );
				// Defaults to 86400000 ms (24 hours); zero or a negative value makes loadPlaylist
				// accept a file of any age.
				final long maxAgeInMillisecs = intent.getLongExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L );

				if ( playlistFilename != null && !"".equals( playlistFilename ) ) {

					final Playlist loadedPlaylist = loadPlaylist( playlistFilename, maxAgeInMillisecs );

					// Don't bother with the callback event if an interrupt request was received
					if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() )
							|| ( playlistExpander != null && playlistExpander.isCancelled() ) ) {

						// Cancellation wins over any playlist that was read, and currentPlaylist
						// is left unchanged.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( playlistFilename, null );

					} else if ( loadedPlaylist != null ) {

						if ( loadedPlaylist != null ) {

							// Broadcast 'playlist loaded'
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", playlistFilename );
							sendBroadcast( broadcastIntent );

						}

					} else {

						// Broadcast 'playlist not loaded'
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
						// read stopped without an exception.
						broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", playlistFilename );

						sendBroadcast( broadcastIntent );

					}

				} else {

					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistFilename, null );

				}

			} else if ( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.EXPAND".equals( action ) ) {

				setStatus( PlaylistStatus.EXPANDING );

				// Takes a snapshot of the static field so the whole expansion works on one
				// playlist.
				final Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if ( basePlaylist != null ) {

					final String basePlaylistId = basePlaylist.id;

					// All four resource ids are needed, since each is passed to getStringArray.
					final int titlesResId = intent.getIntExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descrsResId = intent.getIntExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int typesResId = intent.getIntExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					final int filesResId = intent.getIntExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", 0 );

					final String filename = intent.getStringExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME" );
					// Only an empty filename turns the save off; with a null filename and the flag
					// set, savePlaylist still runs and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ( !( "".equals( filename ) ) && intent.getBooleanExtra(
							"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );

					if ( cancelled ) {

						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, basePlaylist.id );
						// Clearing the expander, with expandedPlaylist still null and cancelled
						// true, keeps the checks below from sending a second broadcast.
						playlistExpander = null;

					} else if ( basePlaylist != null ) {

						final Resources resources = getResources();

						if ( resources != null ) {

							// Stored in the field before building, so a CANCEL that arrives during
							// addTracks can call cancel() on it.
							playlistExpander = new Playlist.PlaylistBuilder( basePlaylist.id, basePlaylist.title );

							if ( playlistExpander != null ) {

								final String[] filenames = resources.getStringArray( filesResId );

								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descrsResId );

								final String[] trackTypesIds = resources.getStringArray( typesResId );

								final Playlist.PlaylistBuilder builder = playlistExpander;
								builder.creator = basePlaylist.creator;
								builder.info = basePlaylist.info;
								builder.annotation = basePlaylist.annotation;
								builder.image = basePlaylist.image;
								// The four arrays are handed over side by side, as filenames,
								// titles, descriptions and track type ids.
								expandedPlaylist = builder.addTracks( filenames, titles, descriptions, trackTypesIds ).build();

							}

						}

					}

					// Don't bother with the callback event if an interrupt request was received
					if ( playlistExpander != null && playlistExpander.isCancelled() ) {

						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, basePlaylistId );

					} else if ( expandedPlaylist != null ) {

						setStatus( PlaylistStatus.EXPANDED );

						if ( expandedPlaylist != null ) {

							// Broadcast 'playlist expanded'
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// currentPlaylist is replaced only when the expansion succeeds, and
							// before the broadcast goes out.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );

							sendBroadcast( broadcastIntent );

						}

						// The save follows the broadcast, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if ( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}

					} else if ( !cancelled ) {

						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, basePlaylistId );

					}

				} else {

					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );

				}

			} else if ( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.SAVE".equals( action ) ) {

				// savePlaylist sets SAVING again once its inputs pass the check.
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever currentPlaylist holds, which may be null; that ends in
				// ERROR_SAVING.
				this.savePlaylist( currentPlaylist, intent.getStringExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME" ) );

			} else if ( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Cancelling is handled in onStartCommand
			}

		}

	}

	private void broadcastError( String filename, String playlistId ) {

		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		// Sends the status at the time of the call, so callers must call setStatus first.
		broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null ) {
			broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistId != null ) {
			broadcastIntent.putExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		sendBroadcast( broadcastIntent );

	}

	private void setStatus( PlaylistStatus status ) {

		// The field update lets onDestroy see the status at once; the preferences copy is for
		// getStatus.
		this.status = status;

		// The status is kept in its own shared preferences so other processes can query it
		final SharedPreferences sharedPrefs = getSharedPreferences( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager",
				Context.MODE_PRIVATE );

		if ( sharedPrefs != null ) {

			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				// commit writes synchronously, so the stored status is in place before the
				// broadcast that follows it.
				editor.commit();
			}

		}

	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		if ( intent != null ) {

			final String action = intent.getAction();

			if ( "com.gardetra.koleksiringtonenokia.Audio269516.PlaylistManager.action.CANCEL".equals( action ) ) {

				cancelled = true;

				// Stop any running load/save and expansion right away rather than waiting for them to finish
				if ( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}

				if ( playlistExpander != null ) {
					playlistExpander.cancel();
				}

				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again if they are still active.
				stopSelf();

			}

		}

		// The superclass still queues the intent, and onHandleIntent does nothing for CANCEL.
		return super.onStartCommand( intent, flags, startId );

	}

}
