/*
 * Shows a fixed set of sound clips in a list, plays them through a bound player service, and lets
 * the user set a clip as ringtone, notification or alarm sound, share text about it, or view its
 * track details. The playlist is either built straight from string-array resources or loaded and
 * expanded by a separate playlist manager service, whose broadcasts come back to
 * PlaylistManagerReceiver. When the player service connects, the activity either hands over its
 * playlist or adopts the service's matching one. Setting a sound runs as a chain: system-settings
 * grant, then storage grant, then SetRingtoneService, with pendingSoundType and pendingItemIndex
 * carrying the request across dialogs and callbacks. Track details use the legacy showDialog API:
 * a progress dialog starts a background fetch whose listener fills the trackInfo fields and opens
 * the info dialog. Those fields survive recreation through the saved-instance bundle.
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
 * Acts as its own click listener for the player buttons, and as the row-click and row context-menu
 * listener that refreshRecyclerAdapter passes into AudioListAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio269524 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	/**
	 * Permission request codes that also select the sound type in ensureStoragePermissionAndSet
	 * and come back unchanged in onRequestPermissionsResult. They must stay distinct from each
	 * other and from any code the superclass handles, because unknown codes are passed to super
	 * there.
	 */
	final static private int SET_RINGTONE_PERMISSION_STORAGE = 1;
	final static private int SET_NOTIFICATION_PERMISSION_STORAGE = 2;
	final static private int SET_ALARM_PERMISSION_STORAGE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the set-as chain
	 * only for this code.
	 */
	final static private int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refreshes it every time it is shown.
	 */
	final static private int DIALOG_TRACK_INFO = 2;
	final static private int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Each item's id is the row position, so onContextItemSelected
	 * dispatches on the group and reads the index from the id. onCreateItemContextMenu adds only
	 * the ringtone, notification, alarm, share and track-info groups, but every group listed here
	 * has a handler.
	 */
	final static private int CONTEXT_GROUP_RINGTONE = 1;
	final static private int CONTEXT_GROUP_NOTIFICATION = 2;
	final static private int CONTEXT_GROUP_ALARM = 3;
	final static private int CONTEXT_GROUP_SHARE = 4;
	final static private int CONTEXT_GROUP_GET_TRACK_INFO = 6;
	final static private int CONTEXT_GROUP_DOWNLOAD_THEN_PLAY = 11;
	final static private int CONTEXT_GROUP_DOWNLOAD = 12;
	final static private int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	final static private int CONTEXT_GROUP_PLAY = 14;
	final static private int CONTEXT_GROUP_START = 15;
	final static private int CONTEXT_GROUP_PAUSE = 16;
	final static private int CONTEXT_GROUP_STOP = 17;
	final static private int CONTEXT_GROUP_REMOVE = 18;
	final static private int CONTEXT_GROUP_DELETE = 19;

	/**
	 * Key for the first fully visible row; saveListScrollPosition writes it and
	 * refreshRecyclerAdapter scrolls back to it.
	 */
	final private static String KEY_LIST_INDEX = "listIndex";

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it which theme is active.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Player service taken from playerConnection. It is null until the connection arrives and is
	 * reset in onDestroy, so almost every use is guarded by a null check.
	 */
	private AudioService audioService;
	private Audio269524.AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection. When it is null, download and delete requests fall back to starting
	 * AudioCacheService with an intent instead of a direct call.
	 */
	private AudioCacheService audioCacheService;
	private Audio269524.SetRingtoneReceiver setRingtoneReceiver;
	private Audio269524.PlaylistManagerReceiver playlistManagerReceiver;
	// Syncs the cache states of the playlist items with the player and the
	// cached files.
	private Audio269524.CacheRefreshTask cacheRefreshTask;

	/**
	 * Content view of the track-info dialog, inflated once in onCreateDialog and filled again in
	 * onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
	 * reapplied once the dialog has laid out, so a rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog sections. A null or empty value hides that section together with
	 * its heading and separator line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. It is saved as a parcelable so the fetch can run again
	 * when the progress dialog is recreated after a configuration change.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch task. The progress dialog's cancel listener and onDestroy both cancel it;
	 * completion paths set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	// Metadata fetch tasks are not done when the same bad HTML would be
	// returned.
	volatile String lastBadHtml;
	/**
	 * True when the track resources call for the playlist manager. It gates saving in onStop and
	 * reloading in onRestart, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first row is played once the player connects or the adapter is refreshed with
	 * a service present; each of those paths clears it after one use.
	 */
	private boolean pendingAutoStart;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, kept only while needRefreshAction is true; showRefreshAction swaps a
	 * progress view onto it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can show it
	 * later; the flag is also saved across recreation.
	 */
	private boolean progressVisible;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * List shown by the adapter. It may be replaced by the service's matching playlist on connect,
	 * or by a playlist delivered from the playlist manager.
	 */
	private Playlist playlist;
	private CacheLoader cacheLoader;

	/**
	 * Views looked up lazily on first use. onStop clears seekBar and trackTitleView so that the
	 * next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;

	/**
	 * Resource id of the app name, looked up once in onCreate and used when share text would
	 * otherwise be empty.
	 */
	int appStringId = -1;
	/**
	 * Pending set-as request, with -1 meaning none. It outlives the permission dialogs and
	 * callbacks, and every exit path of the chain clears both fields.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single toast reused for repeat-mode messages, so a new message replaces the text of the
	 * previous one instead of queueing behind it.
	 */
	private Toast statusToast = null;
	private int defaultMaskA = -536870913;
	private int defaultMaskB = -536870913;
	/**
	 * serviceStartRequested is set as soon as bindService is called, so startAndBindService does
	 * not bind a second time before the connection arrives. onStop unbinds when either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Phase of the time-view blink, flipped on each tick of blinkTimer.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that constructs
	 * the activity; task callbacks use it for dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation. onPause compares the current rotation against it to tell a
	 * rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;

	/**
	 * When the player service connects, reconciles its playlist with this activity's one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {

			// The binder is cast to ServiceBinder and the service is read from its reference. If
			// that reference yields null, audioService stays null and the whole playlist step
			// below is skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A missing or empty service playlist is replaced by this one. If the service
				// already holds a different playlist that does not match, neither side changes.
				if (audioServicePlaylist == null
						|| audioServicePlaylist.size() == 0) {
					// Service does not yet have a playlist, so play the
					// activity-managed one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(updateCacheStatus());
				} else {
					// When both playlists describe the same tracks, the activity adopts the
					// service's instance, so the current index and state are shared, and the
					// adapter is pointed at it.
					if (playlist.isSameAs(audioServicePlaylist)) {
						// The service playlist matches this one, so use it.
						playlist = audioServicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(updateCacheStatus());
						updateCacheStatus();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				updateCacheStatus();

				// A pending autostart plays the first row once, then the flag is cleared so it
				// does not repeat.
				if (pendingAutoStart) {
					playTrackAt(0);
					pendingAutoStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, loads the cache index from the named data file; on disconnect, drops the loader
	 * so stale cache data is not used.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio269524_cache.dat");
			updateCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
			updateCacheStatus();
		}
	};

	// Toggles the visibility of the current time view.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Shows the view when blinkVisible is true and hides it otherwise, then flips the flag.
		// Starting from false, the first tick hides the view and the next one shows it.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time text once a second while playing.
	private Runnable seekUpdater = new Runnable() {
		// Reschedules itself only while the service reports playing, so the loop ends on its own
		// after a pause or stop. A position of -1 is passed to the seek bar unchanged and shown as
		// 0:00.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					// Without a seek bar, the hook is called instead and the loop does not
					// reschedule.
					updatePlayerControls();
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from only the parts that are present, appends the web
	 * URI when the item has one, and wraps the result in listening_to. Example: title Tone, no
	 * artist, album Hits, year Y gives "Tone (Hits, Y)". When the title is missing, the URI is
	 * used alone and every other part is skipped. A null item or an empty result returns "" so
	 * callers can substitute their own fallback.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		if (audioItem != null) {
			title = audioItem.title;

			// With no title, the URI stands in, and the artist, album, year and web-URI steps in
			// the else branch do not run.
			if (title == null || title.length() <= 0) {
				// Use the URI if there is no title
				title = audioItem.uri;

				if (title == null || title.length() <= 0) {
					title = "";
				}
			} else {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;

				if (artist == null || artist.length() <= 0) {
					hasArtist = false;
					artist = "";
				} else {
					hasArtist = true;
				}

				if (album == null || album.length() <= 0) {
					hasAlbum = false;
					album = "";
				} else {
					hasAlbum = true;
				}

				if (year == null || year.length() <= 0) {
					hasYear = false;
					year = "";
				} else {
					hasYear = true;
				}

				// The nesting joins only the present parts with ", ", so a missing artist never
				// leaves a leading comma inside the parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;

							if (hasYear) {
								title += ", " + year;
							}
						} else if (hasYear) {
							title += year;
						}
					}

					title += ")";
				}

				// The web URI goes after a space, or stands alone when the title text is empty.
				if (audioItem.hasWebUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}
			}
		}

		// An empty title gives an empty string rather than a bare "listening to" sentence.
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Storage step of the set-as chain. With storage permission already granted, it calls
	 * setMediaAs at once and clears the pending request. Otherwise it asks for the permission,
	 * first showing a rationale dialog when the platform advises one. The result reaches
	 * onRequestPermissionsResult with soundType as the request code. The pending fields are stored
	 * first because that callback reads the row index from them.
	 */
	private void ensureStoragePermissionAndSet(final int soundType, final int itemIndex) {
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					// The positive button requests the permission using pendingSoundType as the
					// code. Any other button clears the pending fields, so a later callback cannot
					// act on a stale index.
					@Override
					public final void onClick(
							final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Do nothing
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio269524.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingSoundType);
							break;
						default:
							// Do nothing
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				// Dismissing the rationale by back or by an outside touch also drops the request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialogInterface) {
						// Do nothing
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		} else {
			// Permission is granted.
			switch (soundType) {
			// Maps each request code to its RingtoneManager type. An unknown code sets nothing,
			// but the pending request is still cleared below.
			case SET_RINGTONE_PERMISSION_STORAGE:
				setMediaAs(itemIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_PERMISSION_STORAGE:
				setMediaAs(itemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION_STORAGE:
				setMediaAs(itemIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. Callers pass either 0 or
	 * one day (86,400,000 ms) as the age limit. Replies are handled by PlaylistManagerReceiver,
	 * which listens for the loaded and not-loaded actions.
	 */
	private void loadPlaylist(long maxFileAgeMillis) {
		Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.action.LOAD", null,
				this, Audio269524_PlaylistManager.class);
		intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
				"Audio269524_playlist.json");
		intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxFileAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. The title gets the stream's current song after a
	 * blank line, and the shoutcast section lists status, listener counts, peak, maximum and
	 * bitrate, one per line. A null argument, or the very object returned by StreamInfo.empty(),
	 * yields only the item title and no shoutcast text. Artist, album and year are always cleared
	 * here.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {

		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String newLine = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title +
						newLine + newLine
						+ streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = (streamInfo.online != 0 ? getString(
					R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline))
					+ newLine
					+ getString(R.string.metadata_current_listeners,
					streamInfo.currentListeners,
					streamInfo.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners,
					streamInfo.peakListeners)
					+ newLine + getString(
							R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ newLine
					+ getString(R.string.metadata_bitrate,
							streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Called from the metadata listener and from onPrepareDialog. It clears the task state at
	 * once, then posts the dialog switch to the handler, so the progress dialog is removed and the
	 * info dialog shown on the handler's thread with a reset scroll offset.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, streamInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its enum name under
	 * REPEAT_MODE in a shared preferences file that getRepeatMode reads back. When non-empty text
	 * is given, it shows that text in the reused toast. Menu callers pass null so no toast
	 * appears.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences(
				"com.gardetra.koleksiringtonenokia.SoundBoardActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next repeat tap reads the value just stored.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(toastText);
				statusToast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * the dialog by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// No-op hook; always returns false.
	private static boolean updatePlayerControls() {
		return false;
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty, and the path the
	 * service maps it to exists on disk.
	 */
	private boolean hasCachedFile(final String fromUri) {
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getPath(fromUri)).exists();
	}

	// Don't get stuck in an infinite loop of getting HTML that can't be
	// parsed by repetitively clicking on a track to show the info dialog.
	// Instead, check to make sure that the HTML retrieved doesn't contain
	// the same bad content as last time.
	private boolean isNewBadHtml(final String html) {
		// A null URI returns false, so an item without a URI never starts a metadata fetch.
		return html != null
				&& !html.equals(lastBadHtml);
	}

	/**
	 * First step of the set-as chain when the app may not change system settings. After a confirm
	 * dialog, it opens the system write-settings screen for this package. onActivityResult then
	 * re-checks the grant and continues with ensureStoragePermissionAndSet using the stored
	 * pending fields. Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int itemIndex) {
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(
					final DialogInterface dialog,
					final int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					// Do nothing
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app directly rather than
					// the general list.
					intent.setData(Uri.parse("package:com.gardetra.koleksiringtonenokia"));
					startActivityForResult(intent,
							REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					// Do nothing
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(
					final DialogInterface dialogInterface) {
				// Do nothing
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Hands the given playlist to the service while keeping playback in place. If the service
	 * holds a different playlist that does not match, it returns without changes. Otherwise it
	 * finds the playing track in the new list, copies the playback position, and installs the
	 * list. With no service playlist, the new one is installed as is.
	 */
	private void syncPlaylistToService(final Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.prepare();

				// At both call sites the field is assigned just before the call, so this.playlist
				// and the parameter are the same object here.
				if (!audioServicePlaylist.equals(this.playlist)) {
					// The playlist currently managed by the service is not the
					// same as the
					// activity-managed one, so determine if they match well
					// enough to keep.
					if (!audioServicePlaylist.isSameAs(playlist)) {
						return;
					}

					// Update the current position of the same track in the
					// new playlist
					int currentIndex = audioServicePlaylist
							.getCurrentIndex();

					// The service index is reused only if it still points at the item being
					// played. Example: index 2 holding the playing item gives 2. If index 2 holds
					// something else, the new list is searched by item, then by URI, and a match
					// at 4 gives 4.
					if (currentIndex == -1
							|| !AudioItem.areSame(
									audioServicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							// Try to find the old current item in the other
							// playlist, first by
							// item and then by URI.
							currentIndex = playlist.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = playlist
										.indexOfUrl(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// The position is copied even when the service playlist equals this one, so the
				// list always carries the live position.
				playlist.position = audioService.getPosition();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the title view. The view is looked up
	 * on first use because onStop and playTrackAt drop the cached reference.
	 */
	private void setStatusText(final String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	// No-op hook; always returns false.
	private static boolean updateNowPlayingText() {
		return false;
	}

	/**
	 * Sets the playlist's current index first. Then, if the adapter has an item at that index and
	 * the service is connected, it installs the playlist with autoplay off and sends a play intent
	 * carrying the index. Without a service, only the index changes and nothing plays.
	 */
	private void playTrackAt(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Drops the cached title view so the next status update looks it up afresh.
			trackTitleView = null;

			// Marking the start as requested keeps startAndBindService from binding a second time.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent,
						playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Final step of the set-as chain. It requires mounted external storage, a playlist and a valid
	 * row, refuses live streams, and refuses ringtones on devices without telephony. It then
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 * Each refusal is reported with a long toast.
	 */
	private void setMediaAs(final int itemIndex, final int soundType) {
		if (Environment.MEDIA_MOUNTED.equals((Environment
				.getExternalStorageState()))) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						// isPhoneDevice counts a missing telephony service as a phone, so only a
						// device that reports PHONE_TYPE_NONE is refused a ringtone.
						if (!isPhoneDevice()
								&& soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	// No-op hook; always returns false.
	private static boolean updateCacheStatus() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to a label for toasts. Any other value throws, so callers must
	 * pass a RingtoneManager type, not one of the permission request codes.
	 */
	private String getSoundTypeLabel(final int soundType) {
		String label;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return label;
	}

	// No-op hook; always returns false.
	private static boolean updatePlaylistControls() {
		return false;
	}

	/**
	 * Lower-cases the activity type name and appends "_event", yielding "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager service. A
	 * playlist built with only id, source, modes and owner class is handed over through
	 * setCurrentPlaylist. The intent names the four resource arrays and asks for the result to be
	 * saved to the JSON file. Refresh progress stays up until PlaylistManagerReceiver sees
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylistFromResources() {
		Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio269524_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio269524/playlist_752558_417767_269524";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio269524_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269524_track_files);
		intent.putExtra(
				"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269524_track_titles);
		intent.putExtra(
				"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269524_track_descriptions);
		intent.putExtra(
				"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269524_track_types);
		intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
				"Audio269524_playlist.json");
		intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by saveListScrollPosition, or row 0 if none was saved, and runs any
	 * pending autostart.
	 */
	private void refreshRecyclerAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio269524));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoStart && playlist != null && audioService != null) {
				final boolean playingPlaylist = playlist.isSameAs(audioService
						.getPlaylist());

				// Because && binds tighter than ||, this plays the first row when the service is
				// stopped, or when it is paused on a different playlist. The flag is cleared
				// either way.
				if (audioService.isStopped() || audioService.isPaused()
						&& !playingPlaylist) {
					playTrackAt(0);
				}

				pendingAutoStart = false;
			}
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf throws if the stored name is not a
	 * constant. The fallbacks to the playlist or service below apply only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.gardetra.koleksiringtonenokia.SoundBoardActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Returns SEQUENTIAL; onCreate, expandPlaylistFromResources and the playlist receivers copy
	 * this value into each playlist they build or load.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, using 0 when the
	 * layout manager reports -1 because no row is fully visible. It is called from onPause and
	 * before a refresh.
	 */
	private void saveListScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisibleItem);
					editor.commit();
				}
			}
		}
	}

	private void setTimeText(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * True when the service is connected and its playlist matches this one by isSameAs, whatever
	 * the play state. It decides whether prev and next go to the service, and whether
	 * AudioServiceReceiver acts at all.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist
						.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSystemSettings() {
		// Before API level M, writing system settings needs no runtime grant, so the check passes
		// at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;

		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE reports false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, puts the progress layout on it. Otherwise it sets
	 * progressVisible so onCreateOptionsMenu shows the progress once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressVisible = false;
		} else {
			progressVisible = true;
		}
	}

	/**
	 * Removes any progress view and clears the deferred request, so a later menu build does not
	 * show progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressVisible = false;
	}

	/**
	 * Hands the current playlist to the manager through its static holder, then asks it to save to
	 * the JSON file; the playlist is set before the intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.action.SAVE",
				null, this, Audio269524_PlaylistManager.class);
		intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
				"Audio269524_playlist.json");
		Audio269524_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the row position as its id, which onContextItemSelected reads back as the
	 * playlist index. The ringtone entry also needs a telephony-capable device. Nothing is added
	 * for an invalid position, and a null item falls back to a generic header title.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
			final int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(CONTEXT_GROUP_RINGTONE,
						position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(CONTEXT_GROUP_ALARM,
						position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CONTEXT_GROUP_SHARE,
						position, 0, R.string.audio_context_menu_share);
			}
			menu.add(CONTEXT_GROUP_GET_TRACK_INFO, position, 0, R.string.track_info);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269524_activity_title);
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
		// Up navigation is allowed only under the material theme, as reported by the shared
		// ThemeChecker.
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// On return from the write-settings screen, the grant is re-checked directly rather than
		// read from resultCode. If it is granted and a request is pending, the chain continues
		// with the storage step; otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			// Respond to result of the request.

			if (canWriteSystemSettings()) {
				// Now WRITE_SETTINGS permission is granted.

				if (pendingSoundType != -1 && pendingItemIndex != -1) {
					ensureStoragePermissionAndSet(pendingSoundType,
							pendingItemIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play installs this playlist and plays its current index, or 0
	 * without a playlist. Pause and stop only forward intents to the service. Prev and next go to
	 * the service when it is playing this playlist; otherwise they only move the playlist's index
	 * and redraw the list.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			// The view ID can identify a screen element.
			int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra(
							"com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent =
							new Intent(audioService.getNextAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String toastText = "";

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;

		// The item ID is the playlist index of the selected row.
		int playlistIndex = item.getItemId();

		// The menu item id carries the playlist index given in onCreateItemContextMenu. An id of -1
		// and any unknown group go to super and are not marked processed.
		if (playlistIndex != -1) {
			switch (item.getGroupId()) {
			// The set-as groups re-check their enabled flag. They then go through the
			// system-settings grant, the storage grant and setMediaAs, in that order, asking for
			// whatever is missing.
			case CONTEXT_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						ensureStoragePermissionAndSet(
								SET_RINGTONE_PERMISSION_STORAGE,
								playlistIndex);
					} else {
						requestWriteSettingsPermission(
								SET_RINGTONE_PERMISSION_STORAGE,
								playlistIndex);
					}
				}
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						ensureStoragePermissionAndSet(
								SET_NOTIFICATION_PERMISSION_STORAGE,
								playlistIndex);
					} else {
						requestWriteSettingsPermission(
								SET_NOTIFICATION_PERMISSION_STORAGE,
								playlistIndex);
					}
				}
				break;
			case CONTEXT_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						ensureStoragePermissionAndSet(
								SET_ALARM_PERMISSION_STORAGE,
								playlistIndex);
					} else {
						requestWriteSettingsPermission(
								SET_ALARM_PERMISSION_STORAGE,
								playlistIndex);
					}
				}
				break;
			case CONTEXT_GROUP_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistIndex);

						if (audioItem != null) {
							// The shared text uses the same format as the now-playing line.
							String itemText = buildNowPlayingText(audioItem);

							// If the text comes out empty, the app name from AppStrings is
							// shared instead.
							if (itemText.length() == 0) {
								itemText = getString(
										R.string.listening_to,
										AppStrings.getAppName(this, appStringId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			case CONTEXT_GROUP_GET_TRACK_INFO:
				// This only records the item and shows the progress dialog; onPrepareDialog starts
				// the actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			case CONTEXT_GROUP_DOWNLOAD_THEN_PLAY:
				// Downloads with autoplay. With the cache service bound, the call is direct;
				// otherwise the same request goes out as an intent to AudioCacheService with
				// AUTOPLAY set to true.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.extra.FROM_URI",
									audioItem.uri);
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
			case CONTEXT_GROUP_DOWNLOAD:
				// Same as the download-then-play case, but the intent fallback sets AUTOPLAY to
				// false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent(
									"com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_GROUP_PLAY:
				playTrackAt(playlistIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_START:
				playTrackAt(playlistIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_GROUP_PAUSE:
				// Pause acts only when the chosen row is the current item of the playlist the
				// service is playing; any other row is ignored.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = playingThisPlaylist &&
							playlist.isCurrentIndex(playlistIndex);

					if (isCurrentItem) {
						// Pause if the specified track is being played.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						Intent audioIntent = new Intent(audioService.getPauseAction(),
								null, this,
								audioService.getClass());
						startService(audioIntent);
					}
				}

				break;
			case CONTEXT_GROUP_STOP:
				// Stop follows the same rule as pause: only the current item of the playing
				// playlist is affected.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = playingThisPlaylist &&
							playlist.isCurrentIndex(playlistIndex);

					if (isCurrentItem) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(),
								null, this,
								audioService.getClass()));
					}
				}

				break;
			case CONTEXT_GROUP_REMOVE:
				// Resets playback when the row is the current item, and sets the row's cache size
				// to 0 when the cache service is bound. The list is redrawn if either happened.
				if (audioService != null && playlist != null) {
					boolean listChanged = false;
					boolean currentItemRemoved = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistIndex);

					if (currentItemRemoved) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService
								.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setSize(
									playlist.getUrl(playlistIndex), 0);
						}

						listChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setSize(
									playlist.getUrl(playlistIndex), 0);
							listChanged = true;
						}
					}

					if (listChanged) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_GROUP_DELETE:
				// Deletes the item's cached copy, either directly or through a DELETE intent to
				// AudioCacheService when the service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.gardetra.koleksiringtonenokia.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				// An unknown group returns here, bypassing the processed flag below.
				return super.onContextItemSelected(item);
			}

			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Sets up the list, then restores track-info and menu state from the bundle. It then
		// obtains a playlist by one of three paths. If the manager is already loading, it waits
		// for the broadcast. If the resources call for expansion, it asks the manager to load the
		// saved file. Otherwise it builds the playlist directly from the resource arrays and shows
		// it.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio269524_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appStringId starts at -1, so the app-name lookup runs once per instance.
		if (appStringId == -1) {
			appStringId = AppStrings.getAppNameId(this);
		}

		boolean hadState = savedInstanceState != null;
		boolean trackInfoPending;

		if (hadState) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one used in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// This is the track item for which info is being retried
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A fetch in progress or an open info dialog counts as pending track info.
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			progressVisible = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		pendingAutoStart = false;

		if (Audio269524_PlaylistManager.isLoading(this)) {
			// A fresh start decides expandability from the resources; on recreation, the saved
			// flag is kept.
			if (!hadState) {
				playlistExpandable = Playlist.isExpandable(
						this,
								R.array.Audio269524_track_types,
								R.array.Audio269524_track_files);

				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}

			if (Audio269524_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio269524_track_types,
					R.array.Audio269524_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Pending track info passes an age limit of 0; otherwise one day is used, 24 × 60
				// × 60 × 1000 = 86,400,000 ms.
				long maxFileAgeMillis = (showingTrackInfo || trackInfoPending) ? 0L
						: 86400000L;

				loadPlaylist(maxFileAgeMillis);
			}

			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = "Audio269524/playlist_752558_417767_269524";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
						this,
								R.array.Audio269524_track_files,
								R.array.Audio269524_track_titles,
								R.array.Audio269524_track_descriptions,
								R.array.Audio269524_track_types);
				// The builder returned by addTracks carries the tracks, so the remaining settings
				// go on it before build.
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshRecyclerAdapter();
			}
		}

		// Set audio stream using hardware volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				findViewById(R.id.contentAdLayout));

		// The starting rotation lets onPause tell a rotation apart from leaving the screen.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(
			final int id) {
		// Each dialog is created once per id until removeDialog. The progress dialog's cancel
		// stops a running fetch and removes the dialog so the next show builds it fresh. The info
		// dialog keeps its view in trackInfoView for onPrepareDialog. Closing it by OK or by
		// cancel clears showingTrackInfo so it is not restored.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialog) {
							// With no running task, cancelling only dismisses the dialog, and the
							// cached dialog is kept.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

			dialog = progressDialog;
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// When sharing is enabled, the share item is pinned to the action bar with an icon;
		// otherwise it is removed. The refresh item stays only when needRefreshAction is set, and
		// a progress request made before the menu existed is applied now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareOptionEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressVisible) {
				showRefreshAction();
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

		// Playback is stopped unless the instance is carried over a configuration change. Any
		// running fetch is cancelled, and the service reference is dropped.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this,
					audioService.getClass()));
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh saves the scroll row and re-expands from resources. The repeat items apply their
		// mode without a toast, but only when a playlist exists; otherwise the superclass gets the
		// item. The shuffle items leave processed false, so the superclass handles them.
		boolean processed;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			processed = true;
			break;
		case R.id.refresh:
			saveListScrollPosition();
			expandPlaylistFromResources();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			processed = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			} else {
				processed = false;
			}

			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			} else {
				processed = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			} else {
				processed = false;
			}

			break;
		case R.id.share:
			// Share text comes from the service's now-playing text plus any web URI, or from the
			// current playlist item when the service has nothing playing. If both are empty, the
			// app name is used.
			String lastPlayed = "";

			if (audioService != null && audioService.hasNowPlaying()) {
				String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0) {
					// The no_track placeholder is never shared as if it were a title.
					if (!nowPlaying
							.equals(getString(R.string.no_track))) {
						lastPlayed = getString(R.string.listening_to,
								nowPlaying);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.hasWebUri()) {
					if (lastPlayed.length() > 0) {
						lastPlayed += " ";
					}

					lastPlayed += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				lastPlayed = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (lastPlayed.length() == 0) {
				lastPlayed = getString(R.string.listening_to,
						AppStrings.getAppName(this, appStringId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, lastPlayed);
			startActivity(shareIntent);
			processed = true;
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			processed = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			processed = false;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this,
						audioService.getClass());
				startService(intent);
			}

			processed = true;
			break;
		default:
			processed = false;
			break;
		}

		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	protected void onPause() {
		// Stops playback when the activity pauses without a rotation change, then saves the scroll
		// row. retainingInstance is cleared here, so it holds only from
		// onRetainCustomNonConfigurationInstance to the next pause, a span that covers onDestroy
		// during a configuration change.
		super.onPause();

		if (audioService != null
				&& audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			if (display != null) {
				int currentRotation = display.getRotation();

				// Playback is only stopped when the rotation did not change.
				if (initialRotation == currentRotation) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown. For the info dialog, it sets the title, falling back
		// to track_has_no_title, and shows artist, album, year, shoutcast and description, each
		// with its heading and line, only when non-empty. For the progress dialog, it starts the
		// fetch for pendingTrackItem: stream metadata for live streams, asset metadata for assets,
		// and remote track info otherwise.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView infoView = trackInfoView
						.findViewById(R.id.title_text);

				if (infoView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						infoView.setText(trackInfoTitle);
					}
					else {
						infoView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set the fields to be invisible if they do not have any data
				// associated with them.

				View separatorView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(R.id.artist_line);
				infoView = trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				separatorView = trackInfoView
						.findViewById(R.id.album_heading);
				lineView = trackInfoView
						.findViewById(R.id.album_line);
				infoView = trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				separatorView = trackInfoView
						.findViewById(R.id.year_heading);
				lineView = trackInfoView
						.findViewById(R.id.year_line);
				infoView = trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				separatorView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				infoView = trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				separatorView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				infoView = trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);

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
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null item means the fetch cannot start; the branch at the end reports this and
			// removes the progress dialog.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// Only fetch again if the last fetch did not return the
					// same bad HTML.
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask.MetadataListener listener = new MetadataFetchTask.MetadataListener() {
							@Override
							public final void onMetadataLoaded(
									StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}

							@Override
							public final void onMetadataError(String url, int
									errorCode) {
								switch (errorCode) {
								// Only these two codes record the stream's url. Any other error
								// keeps the previous lastBadHtml.
								case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
								case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
									// Remember the url whose status page could not be
									// parsed.
									lastBadHtml = url;
									break;
								default:
									break;
								}
							}
						};

						// The task is stored in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can stop it.
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						// For a stream whose URL last failed, the dialog opens with only the item
						// title instead of fetching again.
						showTrackInfo(
							item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;

					// Shared by the asset and remote paths. It fills artist, album and year from
					// the details, or with empty strings when details is null, clears the
					// shoutcast section, and switches from the progress dialog to the info dialog.
					TrackDetailsListener listener = new TrackDetailsListener() {
						@Override
						public final void onTrackDetails(
								TrackDetails details) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingTrackItem = null;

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

							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(
								listener);
						trackInfoTask = assetTask;

						try {
							// Asset paths are resolved against the playlist folder when one is
							// set. Example: folder sounds and uri a.mp3 open sounds/a.mp3.
							String fileUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								fileUri = folder + "/" + fileUri;
							}

							AssetFileDescriptor fileDescriptor = getAssets()
									.openFd(fileUri);
							assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears, with
							// the title and description only.
							e.printStackTrace();
							// The asset file could not be opened
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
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
					} else {
						// Any item that is neither a live stream nor an asset is fetched by URI
						// with the remote task.
						RemoteTrackInfoTask remoteStreamTask = new RemoteTrackInfoTask(
								listener);
						trackInfoTask = remoteStreamTask;
						remoteStreamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Unable to determine the track being displayed, so indicate
				// an error
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio269524.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry that matches the stored mode; OFF, and any value not
		// listed, checks the off entry.
		MenuItem item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				int activeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case ONE_TRACK:
					activeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					activeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = subMenu.findItem(activeId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION_STORAGE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case SET_NOTIFICATION_PERMISSION_STORAGE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAs(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case SET_ALARM_PERMISSION_STORAGE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setMediaAs(pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		// For a manager-driven playlist, re-syncs on return. An EXPANDED status re-expands from
		// resources, and a SAVED status reloads the file with the one-day age limit.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio269524_PlaylistManager
					.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks the instance as carried over a configuration change, so onDestroy and
		// onUserLeaveHint keep playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the state that onCreate reads back under the same keys. The info dialog's scroll
		// offset is read from the live view only while the dialog is showing; otherwise no offset
		// is stored and onCreate uses 0.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressVisible);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference, then binds the service and registers the receivers;
		// onStop undoes both.
		playerType = PodcastPreferences.getPlayerType(this);

		startAndBindService();
	}

	private void startAndBindService() {
		// Binds the soundboard service with a START intent and registers the three receivers, each
		// only if not already present, so repeated calls do not double-register. Once bound,
		// playerConnection carries on the setup.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio269524.AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio269524.SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio269524.PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		// Saves a manager-driven playlist unless the manager is already saving or expanding. It
		// then cancels the cache refresh, unbinds, unregisters every receiver and forgets cached
		// views. Unbinding keys on either flag because a bind may have been requested before the
		// connection arrived.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio269524_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {

		// A colour of -1 is ignored and the previous toolbar colour is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Playing and can leave
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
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

			if ("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from the playlist manager. A loaded or expanded playlist replaces the
	 * activity's one, takes the stored repeat and shuffle modes, and is synced to the service and
	 * shown. A failed load falls back to expanding from resources, and an expanding error hides
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it compares the service's playlist
				// with the old one. It is true when the service has no playlist or was on the old
				// list, and in that case the new list is installed in the service.
				boolean playlistChanged = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio269524_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshRecyclerAdapter();
					// A freshly loaded playlist is saved back to the file straight away.
					savePlaylistToFile();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

					updatePlaylistControls();
					updatePlayerControls();
					updateCacheStatus();
				}
			} else if ("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylistFromResources();
			} else if ("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistChanged = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio269524_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshRecyclerAdapter();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

					updateCacheStatus();
				}

				// Progress is hidden even when no expanded playlist was available.
				hideRefreshAction();
			} else if ("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gardetra.koleksiringtonenokia.Audio269524.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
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
			updateCacheStatus();
		}
	}

	/**
	 * Ignores every broadcast unless the service is on this activity's playlist. State changes
	 * redraw the list. Position changes move the seek bar and time text from the SEEK_POSITION
	 * extra, or call the hook when there is no seek bar. Errors show the ERROR_MESSAGE extra as
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Do these when this activity's playlist is playing
			if (isPlaylistPlaying()) {
				if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						updatePlayerControls();
					}
				} else if ("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					updateNowPlayingText();
				} else if (!"com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action)
						&& "com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each row's cache entry with disk and with the player. With a
	 * player, entries whose file is gone or whose storage is unavailable are marked missing,
	 * queued downloads start when auto download is on, stray PLAYING or STREAMING states become
	 * STOPPED, and the current item gets its live state. Without a player, only the file check
	 * runs. It returns whether anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * doInBackground dereferences this field, so it has to be set before the task runs.
		 */
		Audio269524 activity;

		@Override
		protected final Object doInBackground(
				final Object[] args) {
			boolean changed;

			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// If the audio service's playlist isn't playing, avoid
					// getting the current track item.
					AudioItem currentItem = playingThisPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = activity.playlist.size();
					changed = false;

					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String fileUri = item.uri;
							boolean isCurrentItem = item
									.matches(currentItem);

							if (activity.audioCacheService.containsItem(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(fileUri);

								// The exists flag stays only when storage is available and the
								// cached file is found on disk.
								if (cacheItem.fileExists
										&& !(storageAvailable && activity
												.hasCachedFile(fileUri))) {
									activity.audioCacheService
											.setFileExists(fileUri, false);
									changed = true;
								}

								CacheItem.State cacheState = cacheItem.state;

								// Check queued downloads
								if (autoDownload
										&& cacheState == CacheItem.State.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.audioCacheService.download(
												item.uri,
												false, false);
									}
								}
								// Items marked as playing that are not the
								// current item are stopped.
								else if ((cacheState == CacheItem.State.PLAYING
										|| cacheState == CacheItem.State.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(
											fileUri, CacheItem.State.STOPPED);
									changed = true;
								}
							}

							// Sets the live state of the current item whether or not it had a
							// cache entry; a current item that is neither playing nor paused keeps
							// its state.
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												fileUri, CacheItem.State.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(
												fileUri, CacheItem.State.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fileUri,
											CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int playlistSize = activity.playlist.size();
					changed = false;

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String fileUri = item.uri;

							if (activity.audioCacheService.containsItem(fileUri)
									&& activity.audioCacheService.getItem(fileUri).fileExists
									&& !(storageAvailable && activity.hasCachedFile(fileUri))) {
								activity.audioCacheService.setFileExists(fileUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}

				changed = false;
			}

			// The result is boxed so onPostExecute can read it back as a Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(
				final Object result) {
			final Boolean changed = (Boolean) result;

			// A cancelled task, or one that found no change, leaves the list untouched.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
