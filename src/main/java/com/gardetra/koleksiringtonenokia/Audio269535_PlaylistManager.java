/*
 * Background worker that loads a playlist from a named file, expands the current playlist with
 * tracks from string-array resources, and saves it back, reporting each outcome as a broadcast.
 * Intents carry the job in their action, and IntentService runs them one after another on a worker
 * thread. onStartCommand sees a CANCEL on the main thread and sets the volatile flag and the file
 * and builder states that the running job checks afterwards. The result lives in the static
 * currentPlaylist, shared by every instance and by callers of the static accessors. Each status
 * change is written to private shared preferences so other components can poll it through
 * readStatus and the three query helpers.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269535_PlaylistManager extends IntentService {

	/**
	 * File store used by the current load or save; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Builder of the running expand job, kept in a field so a cancel request can reach it while
	 * addTracks and build are running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status set; setStatus also persists it, and onDestroy and the
	 * broadcasts read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; no method here resets it, so LOAD and EXPAND jobs handled later by
	 * the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE work on it, and LOAD and
	 * EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	public Audio269535_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio269535_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status last committed by setStatus, from any context; gives UNKNOWN if the
	 * preferences or the STATUS key are absent. The stored text is an enum name because setStatus
	 * writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * Lets other components supply the base that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only while a load or an expand is the last recorded step; any other status gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Same test as above for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread when the service stops, including after a CANCEL calls stopSelf.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel the file operation while a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running store is marked; a finished one keeps its state.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}
		// The expand builder is stopped even during a save, since the SAVING guard above covers
		// only the file store.
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
	 * never overlap within this service; each job sets its status first so pollers see it as
	 * started.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME");
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, one day; a value of zero
				// or less turns the age check off in loadPlaylist.
				long maxAgeMilliSecs = intent.getLongExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the read because a CANCEL can arrive on the main thread while
					// loadPlaylist runs; any of the three signals wins over a playlist already
					// read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// A null result without cancel leaves STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING if the store failed without throwing; the broadcast
							// carries that status so receivers can tell them apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// Missing or empty filename; the error broadcast omits FILENAME when it is
					// null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds a new playlist from the current one; with none there is nothing
				// to expand and the job fails with no id.
				Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				String oldPlaylistId = null;
				if (basePlaylist != null) {
					oldPlaylistId = basePlaylist.id;
					// Callers must supply all four array ids; each defaults to 0, which names no
					// resource.
					int filesResId = intent.getIntExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A missing name also passes this test, so a requested save then reaches
					// savePlaylist with null and ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before this point skips the build; expander is cleared
					// so the test below cannot report the cancel a second time.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						expander = null;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the base id and title and copies creator,
							// info, annotation and image; it is stored in expander before the
							// arrays are read so a CANCEL can reach it.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.creator = basePlaylist.creator;
								builder.info = basePlaylist.info;
								builder.annotation = basePlaylist.annotation;
								builder.image = basePlaylist.image;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks or build shows in the builder's state and wins
					// over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else {
						// EXPANDED is set and the shared playlist replaced before the broadcast,
						// and the optional save runs after it, so receivers learn of the expansion
						// even if saving then fails.
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						}
						else if (!cancelled) {
							// A null result with no cancel, for example when getResources gave
							// null, is an expand error.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				}
				else {
					// No current playlist, so the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled, not when it
				// was sent.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file into a fresh store kept in playlistFile so a CANCEL can mark it, then judges
	 * freshness by the store's timestamp. Example: with the default limit of 86,400,000 ms and a
	 * timestamp 90,000,000 ms old, age exceeds the limit, so the result is null with STALE; a
	 * timestamp in the future gives a negative age and also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// now is taken before the read, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled or failed read that does not throw leaves playlist null and the
				// status at LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long lastModified = playlistFile.timestamp;
					long age = now - lastModified;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than a general load error; this
				// catch must stay before the IOException one, as Java rejects a subclass catch
				// after its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes through a new store held in playlistFile, with SAVING set so onDestroy leaves it
	 * alone. Success sets SAVED, broadcasts the filename and returns early; a null playlist, a
	 * null or empty name, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a readStatus
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS tells receivers which job failed and how, since filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
	 * once on the job the worker is running instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.gardetra.koleksiringtonenokia.Audio269535.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service brings onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, where a CANCEL does nothing more, and
		// returns the restart mode IntentService picks.
		return super.onStartCommand(intent, flags, startId);
	}

}
