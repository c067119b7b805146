/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources, and SAVE writes a playlist back.
 * Each step reports its result by broadcast. The three steps share the static currentPlaylist:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it. Status changes are kept in a volatile
 * field and committed to private SharedPreferences, so the static readStatus helpers can report
 * progress from any ContextWrapper. A CANCEL request is handled in onStartCommand on the main
 * thread, which flags the service and marks the current file or builder task cancelled.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269545_PlaylistManager extends IntentService {

	/**
	 * The builder for the current EXPAND, exposed so the main thread can call cancel on it in
	 * onStartCommand or onDestroy during a build.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;

	/**
	 * Holds the task of the most recent read or write; setting its state to CANCELLED from the
	 * main thread is how that task is stopped.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	/**
	 * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast as the reported reason, and by
	 * onDestroy to avoid cancelling a write.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by a CANCEL request and read on the worker thread; nothing resets
	 * it, so after a cancel each later LOAD or EXPAND on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared by all instances and exposed through the static getter and setter; it is not
	 * persisted, unlike the status.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns the playlist read from filename only if the read neither failed nor was cancelled
	 * and the file's age is between 0 and expiredMillisecs. Otherwise it returns null with STALE,
	 * NOT_FOUND or ERROR_LOADING, or with the status unchanged for a cancelled or failed read.
	 * Example: with expiredMillisecs 86400000 and a timestamp 1000 ms ahead of the clock, elapsed
	 * is -1000, so the result is STALE.
	 */
	private Playlist loadPlaylist( String filename, long expiredMillisecs ) {

		Playlist result = null;
		fileTask = new Playlist.PlaylistFile( );
		if( fileTask != null ) {

			try {

				// The current time is taken before reading, so the time spent reading is not added
				// to the age.
				long currentMillisecs = System.currentTimeMillis( );
				fileTask.read( this, filename );
				if( !fileTask.isCancelled( ) && !fileTask.hasFailed( ) ) {
					long elapsedMillisecs = currentMillisecs - fileTask.timestamp;
					// A non-positive maximum age disables the staleness check
					if( expiredMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > expiredMillisecs) ) {
						// The stale contents are not converted, so the caller gets null.
						updateStatus( PlaylistStatus.STALE );
					} else {
						result = fileTask.toPlaylist( this );
						updateStatus( PlaylistStatus.FRESH );
					}
				}
			} catch( FileNotFoundException fnfe ) {
				updateStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException ioe ) {
				ioe.printStackTrace( );
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * Gives the value last committed by updateStatus, or UNKNOWN when the key is absent. It works
	 * without a running service, and the stored text has to be a PlaylistStatus constant name for
	 * valueOf.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
	
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
			
		SharedPreferences sharedPrefs =
										contextWrapper.getSharedPreferences(
												"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager",
																							MODE_PRIVATE );
		if(	sharedPrefs != null &&
				sharedPrefs.contains( "STATUS" ) )
		
			playlistStatus =	PlaylistStatus.valueOf(
									sharedPrefs.getString( "STATUS",
																	PlaylistStatus.UNKNOWN.name( ) ) );

		return playlistStatus;
	}

	static Playlist getCurrentPlaylist( ) {
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper contextWrapper ) {

		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This helper and its two neighbours test the persisted status, not the in-memory field.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {

		PlaylistStatus playlistStatus = readStatus( contextWrapper );

		return playlistStatus == PlaylistStatus.LOADING ||
					playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {

		PlaylistStatus playlistStatus = readStatus( contextWrapper );

		return playlistStatus == PlaylistStatus.SAVING ||
					playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the reference read by EXPAND and SAVE.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * The superclass uses this name for its worker thread.
	 */
	public Audio269545_PlaylistManager( ) {

		super( Audio269545_PlaylistManager.class.getSimpleName( ) );
	}

	/**
	 * The only success path is a completed write, which sets SAVED and broadcasts PLAYLIST_SAVED
	 * with the filename; every other case falls through to the error report.
	 */
	private void savePlaylist( Playlist playlistOut, String filename ) {

		if( playlistOut != null &&
				filename != null &&
				!"".equals( filename ) ) {

			updateStatus( PlaylistStatus.SAVING );

			// Keeping the write task in fileTask lets a CANCEL mark it, while onDestroy skips it
			// because the status is SAVING.
			fileTask = new Playlist.PlaylistFile( playlistOut );
			if( fileTask == null ) {
				return;
			}

			try {

				fileTask.write( this, filename );

				updateStatus( PlaylistStatus.SAVED );

				Intent intent = new Intent( );
				intent.setAction(
						"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra(
						"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
										filename );
				sendBroadcast( intent );

				return;
			} catch( IOException ioe ) {

				ioe.printStackTrace( );
			}
		}

		// Reached on a null playlist, a null or empty filename, or an IOException from write.
		updateStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * The status is committed synchronously, so it is stored before the broadcast that follows,
	 * where other components read it through readStatus.
	 */
	private void updateStatus( PlaylistStatus newStatus ) {

		status = newStatus;

			SharedPreferences sharedPrefs =
											getSharedPreferences(
													"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager",
																											MODE_PRIVATE );
			if(	sharedPrefs != null ) {
		
				SharedPreferences.Editor editor =	sharedPrefs.edit( );
		
				if( editor != null ) {
		
					editor.putString( "STATUS", newStatus.name( ) );
					editor.commit( );
				}
			}
	}

	/**
	 * The STATUS extra carries the name of the status set just before the call, which is how
	 * receivers tell errors from cancellations; the other two extras are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {

		Intent intent = new Intent( );
		intent.setAction(
				"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(
				"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS",
								status.name( ) );
		if( filename != null ) {

			intent.putExtra(
					"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
									filename );
		}
		if( playlistId != null ) {

			intent.putExtra(
					"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID",
									playlistId );
		}
		sendBroadcast( intent );
	}

	@Override
	public void onCreate( ) {
	
		super.onCreate( );
	}

	@Override
	public void onDestroy( ) {
	
		// Stops a pending or running read on destroy, but never while the status is SAVING, so a
		// write is allowed to finish.
		if( status != PlaylistStatus.SAVING &&
					(fileTask != null &&
																		(fileTask.isPending( ) ||
																			fileTask.isRunning( )) ) ) {
	
				fileTask.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}

		if( expandTask != null &&
					expandTask.isRunning( ) ) {

				expandTask.cancel( );
		}

		super.onDestroy( );
	}

	/**
	 * Called on the worker thread for each queued intent in turn; a null intent or an unlisted
	 * action is ignored.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {

		if( intent != null ) {

			String action = intent.getAction( );

			if( "com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.action.LOAD".equals( action ) ) {

				// LOADING stays as the final status only when the read reports failure without
				// throwing.
				updateStatus( PlaylistStatus.LOADING );
				final String filename =
						intent.getStringExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME" );
				// The 86400000 ms default allows one day; a value of 0 or less accepts any file
				// age.
				long expiredMillisecs =
						intent.getLongExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
																		86400000L );
				if( filename != null && !"" .equals( filename ) ) {

					Playlist playlistIn = loadPlaylist( filename, expiredMillisecs );

					// Si la tarea de carga fue cancelada, no envio ni el broadcast
					// PLAYLIST_LOADED ni el broadcast PLAYLIST_NOT_LOADED...
					if( cancelled ||
								(fileTask != null &&
									fileTask.isCancelled( )) ||
										(expandTask != null &&
											expandTask.isCancelled( )) ) {
						updateStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else
						if( playlistIn != null ) {

							Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction(
									"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before the broadcast, so receivers see the loaded playlist
							// through getCurrentPlaylist.
							setCurrentPlaylist( playlistIn );
							broadcastIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
													filename );
							sendBroadcast( broadcastIntent );
						} else {

							// Sent for a stale, missing or unreadable file; the STATUS extra holds
							// STALE, NOT_FOUND, ERROR_LOADING or LOADING.
							Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction(
									"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS",
													status.name( ) );
							broadcastIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
													filename );
							sendBroadcast( broadcastIntent );
						}

				} else {

					// No file is read for a null or empty filename.
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			} else if( "com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.action.EXPAND".equals( action ) ) {
				
				// Fails unless an earlier LOAD or setCurrentPlaylist left a current playlist.
				updateStatus( PlaylistStatus.EXPANDING );
				final Playlist playlistIn = getCurrentPlaylist( );
				Playlist playlistOut = null;

				if( playlistIn != null ) {

					String playlistId = playlistIn.id;
					// A missing resource ID extra becomes 0; all four IDs must refer to string
					// arrays, because each is passed to getStringArray.
					int filesResId =
							intent.getIntExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId =
							intent.getIntExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId =
							intent.getIntExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId =
										intent.getIntExtra(
												"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String filename =
							intent.getStringExtra( "com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME" );
					// A null filename passes the empty-string test, so only the extra decides, and
					// the later save reports ERROR_SAVING.
					boolean save =
							!"" .equals( filename ) &&
								intent.getBooleanExtra(
										"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// With the flag set nothing is built; expandTask becomes null and playlistOut
					// stays null, so no other branch below sends a second broadcast.
					if( cancelled ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistIn.id );
						expandTask = null;
					} else {
						if( playlistIn != null ) {
							Resources resources = getResources( );
							if( resources != null ) {

								// The builder starts from the current id and title, copies the
								// other metadata fields, and adds tracks from the four arrays.
								expandTask = new Playlist.PlaylistBuilder( playlistIn.id, playlistIn.title );

								if( expandTask != null ) {

									String[] filesArray = resources.getStringArray( filesResId );
									String[] titlesArray = resources.getStringArray( titlesResId );
									String[] descriptionsArray = resources.getStringArray( descriptionsResId );
									String[] trackTypesArray = resources.getStringArray( trackTypesResId );
									Playlist.PlaylistBuilder builder = expandTask;
									builder.annotation = playlistIn.annotation;
									builder.info = playlistIn.info;
									builder.creator = playlistIn.creator;
									builder.image = playlistIn.image;
									playlistOut =
												builder.addTracks( filesArray, titlesArray, descriptionsArray, trackTypesArray ).
																																build( );
								}
							}
						}
					}
					// Si la tarea de expansion fue cancelada, solo se envia el broadcast de error
					if( expandTask != null &&
											expandTask.isCancelled( ) ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else
						if( playlistOut != null ) {

						// The expanded playlist replaces the shared one before PLAYLIST_EXPANDED
						// goes out with its id; an optional save then moves the status past
						// EXPANDED.
						updateStatus( PlaylistStatus.EXPANDED );
						if( playlistOut != null ) {

							Intent broadcastIntent = new Intent( );
							broadcastIntent.setAction(
									"com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( playlistOut );
							broadcastIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID",
													playlistOut.id );
							sendBroadcast( broadcastIntent );
						}

						if( save ) {

							savePlaylist( playlistOut, filename );
						}
					} else if( !cancelled ) {

						// No playlist came out of the build and no cancel was flagged.
						updateStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					// Without a current playlist the error carries no filename or id.
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}

			} else if( "com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.action.SAVE".equals( action ) ) {

				// Writes the shared playlist as it is now; a null playlist or a missing filename
				// ends with ERROR_SAVING.
				updateStatus( PlaylistStatus.SAVING );
				savePlaylist(
						currentPlaylist,
								intent.getStringExtra(
										"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME" ) );
			} else if( "com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.action.CANCEL".equals( action ) ) {

				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent enters the queue, so a CANCEL takes effect on the
	 * running task at once instead of after it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {

		if( intent != null ) {

			String action = intent.getAction( );
			if( "com.gardetra.koleksiringtonenokia.Audio269545.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelled = true;
				if( fileTask != null ) {
					fileTask.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if( expandTask != null ) {
					expandTask.cancel( );
				}

				// onDestroy then cancels any task still running; the intent is still passed to
				// super.
				stopSelf( );
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

}
