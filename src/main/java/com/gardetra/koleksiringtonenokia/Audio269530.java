/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * SoundboardService, with per-track context actions: set as ringtone, notification or alarm sound,
 * share, show track info, and cache downloads. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by Audio269530_PlaylistManager, which
 * reports back through broadcasts that PlaylistManagerReceiver handles. The playlist field is
 * state shared with the adapter and the service. Setting a sound runs a permission chain: write
 * settings, then storage, then setAsSound, with pendingRequestCode and pendingRequestIndex
 * carrying the request across dialogs and system callbacks. onStart binds the service and
 * registers receivers, and onStop undoes both.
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
import com.gardetra.koleksiringtonenokia.Playlist.RepeatMode;
import com.gardetra.koleksiringtonenokia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio269530 extends AndromoActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ItemContextMenuListener
{
		private static boolean initialized = true;
		/**
		 * Shared by every instance; isParentReachable asks it whether the current theme is
		 * "material".
		 */
		private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

		/**
		 * -1 means no station chosen yet; onCreate replaces it with the default from AppStrings.
		 */
		int appStringId;

		/**
		 * Request code of the permission step in progress, or -1 when nothing is pending; set by
		 * ensureStoragePermission and ensureWriteSettingsPermission and cleared on cancel, denial
		 * or completion.
		 */
		private int pendingRequestCode;
		/**
		 * Playlist index of the track that the pending permission request applies to; -1 when
		 * none. setAsSound reads it once the permission is granted.
		 */
		private int pendingRequestIndex;

		/**
		 * Starts as STREAM and is replaced in every onStart with the player type stored by
		 * PodcastPreferences.
		 */
		private PlayerType streamType;
		private Toast toast;
		private int unsetPosition;
		private int unsetDuration;

		/**
		 * True from the bindService call in onStart until onStop. Together with serviceBound it
		 * keeps onStart from binding twice and tells onStop that unbindService is needed even
		 * before the connection arrives.
		 */
		private boolean serviceBinding;
		/**
		 * Tracks the cache service connection; cacheConnection sets and clears it.
		 */
		private boolean cacheBound;

		/**
		 * These flags gate both the context menu entries and the handling in
		 * onContextItemSelected, so clearing one removes the entry and also ignores a stale
		 * selection of it.
		 */
		private boolean showRingtoneOption;
		private boolean showNotificationOption;
		private boolean showAlarmOption;
		private boolean showShareOption;
		private boolean showShareAction;

		/**
		 * Flipped by every blinkTask run; its value decides the next visibility of the current
		 * time view.
		 */
		private boolean blinkVisible;
		/**
		 * Created in the constructor, so it posts to the thread that built the activity;
		 * showTrackInfoDialog and onPrepareDialog use it to run dialog changes there.
		 */
		private final Handler mainHandler;
		/**
		 * Display rotation recorded in onCreate, or -1 if no display was found; onPause compares
		 * the current rotation against it before stopping playback.
		 */
		private int lastRotation;

		/**
		 * Each receiver is registered in onStart and unregistered and set back to null in onStop,
		 * so null means "not registered".
		 */
		private SetRingtoneReceiver ringtoneReceiver;
		private PlaylistManagerReceiver playlistReceiver;
		private AudioServiceReceiver audioReceiver;
		private boolean serviceBound;
		/**
		 * Set when audioConnection delivers the binder and cleared in onDestroy; most playback
		 * actions do nothing while it is null.
		 */
		private AudioService audioService;

		/**
		 * Set by cacheConnection. When it is null, download and delete actions fall back to
		 * starting AudioCacheService with an intent instead.
		 */
		private AudioCacheService audioCacheService;
		private CacheLoader cacheLoader;
		/**
		 * onStop cancels and clears it, which also ends its item loop early through isCancelled.
		 */
		private CacheSyncTask cacheSyncTask;

		/**
		 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
		 * onSaveInstanceState reads its scroll position.
		 */
		private View dialogView;
		/**
		 * Vertical scroll offset of the track info scroll view; saved across recreation and reset
		 * to 0 each time a new info dialog is shown.
		 */
		int trackInfoScrollY;
		/**
		 * The trackInfo strings are filled by showTrackInfo, survive recreation through the saved
		 * Bundle and are rendered by onPrepareDialog, which hides the row of any null or empty
		 * value.
		 */
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
		/**
		 * Item whose details are being fetched. A non-null value is saved across recreation and
		 * makes onCreate ask the playlist manager for a fresh list.
		 */
		AudioItem gettingTrackItem;
		/**
		 * The running fetch task; cancelled when the progress dialog is cancelled or the activity
		 * is destroyed, and cleared by showTrackInfoDialog.
		 */
		TrackInfoTask trackInfoTask;
		/**
		 * Compared by isNewStatus against a stream URL; a live stream whose URL equals it skips
		 * the metadata fetch and shows empty stream info. Volatile so a write from another thread
		 * is seen here.
		 */
		volatile String lastBadHtml;
		/**
		 * Whether the track list must go through the playlist manager; computed in onCreate and
		 * onto the saved Bundle.
		 */
		private boolean playlistExpandable;
		/**
		 * When true, the next service connection or adapter refresh plays track 0 and clears it;
		 * onCreate sets it back to false.
		 */
		private boolean startPlaybackPending;
		/**
		 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
		 * configuration change, and cleared again in onPause. While it is true, onDestroy and
		 * onUserLeaveHint leave playback running.
		 */
		private boolean retainingInstance;

		protected RecyclerView recyclerView;
		protected LinearLayoutManager layoutManager;

		/**
		 * The options-menu refresh item, or null when the menu removed it or has not been created
		 * yet.
		 */
		private MenuItem refreshMenuItem;
		/**
		 * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
		 * applies it once the item exists.
		 */
		private boolean progressRequested;
		/**
		 * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
		 */
		private boolean needRefreshAction;

		/**
		 * The list shown by the adapter and handed to the service. It can be replaced by the
		 * service's copy on connect or by the playlist manager's result.
		 */
		private Playlist playlist;

		private SeekBar seekBar;
		private TextView timeCurrentView;
		/**
		 * Looked up lazily by showStatusText; playTrack and onStop set it to null so the next use
		 * finds the view again.
		 */
		private TextView trackTitleView;
		/**
		 * Last light swatch reported by the toolbar; a value of -1 is ignored.
		 */
		private int toolbarSwatch;

		/**
		 * Last message shown in the title view; saved and shown again by onCreate after
		 * recreation.
		 */
		private String statusText;

		/**
		 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
		 */
		static final int DIALOG_TRACK_INFO = 2;
		static final int DIALOG_GET_TRACK_INFO = 3;

		/**
		 * Context menu group ids. onCreateItemContextMenu stores the action in the group id and the
		 * track index in the item id, and onContextItemSelected reads them back the same way, so
		 * the two must stay in step.
		 */
		static final int MENU_SETAS_RINGTONE = 1;
		static final int MENU_SETAS_NOTIFICATION_SOUND = 2;
		static final int MENU_SETAS_ALARM_SOUND = 3;
		static final int MENU_SHARE = 4;
		static final int MENU_TRACK_INFO = 6;
		static final int MENU_DOWNLOAD = 11;
		static final int MENU_START_DOWNLOAD = 12;
		static final int MENU_STOP_DOWNLOAD = 13;
		static final int MENU_PLAY = 14;
		static final int MENU_PLAY_SELECTED = 15;
		static final int MENU_PAUSE_PLAYBACK = 16;
		static final int MENU_STOP_PLAYBACK = 17;
		static final int MENU_REMOVE_FINISHED_DOWNLOAD = 18;
		static final int MENU_REMOVE_FILE = 19;

		/**
		 * Milliseconds between positionUpdater runs while the service is playing.
		 */
		private static final long REFRESH_INTERVAL = 1000;

		/**
		 * Bundle keys written by onSaveInstanceState and read back by onCreate, so both sides must
		 * use the same constants.
		 */
		private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
		private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
		private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
		private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
		private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
		private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
		private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
		private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
		private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
		private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
		private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
		private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
		private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
		private static final String SAVED_STATUS_TEXT = "StatusText";

		/**
		 * Sound types passed to SetRingtoneService as RINGTONE_TYPE and turned into display names
		 * by soundTypeName, which rejects any other value.
		 */
		static private final int SOUNDTYPE_RINGTONE = 1;
		static private final int SOUNDTYPE_NOTIFICATION = 2;
		static private final int SOUNDTYPE_ALARM = 4;

		/**
		 * Each storage request code also selects the sound type applied on grant: READ_STORAGE
		 * gives the ringtone, the others the notification and alarm sounds, in both
		 * ensureStoragePermission and onRequestPermissionsResult.
		 */
		static private final int PERMISSION_REQUEST_READ_STORAGE = 1;
		static private final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
		static private final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
		/**
		 * Request code for the system write-settings screen, matched in onActivityResult.
		 */
		static private final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

		/**
		 * True while the track info dialog is up; the dialog's OK and cancel clear it, and it is
		 * saved so a recreated activity can restore the dialog's scroll position.
		 */
		boolean showingTrackInfo;

		/**
		 * Defaults: -1 in appStringId, the pending fields and lastRotation means "not set yet";
		 * onCreate fills appStringId and lastRotation.
		 */
		public Audio269530()
		{
				// A value of -1 here makes onCreate look up the default app name id.
				appStringId = -1;
				pendingRequestCode = -1;
				pendingRequestIndex = -1;

				// Default until onStart reads the stored player type.
				streamType = PlayerType.STREAM;
				toast = null;
				unsetPosition = -536870913;
				unsetDuration = -536870913;

				blinkVisible = false;
				// Built here rather than at the declaration so the final field is assigned exactly
				// once in the constructor.
				mainHandler = new Handler();

				serviceBinding = false;

				// Every context action starts enabled; onCreateItemContextMenu still hides the
				// ringtone entry on devices without telephony.
				showRingtoneOption = true;
				showNotificationOption = true;
				showAlarmOption = true;
				showShareOption = true;
				showShareAction = true;

				ringtoneReceiver = null;
				audioReceiver = null;
				serviceBound = false;
				lastRotation = -1;
		}

		/**
		 * On connect, the activity either hands its playlist to a service that has none, or adopts
		 * the service's own list object when both hold the same tracks, so that index and position
		 * are shared. A service playing some other list is left untouched. A pending start then
		 * plays track 0.
		 */
		private ServiceConnection audioConnection = new ServiceConnection()
		{
				@Override
				public final void onServiceConnected(ComponentName className, IBinder service)
				{
						// The binder is expected to be a ServiceBinder whose serviceRef yields the
						// AudioService; any other binder type fails this cast.
						audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
						serviceBound = true;
						if (playlist != null && audioService != null)
						{
								Playlist audioPlaylist;
								audioPlaylist = audioService.getPlaylist();
								// An empty service list counts as no list, so the activity's list
								// is installed without starting playback.
								if (audioPlaylist == null || audioPlaylist.size() == 0)
								{
										audioService.setPlaylist(playlist);
										audioService.playerType = 1;
										audioService.setAutoPlay(false);
								}
								else if (playlist.isSameAs(audioPlaylist))
								{
										// The service plays the same playlist as this
										// activity shows, so use the service's copy.
										playlist = audioPlaylist;

										// Sync with the service state without autoplay.
										audioService.playerType = 1;
										audioService.setAutoPlay(false);

										// The adapter is pointed at the same object so rows
										// reflect the service's current track.
										AudioListAdapter adapter =
											(AudioListAdapter) recyclerView.getAdapter();
										if (adapter != null)
										{
												adapter.setPlaylist(audioPlaylist);
										}
								}
								// Covers the case where playback was asked for before the service
								// had connected.
								if (startPlaybackPending)
								{
										playTrack(0);
										startPlaybackPending = false;
								}
						}
				}

				@Override
				public final void onServiceDisconnected(ComponentName className)
				{
						// Only the flag is cleared; audioService keeps its reference until
						// onDestroy.
						serviceBound = false;
				}
		};

		private ServiceConnection cacheConnection = new ServiceConnection()
		{
				@Override
				public final void onServiceConnected(ComponentName className,
					IBinder service)
				{
						// The connection asks the cache service to load this screen's cache file
						// as soon as it is bound.
						audioCacheService =
							(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
						cacheBound = true;
						audioCacheService.requestCache("Audio269530_cache.dat");
				}

				@Override
				public final void onServiceDisconnected(ComponentName className)
				{
						cacheBound = false;
						// The loader belongs to the lost connection, so it is dropped with it.
						cacheLoader = null;
				}
		};

		/**
		 * Each run toggles the current time view between visible and invisible, so running it
		 * repeatedly makes the time blink. It does nothing until showTimeText has looked up the
		 * view.
		 */
		private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
		{
				@Override
				public final void run()
				{
						if (timeCurrentView != null)
						{
								if (blinkVisible)
								{
										timeCurrentView.setVisibility(View.VISIBLE);
								}
								else
								{
										timeCurrentView.setVisibility(View.INVISIBLE);
								}
								blinkVisible = !blinkVisible;
						}
				}
		});

		/**
		 * Builds the sharing text for one item, wrapped in R.string.listening_to when not empty. With
		 * title "Intro", no artist, album "Demo" and year "2001", the inner text is "Intro (Demo,
		 * 2001)". With no title, the URL stands in. A null item, or one with neither title nor
		 * URL, gives an empty text.
		 */
		private String describeItem(AudioItem item)
		{
				String message;
				String trackTitle;
				String trackArtist;
				String trackAlbum;
				String trackYear;

				if (item != null)
				{
						trackTitle = item.title;
						if (trackTitle != null && trackTitle.length() > 0)
						{
								trackArtist = item.artist;
								trackAlbum = item.album;
								trackYear = item.year;
								boolean hasArtist;
								boolean hasAlbum;
								boolean hasYear;
								hasArtist = trackArtist != null && trackArtist.length() > 0;
								hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
								hasYear = trackYear != null && trackYear.length() > 0;
								// With title "Bell", artist "Ann", album "Tones" and no year, the
								// text becomes "Bell (Ann, Tones)"; the parentheses appear only
								// when at least one of the three fields is present.
								if (hasArtist || hasAlbum || hasYear)
								{
										message = trackTitle + " (";
										if (hasArtist)
										{
												message += trackArtist;
												if (hasAlbum)
												{
														message += ", " + trackAlbum;
												}
												if (hasYear)
												{
														message += ", " + trackYear;
												}
										}
										else if (hasAlbum)
										{
												message += trackAlbum;
												if (hasYear)
												{
														message += ", " + trackYear;
												}
										}
										else if (hasYear)
										{
												message += trackYear;
										}
										message += ")";
								}
								else
								{
										// no other metadata - just use the title
										message = trackTitle;
								}
								// A web address is appended after a space, so "Bell" with URI u
								// gives "Bell u" before wrapping.
								if (item.hasWebUri())
								{
										if (message.length() > 0)
										{
												message += " ";
										}
										message += item.uri;
								}
						}
						else
						{
								// Without a title the bare URI is used, whether or not it is a web
								// address.
								String trackUrl = item.uri;
								if (trackUrl != null && trackUrl.length() > 0)
								{
										message = item.uri;
								}
								else
								{
										message = "";
								}
						}
				}
				else
				{
						message = "";
				}

				// An empty text stays empty so callers can test its length and substitute the app
				// name.
				message = message.length() > 0 ? getString(R.string.listening_to, message) : message;

				return message;
		}


		/**
		 * Stores the code and index first so that dialog callbacks, onRequestPermissionsResult and
		 * onActivityResult can resume the request. If the storage permission is granted it acts at
		 * once; if a rationale is due it shows a confirm dialog whose OK starts the system
		 * request; otherwise it starts the system request directly, and the result arrives in
		 * onRequestPermissionsResult.
		 */
		private void ensureStoragePermission(int code, int index)
		{
				pendingRequestCode = code;
				pendingRequestIndex = index;
				if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED)
				{
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
								// show an explanation explaining why the
								// permission is needed
								DialogInterface.OnClickListener listener =
									new DialogInterface.OnClickListener()
								{
										@Override
										public final void onClick(DialogInterface dialog, int value)
										{
												// showConfirmDialog gives one listener to both
												// buttons, so the button value is what tells OK from
												// Cancel; any value other than OK drops the pending
												// request.
												switch (value)
												{
												case DialogInterface.BUTTON_NEGATIVE:
														pendingRequestCode = -1;
														pendingRequestIndex = -1;
														break;
												case DialogInterface.BUTTON_POSITIVE:
														// Reads the field rather than the parameter, so it
														// sends whatever request is pending when the user
														// taps OK.
														ActivityCompat.requestPermissions(
															Audio269530.this,
															new String[]{
																android.Manifest.permission.WRITE_EXTERNAL_STORAGE
															},
															pendingRequestCode);
														break;
												default:
														pendingRequestCode = -1;
														pendingRequestIndex = -1;
														break;
												}
										}
								};
								DialogInterface.OnCancelListener cancelListener =
									new DialogInterface.OnCancelListener()
								{
										@Override
										public final void onCancel(DialogInterface dialog)
										{
												// Backing out of the dialog is treated like Cancel.
												pendingRequestCode = -1;
												pendingRequestIndex = -1;
										}
								};
								showConfirmDialog(
									getString(R.string.file_save_permission_request),
									listener, cancelListener);
						}
						else
						{
								// request the permission by showing the system dialog
								ActivityCompat.requestPermissions(this,
									new String[]{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									code);
						}
				}
				else
				{
						// permission is already granted
						switch (code)
						{
						// The request code decides the sound type, mirroring
						// onRequestPermissionsResult.
						case PERMISSION_REQUEST_READ_STORAGE:
								setAsSound(pendingRequestIndex, SOUNDTYPE_RINGTONE);
								break;
						case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
								setAsSound(pendingRequestIndex, SOUNDTYPE_NOTIFICATION);
								break;
						case PERMISSION_REQUEST_SET_ALARM_SOUND:
								setAsSound(pendingRequestIndex, SOUNDTYPE_ALARM);
								break;
						default:
								break;
						}
						// Cleared after acting so that a later onActivityResult cannot replay the
						// request.
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
				}
		}

		/**
		 * Asks Audio269530_PlaylistManager to load the saved JSON track list, accepting it only if
		 * it is at most maxTime milliseconds old. The outcome returns as a PLAYLIST_LOADED or
		 * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
		 * list from resources.
		 */
		private void loadPlaylist(long maxTime)
		{
				Intent intent;

				intent =
					new Intent("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.action.LOAD", null,
						Audio269530.this,
						Audio269530_PlaylistManager.class);
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
					"Audio269530_playlist.json");
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
				startService(intent);
		}

		/**
		 * Fills the trackInfo fields rather than showing anything; onPrepareDialog renders them.
		 * With item title "Radio" and stream song "Tune", the title becomes "Radio", a blank line,
		 * then "Tune". Artist, album and year are always emptied here, so those rows stay hidden.
		 */
		private void showTrackInfo(AudioItem currentItem, StreamInfo streamInfo)
		{
				String eol = System.getProperty("line.separator");

				// StreamInfo.empty() is compared by identity, so only that exact object counts as
				// having no stream data.
				if (streamInfo != null && streamInfo != StreamInfo.empty())
				{
						if (streamInfo.getSongTitle().length() > 0)
						{
								trackInfoTitle = currentItem.title + eol + eol +
									streamInfo.getSongTitle();
						}
						else
						{
								// no metadata - just use the title
								trackInfoTitle = currentItem.title;
						}

						StringBuilder playbackInfoBuilder = new StringBuilder();
						// Any non-zero online value selects the online label.
						if (streamInfo.online != 0)
						{
								playbackInfoBuilder
									.append(getString(
										R.string.metadata_status_online));
						}
						else
						{
								playbackInfoBuilder
									.append(getString(
										R.string.metadata_status_offline));
						}
						// The statistics lines are separated by the platform line separator and
						// end up in trackInfoShoutcast, which onPrepareDialog shows as its own
						// row.
						playbackInfoBuilder
							.append(eol)
							.append(getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners,
								streamInfo.uniqueListeners))
							.append(eol)
							.append(getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners))
							.append(eol)
							.append(getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners))
							.append(eol)
							.append(getString(R.string.metadata_bitrate,
								streamInfo.bitrate));
						trackInfoShoutcast = playbackInfoBuilder.toString();
				}
				else
				{
						// Without stream data only the item title remains and the statistics row
						// is hidden.
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = currentItem.description;
		}

		/**
		 * Clears the fetch state at once, then posts the dialog swap to mainHandler so the dialog
		 * calls run on the handler's thread. Removing the progress dialog makes the next request
		 * create it fresh and run onPrepareDialog again, which starts a new fetch.
		 */
		void showTrackInfoDialog(final AudioItem currentItem,
			final StreamInfo streamInfo)
		{
				trackInfoTask = null;
				gettingTrackItem = null;
				if (mainHandler != null)
				{
						mainHandler.post(new Runnable()
						{
								@Override
								public final void run()
								{
										removeDialog(DIALOG_GET_TRACK_INFO);
										showTrackInfo(currentItem,
											streamInfo);
										// A new info dialog always opens scrolled to the top.
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										isNewStatus(currentItem.uri);
								}
						});
				}
		}

		/**
		 * Applies the mode to the service and the local playlist and stores its name under
		 * REPEAT_MODE, which getRepeatMode reads back first. A null or empty message shows no
		 * toast.
		 */
		private void setRepeatMode(RepeatMode mode, String message)
		{
				if (audioService != null)
				{
						audioService.setRepeatMode(mode);
				}
				if (playlist != null)
				{
						playlist.repeatMode = mode;
				}

				SharedPreferences preferences;
				preferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity",
					Context.MODE_PRIVATE);
				if (preferences != null)
				{
						SharedPreferences.Editor editor;
						editor = preferences.edit();
						if (editor != null)
						{
								editor.putString("REPEAT_MODE",
									mode.name());
								// commit writes synchronously, so a getRepeatMode call right after
								// sees the new value.
								editor.commit();
						}
				}

				if (message != null && message.length() > 0)
				{
						if (message != null && message.length() > 0)
						{
								// One Toast is kept and reused, so repeated taps update the same
								// toast text.
								if (toast == null)
								{
										toast = Toast.makeText(this, "",
											Toast.LENGTH_SHORT);
								}
								if (toast != null)
								{
										toast.setText(message);
										toast.show();
								}
						}
				}
		}

		/**
		 * The same listener serves both buttons, so callers must switch on the button value; the
		 * cancel listener covers dismissal by back press.
		 */
		private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
		{
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create().show();
		}

		/**
		 * From API 23 the app needs the user's write-settings grant, checked through
		 * Settings.System.canWrite; on earlier versions writing is allowed without it.
		 */
		private boolean canWriteSettings()
		{
				boolean result;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
						if (Settings.System.canWrite(this))
						{
								result = true;
						}
						else
						{
								result = false;
						}
				}
				else
				{
						result = true;
				}
				return result;
		}

		/**
		 * True for a non-null status that differs from lastBadHtml; while lastBadHtml is null,
		 * every non-null status counts as new.
		 */
		private boolean isNewStatus(String status)
		{
				return status != null && !status.equals(lastBadHtml);
		}

		// Points the service at the given playlist, keeping the current
		// track selected when the service already plays an equivalent list.
		private void syncServicePlaylist(Playlist newPlaylist)
		{
				// Nothing happens without a service or a new list. When the service has no list,
				// the new one is handed over directly.
				if (audioService != null && newPlaylist != null)
				{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null)
						{
								Playlist.prepare();
								// When the service already holds the activity's own list object,
								// the index search is skipped and only the position is copied.
								if (!servicePlaylist.equals((Object) playlist))
								{
										if (!servicePlaylist.isSameAs(newPlaylist))
										{
												// A service playing a list with different content
												// keeps its own list untouched.
												return;
										}
										int index = servicePlaylist.getCurrentIndex();
										// The service's index is trusted only if it still points
										// at the item it is playing; otherwise the current item is
										// looked up in the new list, first as an item, then by
										// URL. For example, a current item with URI u that indexOf
										// misses but that sits at position 5 by URL gives index 5.
										if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
											audioService.getCurrentItem()))
										{
												AudioItem item = audioService.getCurrentItem();
												if (item != null)
												{
														index = newPlaylist.indexOf(item);
														if (index == -1)
														{
																index = newPlaylist.indexOfUrl(item.uri);
														}
												}
												else
												{
														index = -1;
												}
										}
										// An index of -1 or one outside the new list leaves the
										// new list's current index unchanged.
										if (newPlaylist.isValidIndex(index))
										{
												newPlaylist.setCurrentIndex(index);
										}
								}
								// The service's playback position is copied onto the new list
								// before the hand-over.
								newPlaylist.position = audioService.getPosition();
						}
						// playerType 1 is the same value every hand-over in this activity sets.
						audioService.setPlaylist(newPlaylist);
						audioService.playerType = 1;
				}
		}

		/**
		 * Fixed category label reported for this screen.
		 */
		@Override
		protected String getActivityTypeForAnalytics()
		{
				return "Soundboard";
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
				return getString(R.string.Audio269530_activity_title);
		}

		@Override
		protected boolean isDetailActivity()
		{
				return false;
		}

		@Override
		protected boolean getHandleCustomWindowColor()
		{
				return false;
		}

		/**
		 * The parent screen is reachable only when the theme checker reports the "material" theme.
		 */
		@Override
		protected boolean isParentReachable()
		{
				return parentChecker.isTheme(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray()
		{
				// Parent class names come from a resource array rather than being hard-coded.
				return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isToolbarEnabled()
		{
				return true;
		}

		/**
		 * onCreate looks up the recycler and ad layout in this layout, so those ids must exist in
		 * it.
		 */
		@Override
		protected void setContentView()
		{
				setContentView(R.layout.audio_main);
		}

		/**
		 * Formats a millisecond position through TimeFormatter for the time view.
		 */
		private static String formatTime(int timeMs)
		{
				return TimeFormatter.format(timeMs);
		}

		/**
		 * Asks through a confirm dialog before opening the system screen that grants this package
		 * write access to settings. That screen is started for a result, so onActivityResult
		 * resumes the chain with the stored code and index.
		 */
		private void ensureWriteSettingsPermission(int code, int index)
		{
				pendingRequestCode = code;
				pendingRequestIndex = index;
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
				{
						@Override
						public final void onClick(DialogInterface dialog, int value)
						{
								// Only OK keeps the pending request alive; every other button
								// value drops it.
								switch (value)
								{
								case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;
								case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(
											"android.settings.action.MANAGE_WRITE_SETTINGS");
										intent.setData(Uri.parse(
											"package:com.gardetra.koleksiringtonenokia"));
										startActivityForResult(intent,
											REQUEST_PERMISSION_WRITE_SETTINGS);
										break;
								default:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;
								}
						}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
						}
				};
				showConfirmDialog(
					getString(R.string.write_settings_permission_request),
					listener, cancelListener);
		}

		/**
		 * After the write-settings screen, the chain continues to the storage check only if access
		 * is now granted and a request is still pending; otherwise the request is dropped. The
		 * super call runs for every request code.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData)
		{
				switch (requestCode)
				{
				case REQUEST_PERMISSION_WRITE_SETTINGS:
						if (canWriteSettings())
						{
								if (pendingRequestCode != -1 &&
									pendingRequestIndex != -1)
								{
										ensureStoragePermission(pendingRequestCode,
											pendingRequestIndex);
								}
						}
						else
						{
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
						}
						break;
				}
				super.onActivityResult(requestCode, resultCode, resultData);
		}

		@Override
		public void onBackPressed()
		{
				// Only delegates, so back navigation behaves as in the base activity.
				super.onBackPressed();
		}

		/**
		 * Dispatches on the tapped view's id. Play hands the local list to the service and starts
		 * it at the current index; prev and next go through the service when it plays this list
		 * and otherwise only move the local selection. The repeat indicator cycles OFF, ONE_TRACK,
		 * ALL_TRACKS and back to OFF.
		 */
		@Override
		public void onClick(View view)
		{
				if (view != null)
				{
						int id = view.getId();

						if (id == R.id.play)
						{
								// Play, pause and stop are ignored until the service is connected.
								if (audioService != null)
								{
										audioService.setPlaylist(playlist);
										audioService.playerType = 1;

										Intent intent = new Intent(
											audioService.getPlayAction(), null,
											Audio269530.this,
											audioService.getClass());
										int index;
										if (playlist != null)
										{
												index = playlist.getCurrentIndex();
										}
										else
										{
												// Without a playlist, playback is asked to start at
												// index 0.
												index = 0;
										}
										intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX",
											index);
										intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE",
											1);
										startService(intent);
										String eventName = getEventName();
										String activityName = getActivityTitleForAnalytics();
								}
						}
						else if (id == R.id.pause)
						{
								if (audioService != null)
								{
										Intent intent = new Intent(
											audioService.getPauseAction(), null,
											Audio269530.this,
											audioService.getClass());
										startService(intent);
								}
						}
						else if (id == R.id.stop)
						{
								if (audioService != null)
								{
										Intent intent = new Intent(
											audioService.getStopAction(), null,
											Audio269530.this,
											audioService.getClass());
										startService(intent);
								}
						}
						else if (id == R.id.prev)
						{
								// The service is only told to step when it plays this list;
								// otherwise stepping must not disturb its playback.
								if (isPlayingThisPlaylist())
								{
										Intent intent = new Intent(
											audioService.getPreviousAction(), null,
											Audio269530.this,
											audioService.getClass());
										startService(intent);
								}
								else
								{
										// Stepping the local list only moves the selection, so the
										// adapter is redrawn to show it.
										if (playlist != null)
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
												Toast.makeText(Audio269530.this,
													R.string.error_no_playlist,
													Toast.LENGTH_LONG).show();
										}
								}
						}
						else if (id == R.id.next)
						{
								if (isPlayingThisPlaylist())
								{
										Intent intent = new Intent(
											audioService.getNextAction(), null,
											Audio269530.this,
											audioService.getClass());
										startService(intent);
								}
								else
								{
										if (playlist != null)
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
												Toast.makeText(Audio269530.this,
													R.string.error_no_playlist,
													Toast.LENGTH_LONG).show();
										}
								}
						}
						else if (id == R.id.indicator_shuffle)
						{
								ShuffleMode mode;
								String message;

								if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
								{
										mode = ShuffleMode.SHUFFLE;
										message = getString(
											R.string.audio_shuffle_is_on);
								}
								else
								{
										mode = ShuffleMode.SEQUENTIAL;
										message = getString(
											R.string.audio_shuffle_is_off);
								}
						}
						else if (id == R.id.indicator_repeat)
						{
								// Each tap moves to the next mode and announces it through
								// setRepeatMode's toast.
								switch (getRepeatMode())
								{
								case OFF:
										setRepeatMode(RepeatMode.ONE_TRACK,
											getString(R.string.repeating_current_song));
										break;
								case ONE_TRACK:
										setRepeatMode(RepeatMode.ALL_TRACKS,
											getString(R.string.repeating_all_songs));
										break;
								case ALL_TRACKS:
										setRepeatMode(RepeatMode.OFF,
											getString(R.string.repeat_is_off));
										break;
								default:
										break;
								}
						}

				}
		}

		/**
		 * Negative indexes are ignored; any other index starts playback of that row.
		 */
		@Override
		public void onItemClick(int index)
		{
				if (index >= 0)
				{
						playTrack(index);

						String eventName = getEventName();
						String activityName = getActivityTitleForAnalytics();
				}
		}

		@Override
		public void onCreateItemContextMenu(ContextMenu menu, int index)
		{
				// Only valid indexes get a menu. Each entry carries its action in the group id and
				// the row index in the item id.
				if (playlist != null && playlist.isValidIndex(index))
				{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
								menu.setHeaderTitle(item.title);
						}
						else
						{
								menu.setHeaderTitle(R.string.audio_context_menu_title);
						}

						// The ringtone entry needs both the flag and a device with telephony.
						if (showRingtoneOption &&
							hasTelephony())
						{
								menu.add(MENU_SETAS_RINGTONE,
									index, 0,
									R.string.audio_context_menu_ringtone);
						}
						if (showNotificationOption)
						{
								menu.add(MENU_SETAS_NOTIFICATION_SOUND,
									index, 0,
									R.string.audio_context_menu_notification_sound);
						}
						if (showAlarmOption)
						{
								menu.add(MENU_SETAS_ALARM_SOUND,
									index, 0,
									R.string.audio_context_menu_alarm_sound);
						}
						if (showShareOption)
						{
								menu.add(MENU_SHARE, index, 0,
									R.string.audio_context_menu_share);
						}
						menu.add(MENU_TRACK_INFO, index, 0, R.string.track_info);
				}
		}

		/**
		 * The item id carries the row index and the group id the action; -1 goes straight to the
		 * base activity. The set-as actions start the permission chain, at the write-settings step
		 * when that access is missing. Share and track info act on the playlist item, and the
		 * download and remove actions go to the cache service, bound or through an intent.
		 */
		@Override
		public boolean onContextItemSelected(MenuItem menuItem)
		{
				int index = menuItem.getItemId();
				boolean handled;

				if (index != -1)
				{
						handled = true;
						switch (menuItem.getGroupId())
						{
						case MENU_SETAS_RINGTONE:
								if (showRingtoneOption)
								{
										// With write access the chain starts at the storage check;
										// otherwise the write-settings dialog comes first and
										// onActivityResult continues.
										if (canWriteSettings())
										{
												ensureStoragePermission(
													PERMISSION_REQUEST_READ_STORAGE,
													index);
										}
										else
										{
												ensureWriteSettingsPermission(
													PERMISSION_REQUEST_READ_STORAGE,
													index);
										}
								}
								break;
						case MENU_SETAS_NOTIFICATION_SOUND:
								if (showNotificationOption)
								{
										if (canWriteSettings())
										{
												ensureStoragePermission(
													PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
													index);
										}
										else
										{
												ensureWriteSettingsPermission(
													PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
													index);
										}
								}
								break;
						case MENU_SETAS_ALARM_SOUND:
								if (showAlarmOption)
								{
										if (canWriteSettings())
										{
												ensureStoragePermission(
													PERMISSION_REQUEST_SET_ALARM_SOUND,
													index);
										}
										else
										{
												ensureWriteSettingsPermission(
													PERMISSION_REQUEST_SET_ALARM_SOUND,
													index);
										}
								}
								break;
						case MENU_SHARE:
								if (showShareOption)
								{
										Intent sendIntent = null;

										if (playlist != null)
										{
												AudioItem item;
												item = playlist.getItem(index);
												if (item != null)
												{
														String url = describeItem(item);
														// An item with neither title nor URI produces empty
														// text, so the share falls back to the app name.
														if (url.length() == 0)
														{
																url = getString(R.string.listening_to, AppStrings.getAppName(Audio269530.this,
																	appStringId));
														}
														sendIntent = new Intent(
															Intent.ACTION_SEND);
														sendIntent.setType(
															"text/plain");
														sendIntent.putExtra(
															Intent.EXTRA_TEXT, url);
												}
												else
												{
														Toast.makeText(Audio269530.this,
															R.string.error_could_not_get_selected_item,
															Toast.LENGTH_LONG).show();
												}
										}
										else
										{
												Toast.makeText(Audio269530.this,
													R.string.error_no_playlist,
													Toast.LENGTH_LONG).show();
										}
										if (sendIntent != null)
										{
												startActivity(sendIntent);
										}
								}
								break;
						case MENU_TRACK_INFO:
								if (playlist != null)
								{
										AudioItem item;
										item = playlist.getItem(index);
										if (item != null)
										{
												// The item is stored first because onPrepareDialog
												// for the progress dialog reads it to start the
												// fetch.
												gettingTrackItem = item;
												showDialog(DIALOG_GET_TRACK_INFO);
										}
								}
								break;
						case MENU_DOWNLOAD:
								if (playlist != null)
								{
										AudioItem item = null;
										item = playlist.getItem(index);
										// Live streams and non-downloadable items are skipped.
										if (item != null && item.isDownloadable() && !item.type.isLiveStream())
										{
												if (audioCacheService != null)
												{
														audioCacheService.download(item.uri, false, true);
												}
												else
												{
														// Without a bound cache service the download is
														// requested by intent with AUTOPLAY set.
														Intent intent = new Intent(
															"com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(),
															AudioCacheService.class);
														intent.putExtra(
															"com.gardetra.koleksiringtonenokia.extra.FROM_URI",
															item.uri);
														intent.putExtra(
															"com.gardetra.koleksiringtonenokia.extra.AUTOPLAY",
															true);
														startService(intent);
												}
												String eventName = getEventName();
												String activityName = getActivityTitleForAnalytics();
										}
								}
								break;
						case MENU_START_DOWNLOAD:
								if (playlist != null)
								{
										AudioItem item = null;
										item = playlist.getItem(index);
										if (item != null && item.isDownloadable() && !item.type.isLiveStream())
										{
												if (audioCacheService != null)
												{
														audioCacheService.download(item.uri, false, false);
												}
												else
												{
														// The same intent path, with AUTOPLAY off.
														Intent intent = new Intent(
															"com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null,
															getApplicationContext(),
															AudioCacheService.class);
														intent.putExtra(
															"com.gardetra.koleksiringtonenokia.extra.FROM_URI",
															item.uri);
														intent.putExtra(
															"com.gardetra.koleksiringtonenokia.extra.AUTOPLAY",
															false);
														startService(intent);
												}
										}
								}
								break;
						case MENU_STOP_DOWNLOAD:
								if (playlist != null && audioCacheService != null)
								{
										AudioItem item = null;
										item = playlist.getItem(index);
										if (item != null)
										{
												audioCacheService.cancelDownload(item.uri);
										}
								}
								break;
						case MENU_PLAY:
						{
								playTrack(index);
								String eventName = getEventName();
								String activityName = getActivityTitleForAnalytics();
						}
						break;
						case MENU_PLAY_SELECTED:
						{
								playTrack(index);
								String eventName = getEventName();
								String activityName = getActivityTitleForAnalytics();
						}
						break;
						case MENU_PAUSE_PLAYBACK:
								if (audioService != null &&
									playlist != null)
								{
										boolean isCurrentTrack;
										// Pause and stop act only when the service holds this list
										// and the index is its current track.
										isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
										if (isCurrentTrack)
										{
												audioService.playerType = 1;
												audioService.setAutoPlay(false);

												Intent intent = new Intent(
													audioService.getPauseAction(), null,
													Audio269530.this,
													audioService.getClass());
												startService(intent);
										}
								}
								break;
						case MENU_STOP_PLAYBACK:
								if (audioService != null &&
									playlist != null)
								{
										boolean isCurrentTrack;
										isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
										if (isCurrentTrack)
										{
												audioService.playerType = 1;
												audioService.setAutoPlay(false);

												Intent intent = new Intent(
													audioService.getStopAction(), null,
													Audio269530.this,
													audioService.getClass());
												startService(intent);
										}
								}
								break;
						case MENU_REMOVE_FINISHED_DOWNLOAD:
								if (audioService != null &&
									playlist != null)
								{
										boolean refresh;
										boolean isCurrentTrack;
										isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
										// For the track now playing, playback is reset before the
										// cached size is zeroed; for any other track only the size
										// is reset.
										if (isCurrentTrack)
										{
												audioService.playerType = 1;
												audioService.setAutoPlay(false);
												audioService.resetPlayback();
												if (audioCacheService != null)
												{
														audioCacheService.setSize(playlist.getUrl(index), 0);
												}
												refresh = true;
										}
										else if (audioCacheService != null)
										{
												audioCacheService.setSize(playlist.getUrl(index), 0);
												refresh = true;
										}
										else
										{
												refresh = false;
										}
										// The rows are redrawn only when something was changed.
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
						case MENU_REMOVE_FILE:
								if (playlist != null)
								{
										AudioItem item = null;
										item = playlist.getItem(index);
										if (item != null)
										{
												if (audioCacheService != null)
												{
														audioCacheService.deleteItem(item.uri);
												}
												else
												{
														Intent intent = new Intent(
															"com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null,
															getApplicationContext(),
															AudioCacheService.class);
														intent.putExtra(
															"com.gardetra.koleksiringtonenokia.extra.FROM_URI",
															item.uri);
														startService(intent);
												}
										}
								}
								break;
						default:
								handled = super.onContextItemSelected(menuItem);
								break;
						}
				}
				else
				{
						handled = super.onContextItemSelected(menuItem);
				}

				return handled;
		}

		/**
		 * Sets up the list view, restores saved state, then chooses the playlist source. If the
		 * playlist manager is idle, an expandable list is loaded from the saved JSON and any other
		 * list is built at once from resource arrays. If the manager is busy, its broadcast will
		 * deliver the list, so only flags and the spinner are set. Finally the display rotation is
		 * recorded for onPause.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
				super.onCreate(savedInstanceState);
				setToolbarTitle(R.string.Audio269530_activity_title);

				recyclerView =
					findViewById(R.id.recycler);
				recyclerView.setHasFixedSize(true);

				layoutManager = new LinearLayoutManager(this);
				recyclerView.setLayoutManager(layoutManager);

				// Only the -1 default is replaced, so a value set earlier is kept.
				if (appStringId == -1)
				{
						appStringId = AppStrings.getAppNameId(Audio269530.this);
				}

				boolean needPlaylistNow = false;
				if (savedInstanceState != null)
				{
						showingTrackInfo = savedInstanceState
							.getBoolean(SAVED_SHOWING_TRACK_INFO);
						lastBadHtml =
							savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
						gettingTrackItem =
							savedInstanceState
								.getParcelable(SAVED_GETTING_TRACK_INFO);
						// A pending track-info fetch needs a fresh playlist, which forces a
						// maximum age of 0 below.
						if (gettingTrackItem != null)
						{
								needPlaylistNow = true;
						}

						trackInfoTitle =
							savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
						trackInfoAlbum =
							savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
						trackInfoArtist =
							savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
						trackInfoYear =
							savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
						trackInfoShoutcast =
							savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
						trackInfoDescription =
							savedInstanceState
								.getString(SAVED_TRACK_INFO_DESCRIPTION);
						trackInfoScrollY =
							savedInstanceState
								.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
						statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
						// Restores the last status message into the title view.
						if (statusText != null)
						{
								showStatusText(statusText);
						}
						progressRequested =
							savedInstanceState.getBoolean(SAVED_START_PROGRESS);
						needRefreshAction =
							savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
						playlistExpandable =
							savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
				}

				startPlaybackPending = false;
				if (!Audio269530_PlaylistManager.isLoadingOrExpanding(this))
				{
						playlistExpandable = Playlist.isExpandable(
							this,
							R.array.Audio269530_track_types,
							R.array.Audio269530_track_files);
						if (playlistExpandable)
						{
								needRefreshAction = true;

								// Load the saved track list, which is
								// accepted if it is at most one day old
								long cacheExpiry;
								if (!showingTrackInfo && !needPlaylistNow)
								{
										// One day is 24 * 3600 * 1000 = 86,400,000 milliseconds.
										cacheExpiry = 24 * 3600 * 1000L;
								}
								else
								{
										// A maximum age of 0 milliseconds
										// always requests a new list.
										cacheExpiry = 0;
								}
								// The refresh action is needed because the list can be expanded
								// again from the menu.
								loadPlaylist(cacheExpiry);
						}
						else
						{
								Playlist.PlaylistBuilder builder =
									new Playlist.PlaylistBuilder(this);
								// The same id and settings are used by expandPlaylist, so both
								// paths build lists with the same identity.
								builder.id =
									"Audio269530/playlist_752558_417767_269530";
								Playlist.PlaylistBuilder resourceBuilder =
									builder.addTracks(
										this,
										R.array.Audio269530_track_files,
										R.array.Audio269530_track_titles,
										R.array.Audio269530_track_descriptions,
										R.array.Audio269530_track_types);
								resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
								resourceBuilder.shuffleMode = getShuffleMode();
								resourceBuilder.repeatMode = getRepeatMode();
								resourceBuilder.ownerClassName = getClass().getName();
								playlist = resourceBuilder.build();
								// refreshAdapter creates the adapter on first use.
								refreshAdapter();
						}
				}
				else
				{
						// On a fresh start the flags are computed; after recreation the restored
						// values are kept.
						if (savedInstanceState == null)
						{
								playlistExpandable =
									Playlist.isExpandable(this,
										R.array.Audio269530_track_types,
										R.array.Audio269530_track_files);
								needRefreshAction = playlistExpandable;
						}
						if (Audio269530_PlaylistManager.isExpanding(this))
						{
								// Called before the menu exists, this only sets progressRequested,
								// which onCreateOptionsMenu applies later.
								showRefreshAction();
						}
				}

				// Volume keys then adjust the music stream while this screen is in front.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);

				LinearLayout adLayout =
					findViewById(R.id.contentAdLayout);
				AdManager.loadAd(this, adLayout);


				Display display;
				WindowManager windowManager;
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				display = windowManager.getDefaultDisplay();
				// When no display is found, lastRotation stays -1.
				if (display != null)
				{
						lastRotation = display.getRotation();
				}

		}

		/**
		 * Builds the two managed dialogs. The info dialog keeps its inflated view in dialogView
		 * for onPrepareDialog to fill, and either closing path clears showingTrackInfo. The
		 * progress dialog's cancel stops the running fetch and removes the dialog so it is rebuilt
		 * next time.
		 */
		@Override
		protected Dialog onCreateDialog(int dialogId)
		{
				Dialog dialog;

				switch (dialogId)
				{
				case DIALOG_TRACK_INFO:
						dialogView = LayoutInflater.from(Audio269530.this)
							.inflate(R.layout.audio_track_info, null);
						android.support.v7.app.AlertDialog.Builder builder =
							new android.support.v7.app.AlertDialog.Builder(
								this);
						dialog = builder.setTitle(R.string.track_info)
							.setView(dialogView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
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
							}).create();
						break;
				case DIALOG_GET_TRACK_INFO:
				{
						ProgressDialog progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.getting_track_info));
						progressDialog.setIndeterminate(true);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
								@Override
								public void onCancel(DialogInterface dialog)
								{
										// Cancelling before a fetch task exists leaves the state
										// and dialog as they are.
										if (trackInfoTask != null)
										{
												trackInfoTask.cancel(true);
												trackInfoTask = null;
												gettingTrackItem = null;
												removeDialog(DIALOG_GET_TRACK_INFO);
										}
								}
						});
						dialog = progressDialog;
				}
				break;
				default:
						dialog = super.onCreateDialog(dialogId);
						break;
				}

				return dialog;
		}

		/**
		 * Keeps the share item as an always-shown icon when showShareAction is set and removes it
		 * otherwise. The refresh item is kept only while needRefreshAction holds, and a spinner
		 * request made before the menu existed is applied now.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
				if (showShareAction)
				{
						MenuItem item = menu.findItem(R.id.share);
						if (item != null)
						{
								item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								if (item != null)
								{
										item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
										item.setIcon(R.drawable.ic_share_black_24dp);
								}
						}
				}
				else
				{
						menu.removeItem(R.id.share);
				}
				// refreshMenuItem is captured here because showRefreshAction and hideRefreshAction
				// need the live item.
				if (needRefreshAction)
				{
						refreshMenuItem = menu.findItem(R.id.refresh);
						if (progressRequested)
						{
								showRefreshAction();
						}
				}
				else
				{
						refreshMenuItem = null;
						menu.removeItem(R.id.refresh);
				}
				return super.onCreateOptionsMenu(inflater, menu, false);
		}

		/**
		 * Stops playback that is still running unless the activity is being recreated for a
		 * configuration change, then cancels any track-info fetch and drops the service reference.
		 */
		@Override
		protected void onDestroy()
		{
				super.onDestroy();

				if (audioService != null)
				{
						if (!retainingInstance)
						{
								if (audioService.isPlaying())
								{
										Intent intent = new Intent(
											audioService
												.getStopAction(), null,
											Audio269530.this,
											audioService
												.getClass());
										startService(intent);
								}
						}
				}

				if (trackInfoTask != null)
				{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
				}
				gettingTrackItem = null;
				audioService = null;
		}

		/**
		 * Items this activity handles return true; everything else falls through to the base
		 * activity.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
				boolean handled = false;

				boolean handledByUs = false;
				switch (item.getItemId())
				{
				// This item only reports that there is no current track.
				case R.id.goto_current_track:
					Toast.makeText(Audio269530.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
					handledByUs = true;
					break;
				case R.id.refresh:
					// The scroll position is saved first so the list can return to it after the
					// expanded list arrives.
					saveScrollPosition();
					expandPlaylist();
					
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					handledByUs = true;
					break;
				case R.id.repeat_mode_all:
					if (playlist != null)
					{
							setRepeatMode(RepeatMode.ALL_TRACKS, null);
							handledByUs = true;
					}
					break;
				case R.id.repeat_mode_off:
					if (playlist != null)
					{
							setRepeatMode(RepeatMode.OFF, null);
							handledByUs = true;
					}
					break;
				case R.id.repeat_mode_single:
					if (playlist != null)
					{
							setRepeatMode(RepeatMode.ONE_TRACK, null);
							handledByUs = true;
					}
					break;
				case R.id.share:
				{
					String nowPlaying = "";
					// The service's now-playing text is preferred unless it is empty or equals the
					// "no track" string, and a web address of the current item is appended. For
					// example, title "Bell" and web URI u give the listening_to text for "Bell",
					// then " u".
					if (audioService != null && audioService.hasNowPlaying())
					{
							String title = audioService.getNowPlayingText();
							if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track)))
							{
									nowPlaying = getString(R.string.listening_to, title);
							}

							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
									if (currentItem.hasWebUri())
									{
											if (nowPlaying.length() > 0)
											{
													nowPlaying += " ";
											}
											nowPlaying += currentItem.uri;
									}
							}

					}
					else
					{
							// Without service text, the local current item is described; with no
							// current index the app name is used below.
							if (playlist != null && playlist.getCurrentIndex() != -1)
							{
									nowPlaying = describeItem(playlist.getCurrentItem());
							}
					}
					if (nowPlaying.length() == 0)
					{
							nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(sendIntent);
					handledByUs = true;
					break;
				}
				case R.id.shuffle_mode_off:
				{
					ShuffleMode mode = ShuffleMode.SEQUENTIAL;
					break;
				}
				case R.id.shuffle_mode_on:
				{
					ShuffleMode mode = ShuffleMode.SHUFFLE;
					break;
				}
				// Stop is reported as handled even when no service is bound.
				case R.id.stop:
					if (audioService != null)
					{
							Intent intent = new Intent(
								audioService
									.getStopAction(), null,
								Audio269530.this,
								audioService
									.getClass());
							startService(intent);
					}
					handledByUs = true;
					break;
				default:
					break;
				}
				handled = handledByUs || super.onOptionsItemSelected(item);

				return handled;
		}

		/**
		 * Stops playback when the display rotation still matches the one recorded in onCreate. For
		 * example, created at rotation 0 and paused at rotation 1, playback keeps running; paused
		 * at rotation 0, it is stopped. The scroll position is then saved and the retain flag
		 * cleared.
		 */
		@Override
		protected void onPause()
		{
				super.onPause();

				if (audioService != null)
				{
						if (audioService.isPlaying())
						{
								Display display;
								WindowManager windowManager;
								windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
								display = windowManager.getDefaultDisplay();
								if (display != null)
								{
										int rotation;
										rotation = display.getRotation();
										if (lastRotation == rotation)
										{
												Intent intent = new Intent(
													audioService
														.getStopAction(), null,
													Audio269530.this,
													audioService
														.getClass());
												startService(intent);
										}
								}
						}
				}

				saveScrollPosition();

				// Cleared here so that only a retain request made after this pause can spare
				// playback in onDestroy.
				retainingInstance = false;
		}

		/**
		 * For the info dialog, copies the trackInfo fields into the views, hiding heading, divider
		 * line and text of every empty field. For the progress dialog, starts the fetch that fits
		 * the item: stream metadata for live streams, asset metadata for packaged files and a
		 * remote lookup for anything else.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog)
		{
				super.onPrepareDialog(id, dialog);

				if (id == DIALOG_TRACK_INFO)
				{
						// The views are refreshed only while the dialog is meant to be showing.
						if (showingTrackInfo)
						{
								if (dialogView != null)
								{
										TextView titleText;
										ScrollView scrollView;
										View headingView;
										View lineView;
										TextView fieldView;
										titleText = dialogView.findViewById(R.id.title_text);
										if (titleText != null)
										{
												String text;
												// An empty title is replaced by the "no title"
												// string rather than being hidden.
												if (trackInfoTitle != null &&
													trackInfoTitle.length() > 0)
												{
														text = trackInfoTitle;
												}
												else
												{
														text = getString(R.string.track_has_no_title);
												}
												titleText.setText(text);
										}

										// Each field uses the same three-view pattern: heading,
										// divider line and text shown together or all gone.
										headingView = dialogView.findViewById(R.id.artist_heading);
										lineView = dialogView.findViewById(R.id.artist_line);
										fieldView = dialogView.findViewById(R.id.artist_text);
										if (trackInfoArtist != null && trackInfoArtist.length() > 0)
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.VISIBLE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.VISIBLE);
												}
												if (fieldView != null)
												{
														fieldView.setText(trackInfoArtist);
														fieldView.setVisibility(View.VISIBLE);
												}
										}
										else
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.GONE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.GONE);
												}
												if (fieldView != null)
												{
														fieldView.setVisibility(View.GONE);
												}
										}

										headingView = dialogView.findViewById(R.id.album_heading);
										lineView = dialogView.findViewById(R.id.album_line);
										fieldView = dialogView.findViewById(R.id.album_text);
										if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.VISIBLE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.VISIBLE);
												}
												if (fieldView != null)
												{
														fieldView.setText(trackInfoAlbum);
														fieldView.setVisibility(View.VISIBLE);
												}
										}
										else
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.GONE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.GONE);
												}
												if (fieldView != null)
												{
														fieldView.setVisibility(View.GONE);
												}
										}

										headingView = dialogView.findViewById(R.id.year_heading);
										lineView = dialogView.findViewById(R.id.year_line);
										fieldView = dialogView.findViewById(R.id.year_text);
										if (trackInfoYear != null && trackInfoYear.length() > 0)
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.VISIBLE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.VISIBLE);
												}
												if (fieldView != null)
												{
														fieldView.setText(trackInfoYear);
														fieldView.setVisibility(View.VISIBLE);
												}
										}
										else
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.GONE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.GONE);
												}
												if (fieldView != null)
												{
														fieldView.setVisibility(View.GONE);
												}
										}

										headingView = dialogView.findViewById(R.id.shoutcast_heading);
										lineView = dialogView.findViewById(R.id.shoutcast_line);
										fieldView = dialogView.findViewById(R.id.shoutcast_text);
										if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.VISIBLE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.VISIBLE);
												}
												if (fieldView != null)
												{
														fieldView.setText(trackInfoShoutcast);
														fieldView.setVisibility(View.VISIBLE);
												}
										}
										else
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.GONE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.GONE);
												}
												if (fieldView != null)
												{
														fieldView.setVisibility(View.GONE);
												}
										}

										headingView = dialogView.findViewById(R.id.description_heading);
										lineView = dialogView.findViewById(R.id.description_line);
										fieldView = dialogView.findViewById(R.id.description_text);
										if (trackInfoDescription != null && trackInfoDescription.length() > 0)
										{
												if (headingView != null)
												{
														headingView.setVisibility(View.VISIBLE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.VISIBLE);
												}
												if (fieldView != null)
												{
														fieldView.setText(trackInfoDescription);
														fieldView.setVisibility(View.VISIBLE);

														// Restore the saved scroll position
														scrollView = dialogView.findViewById(
																R.id.scrollview);
														if (scrollView != null)
														{
																// Posted so that the scroll is applied after the
																// restored text has been laid out.
																scrollView.post(new Runnable()
																{
																		@Override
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
												if (headingView != null)
												{
														headingView.setVisibility(View.GONE);
												}
												if (lineView != null)
												{
														lineView.setVisibility(View.GONE);
												}
												if (fieldView != null)
												{
														fieldView.setVisibility(View.GONE);
												}
										}
								}
						}
				}
				else if (id == DIALOG_GET_TRACK_INFO)
				{
						AudioItem currentItem;
						currentItem = gettingTrackItem;
						if (currentItem != null)
						{
								if (currentItem.type.isLiveStream())
								{
										// A stream whose URL equals lastBadHtml skips the network
										// fetch and opens the dialog with empty stream info.
										if (isNewStatus(currentItem.uri))
										{
												gettingTrackItem = currentItem;
												MetadataFetchTask.MetadataListener listener =
														new Audio269530StreamInfoListener(this, currentItem);
												MetadataFetchTask task = new MetadataFetchTask(listener);
												trackInfoTask = task;
												// The task reports through the listener, which is
												// built with this activity and the item.
												task.execute(new String[]{currentItem.uri});
										}
										else
										{
												showTrackInfoDialog(currentItem, StreamInfo.empty());
										}
								}
								else
								{
										gettingTrackItem = currentItem;
										TrackDetailsListener listener =
											new Audio269530TrackDetailsListener(this, currentItem);

										if (currentItem.isAsset())
										{
												AssetMetadataTask task = new AssetMetadataTask(listener);
												trackInfoTask = task;
												try
												{
														String path;
														path = currentItem.uri;
														// Assets inside a playlist folder are opened by
														// prefixed path: folder "sounds" and URI "a.mp3"
														// give "sounds/a.mp3".
														if (playlist != null && playlist.folder != null &&
															!("".equals(playlist.folder)))
														{
																path = playlist.folder + "/" + path;
														}
														task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
												}
												catch (IOException e)
												{
														// When the asset cannot be opened, the fetch state
														// is cleared and a fallback runnable is posted for
														// the same item.
														e.printStackTrace();
														trackInfoTask = null;
														gettingTrackItem = null;
														if (mainHandler != null)
														{
																mainHandler.post(new Audio269530TrackInfoFallback(this, currentItem));
														}
												}
										}
										else
										{
												RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
												trackInfoTask = task;
												task.execute(new String[]{currentItem.uri});
										}
								}
						}
						else
						{
								// With no item to fetch, a failure runnable is posted instead.
								if (mainHandler != null)
								{
										mainHandler.post(new Audio269530TrackInfoFailure(this));
								}
						}
				}
		}

		/**
		 * Checks the repeat submenu item that matches the stored mode; any mode other than
		 * ONE_TRACK and ALL_TRACKS checks the "off" item.
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
				MenuItem menuItem;
				SubMenu submenu;

				menuItem = menu.findItem(R.id.repeat_mode);
				if (menuItem != null)
				{
						submenu = menuItem.getSubMenu();
						if (submenu != null)
						{
								// Each mode checks its own item.
								int id = R.id.repeat_mode_off;
								switch (getRepeatMode())
								{
								case ONE_TRACK:
										id = R.id.repeat_mode_single;
										break;
								case ALL_TRACKS:
										id = R.id.repeat_mode_all;
										break;
								default:
										break;
								}
								menuItem = submenu.findItem(id);
								if (menuItem != null)
								{
										menuItem.setChecked(true);
								}
						}
				}
				return super.onPrepareOptionsMenu(menu);
		}

		/**
		 * On grant, each storage code applies its sound type to pendingRequestIndex; a cancelled
		 * request arrives with empty arrays and counts as denied. The pending fields are cleared
		 * after every result, including codes passed to the base activity.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
		{
				// If request is cancelled, the result arrays are empty.
				switch (requestCode)
				{
				case PERMISSION_REQUEST_READ_STORAGE:
				{
						if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
								setAsSound(pendingRequestIndex, SOUNDTYPE_RINGTONE);
						}
				}
				break;
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				{
						if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
								setAsSound(pendingRequestIndex, SOUNDTYPE_NOTIFICATION);
						}
				}
				break;
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
				{
						if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED)
						{
								setAsSound(pendingRequestIndex, SOUNDTYPE_ALARM);
						}
				}
				break;
				default:
				{
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				}
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
		}

		/**
		 * For expandable lists, refreshes the ad and follows the manager's last status: an
		 * expanded list is expanded again, and a saved one is reloaded if it is at most one day
		 * old.
		 */
		@Override
		protected void onRestart()
		{
				super.onRestart();

				if (playlistExpandable)
				{
						AdManager.refresh();

						PlaylistStatus status =
							Audio269530_PlaylistManager.readStatus(this);
						if (status == PlaylistStatus.EXPANDED)
						{
								expandPlaylist();
						}
						else if (status == PlaylistStatus.SAVED)
						{
								loadPlaylist(24 * 3600 * 1000L);
						}
				}
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
				// Always call the superclass so it can restore the view hierarchy
				super.onRestoreInstanceState(savedInstanceState);
		}

		@Override
		protected void onResume()
		{
				super.onResume();
		}

		/**
		 * Marks a configuration-change recreation so onDestroy leaves playback running.
		 */
		@Override
		public Object onRetainCustomNonConfigurationInstance()
		{
				retainingInstance = true;
				return super.onRetainCustomNonConfigurationInstance();
		}

		/**
		 * Writes everything onCreate reads back. The scroll offset is taken from the live dialog
		 * only while it is showing; otherwise the key is absent and onCreate reads 0.
		 */
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState)
		{
				// Always call the superclass so it can save the view hierarchy state
				super.onSaveInstanceState(savedInstanceState);

				// The item is stored only when a fetch is in progress, so a null read back means
				// none was.
				if (gettingTrackItem != null)
				{
						savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO,
							gettingTrackItem);
				}
				savedInstanceState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
				savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
				if (showingTrackInfo)
				{
						if (dialogView != null)
						{
								View scrollView;
								scrollView = dialogView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
										trackInfoScrollY = scrollView.getScrollY();
										savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y,
											trackInfoScrollY);
								}
						}
				}
				savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
				savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
				savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
				savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
				savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
				savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
				savedInstanceState.putBoolean(SAVED_START_PROGRESS, progressRequested);
				savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
				savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
				savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
		}

		/**
		 * Reloads the player type, binds to SoundboardService once, and registers the three
		 * receivers that are not already registered; onStop undoes the binding and registrations.
		 */
		@Override
		protected void onStart()
		{
				super.onStart();

				streamType = PodcastPreferences.getPlayerType(this);

				// serviceBinding blocks a second bind while the first connection is still pending.
				if (!serviceBound)
				{
						if (!serviceBinding)
						{
								serviceBinding = true;
								Intent intent;
								intent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null, this,
									SoundboardService.class);
								intent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE",
									1);
								bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
						}
				}

				if (audioReceiver == null)
				{
						IntentFilter intentFilter;

						intentFilter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
						intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

						audioReceiver = new AudioServiceReceiver();
						if (audioReceiver != null)
						{
								registerReceiver(audioReceiver, intentFilter);
						}
				}
				if (ringtoneReceiver == null)
				{
						IntentFilter intentFilter;

						intentFilter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
						intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

						ringtoneReceiver = new SetRingtoneReceiver();
						if (ringtoneReceiver != null)
						{
								registerReceiver(ringtoneReceiver, intentFilter);
						}
				}
				if (playlistReceiver == null)
				{
						IntentFilter intentFilter;

						intentFilter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentFilter.addAction("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.ERROR");
						intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

						playlistReceiver = new PlaylistManagerReceiver();
						if (playlistReceiver != null)
						{
								registerReceiver(playlistReceiver, intentFilter);
						}
				}
		}

		/**
		 * Saves an expandable list unless the manager is already saving or expanding, cancels the
		 * cache sync, unbinds, unregisters the receivers and drops cached views. The spinner is
		 * hidden because the next start decides again whether it is needed.
		 */
		@Override
		protected void onStop()
		{
				super.onStop();

				if (playlistExpandable && !Audio269530_PlaylistManager.isSavingOrExpanding(this))
				{
						savePlaylist();
				}

				if (cacheSyncTask != null)
				{
						cacheSyncTask.cancel(true);
						cacheSyncTask = null;
				}

				// Unbinding also covers a bind still in progress, since bindService was already
				// called.
				if (serviceBound || serviceBinding)
				{
						unbindService(audioConnection);
						serviceBound = false;
						serviceBinding = false;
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
				// These views are found again on next use.
				trackTitleView = null;
				seekBar = null;
				hideRefreshAction();
		}

		/**
		 * A light swatch of -1 leaves the previous value.
		 */
		@Override
		protected void onToolbarSwatchReady(int lightSwatch, int darkSwatch)
		{
				if (lightSwatch != -1)
				{
						toolbarSwatch = lightSwatch;
				}
		}

		/**
		 * When the user sends the activity to the background, for example with the home button,
		 * running playback is stopped unless a configuration-change recreation is in progress.
		 */
		@Override
		protected void onUserLeaveHint()
		{
				if (audioService != null)
				{
						if (!retainingInstance)
						{
								if (audioService.isPlaying())
								{
										Intent intent = new Intent(
											audioService
												.getStopAction(), null,
											Audio269530.this,
											audioService
												.getClass());
										startService(intent);
								}
						}
				}
		}

		/**
		 * Selects the row in the local list, reads its item through the adapter and, if both the
		 * item and the service exist, hands the list to the service and sends a play intent with
		 * the index. Nothing plays before the adapter and the service are both present.
		 */
		private void playTrack(int index)
		{
				AudioItem item = null;
				if (playlist != null)
				{
						playlist.setCurrentIndex(index);
				}
				AudioListAdapter adapter = 
					(AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
						item = (AudioItem) adapter.getItem(index);
				}
				if (item != null && audioService != null)
				{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
							audioService.getPlayAction(), null,
							Audio269530.this,
							audioService
								.getClass());
						// The service reads this index to choose the track.
						intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
						startService(intent);

						// Dropped so that the next status text looks up the title view again.
						trackTitleView = null;

						// If the connection was lost, the same play intent is used to bind again.
						if (!serviceBound)
						{
								serviceBinding = true;
								bindService(intent, audioConnection,
									Context.BIND_AUTO_CREATE);
						}
				}
		}

		/**
		 * Checks in turn that external storage is mounted, a playlist exists, the index is valid,
		 * the item is not a live stream and, for ringtones, that the device has telephony,
		 * toasting the first failure. Otherwise SetRingtoneService receives the item, the playlist
		 * folder and the sound type.
		 */
		private void setAsSound(int index, int type)
		{
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state))
				{
						if (playlist != null)
						{
								AudioItem item;
								item = null;
								if (playlist.isValidIndex(index))
								{
										item = playlist.getItem(index);
								}
								if (item != null)
								{
										if (!item.type.isLiveStream())
										{
												if (!hasTelephony() &&
													type == SOUNDTYPE_RINGTONE)
												{
														Toast.makeText(this,
														R.string.unable_to_set_ringtone_on_wifi,
														Toast.LENGTH_LONG).show();
												}
												else
												{
														Intent serviceIntent =
																new Intent(this,
																SetRingtoneService.class);
														serviceIntent.putExtra(
														"com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM",
														item);
														serviceIntent.putExtra(
														"com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER",
														playlist.folder);
														serviceIntent.putExtra(
														"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE",
														type);

														startService(serviceIntent);
												}
										}
										else
										{
												Toast.makeText(this,
												getString(R.string.unable_to_set_live_stream,
												soundTypeName(type)),
												Toast.LENGTH_LONG).show();
										}
								}
								else
								{
										Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
						}
						else
						{
								Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
				}
				else
				{
						Toast.makeText(this,
						getString(R.string.unable_to_set_no_external_storage,
						soundTypeName(type)),
						Toast.LENGTH_LONG).show();
				}
		}

		/**
		 * Turns a SOUNDTYPE value into its display name for messages; any other value throws
		 * IllegalArgumentException.
		 */
		private String soundTypeName(int ringtoneType)
		{
				String result;

				switch (ringtoneType)
				{
				case SOUNDTYPE_ALARM:
						result = getString(R.string.alarm_sound);
						break;
				case SOUNDTYPE_NOTIFICATION:
						result = getString(R.string.notification_sound);
						break;
				case SOUNDTYPE_RINGTONE:
						result = getString(R.string.ringtone);
						break;
				default:
						throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
				return result;
		}

		/**
		 * Gives "soundboard_event".
		 */
		private static String getEventName()
		{
				return "Soundboard".toLowerCase() + "_event";
		}

		/**
		 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered in
		 * onStart.
		 */
		public class SetRingtoneReceiver extends BroadcastReceiver
		{

				@Override
				public void onReceive(Context context, Intent intent)
				{
						String action;

						action = intent.getAction();
						if ("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action))
						{
						}
						else if ("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action))
						{
						}
				}
		}

		/**
		 * True only when the service is bound, a local list exists and the service's list holds
		 * the same tracks.
		 */
		private boolean isPlayingThisPlaylist()
		{
				return (audioService != null) && (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist());
		}

		/**
		 * Seeds the manager with an empty list carrying this screen's id and modes, then asks it
		 * to expand the resource arrays into that list and save it to the JSON file. The spinner
		 * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		 */
		private void expandPlaylist()
		{
				Intent intent;

				// Expand in the background
				intent =
					new Intent("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.action.EXPAND", null,
						getApplicationContext(),
						Audio269530_PlaylistManager.class);
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.id =
					"Audio269530/playlist_752558_417767_269530";
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// The manager's shared loaded list is replaced here, before the service is started
				// on it.
				Audio269530_PlaylistManager.setLoadedPlaylist(builder.build());
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio269530_track_files);
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio269530_track_titles);
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio269530_track_descriptions);
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio269530_track_types);
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
					"Audio269530_playlist.json");
				// With this flag the expanded list is saved afterwards, which lets onRestart
				// reload it.
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(intent);

				showRefreshAction();
		}

		/**
		 * Creates the adapter once and afterwards only swaps in the current playlist, then scrolls
		 * to the row saved by saveScrollPosition. A pending start plays track 0 when the service
		 * is stopped, or when it is paused on a different list.
		 */
		private void refreshAdapter()
		{

				if (recyclerView != null)
				{
						if (recyclerView.getAdapter() == null)
						{
								recyclerView.setAdapter(
									new AudioListAdapter(this, this, this,
										playlist, R.layout.audio_list_row_audio269530));
						}
						else
						{
								AudioListAdapter adapter = 
									(AudioListAdapter) recyclerView.getAdapter();
								if (adapter != null)
								{
										adapter.setPlaylist(playlist);
								}
						}

						SharedPreferences sharedPrefs;
						sharedPrefs = getPreferences(Context.MODE_PRIVATE);
						if (sharedPrefs != null)
						{
								// With no saved value the list starts at row 0.
								int lastIndex =
										sharedPrefs.getInt("listIndex", 0);
								if (layoutManager != null)
								{
										layoutManager.scrollToPosition(lastIndex);
								}
						}

						if (startPlaybackPending && playlist != null && audioService != null)
						{
								boolean matches;
								matches = playlist.isSameAs(audioService.getPlaylist());
								if (audioService.isStopped())
								{
										playTrack(0);
								}
								else
								{
										if (audioService.isPaused() && !matches)
										{
												playTrack(0);
										}
								}
								// The pending start is consumed here whether or not playback
								// began.
								startPlaybackPending = false;
						}
				}
		}

		/**
		 * Reads the stored mode name, defaulting to OFF. RepeatMode.valueOf throws for a stored
		 * name that no mode carries. The playlist and service are consulted only when no
		 * preferences object is available.
		 */
		private RepeatMode getRepeatMode()
		{
				RepeatMode mode = null;

				SharedPreferences preferences;
				preferences = getSharedPreferences("com.gardetra.koleksiringtonenokia.SoundBoardActivity",
					Context.MODE_PRIVATE);
				if (preferences != null)
				{
						mode = RepeatMode.valueOf(
							preferences.getString("REPEAT_MODE",
								RepeatMode.OFF.name()));
				}

				if (mode == null)
				{
						if (playlist != null)
						{
								mode = playlist.repeatMode;
						}
						else if (audioService != null)
						{
								mode = audioService.getRepeatMode();
						}
						else
						{
								mode = RepeatMode.OFF;
						}
				}
				return mode;
		}

		/**
		 * Gives ShuffleMode.SEQUENTIAL.
		 */
		private ShuffleMode getShuffleMode()
		{
				ShuffleMode mode = ShuffleMode.SEQUENTIAL;

				if (mode == null)
				{
						if (playlist != null)
						{
								mode = playlist.shuffleMode;
						}
						else if (audioService != null)
						{
								mode = audioService.getShuffleMode();
						}
						else
						{
								mode = ShuffleMode.SEQUENTIAL;
						}
				}
				return mode;
		}

		/**
		 * Stores the first completely visible row under "listIndex" in this activity's
		 * preferences, where refreshAdapter reads it back.
		 */
		private void saveScrollPosition()
		{
				if (layoutManager != null)
				{
						int firstVisibleItemPosition;
						firstVisibleItemPosition =
							layoutManager.findFirstCompletelyVisibleItemPosition();

						// No item is completely visible
						if (firstVisibleItemPosition == -1)
						{
								// When no row is completely visible, the top of the list is
								// stored.
								firstVisibleItemPosition = 0;
						}

						SharedPreferences sharedPrefs;
						sharedPrefs = getPreferences(Context.MODE_PRIVATE);
						if (sharedPrefs != null)
						{
								SharedPreferences.Editor editor = sharedPrefs.edit();
								if (editor != null)
								{
										editor.putInt("listIndex",
											firstVisibleItemPosition);
										editor.commit();
								}
						}
				}
		}

		/**
		 * Remembers the message for onSaveInstanceState before showing it, so it survives even
		 * when the view is missing.
		 */
		private void showStatusText(String message)
		{
				statusText = message;
				if (trackTitleView == null)
				{
						trackTitleView =
							findViewById(R.id.track_title);
				}
				if (trackTitleView != null)
				{
						trackTitleView.setText(message);
				}
		}

		/**
		 * Looks the view up on first use; blinkTask relies on this lookup having happened.
		 */
		private void showTimeText(String text)
		{
				if (timeCurrentView == null)
				{
						timeCurrentView =
							findViewById(R.id.time_current);
				}
				if (timeCurrentView != null)
				{
						timeCurrentView.setText(text);
				}
		}

		/**
		 * A device reports telephony unless its phone type is PHONE_TYPE_NONE; without a
		 * TelephonyManager it is assumed to have one.
		 */
		private boolean hasTelephony()
		{
				boolean hasTelephony;

				TelephonyManager manager =
					(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (manager != null)
				{
						hasTelephony =
							manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
				}
				else
				{
						// In the unlikely event that we can't get the
						// telephony manager, assume that there is a
						// phone.
						hasTelephony = true;
				}

				return hasTelephony;
		}

		/**
		 * Replaces the refresh icon with the progress layout when the item exists; otherwise
		 * records the request for onCreateOptionsMenu.
		 */
		private void showRefreshAction()
		{
				if (refreshMenuItem != null)
				{
						android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
						progressRequested = false;
				}
				else
				{
						progressRequested = true;
				}
		}

		/**
		 * Restores the plain refresh icon and drops any deferred spinner request.
		 */
		private void hideRefreshAction()
		{
				if (refreshMenuItem != null)
				{
						android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
				}
				progressRequested = false;
		}

		/**
		 * The manager saves whatever list it holds, so the activity's list is installed there
		 * before the save is started.
		 */
		private void savePlaylist()
		{
				Intent intent;
				intent =
					new Intent("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.action.SAVE", null,
						this,
						Audio269530_PlaylistManager.class);
				intent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME",
					"Audio269530_playlist.json");
				// Make sure that the "manager" has the same playlist
				Audio269530_PlaylistManager.setLoadedPlaylist(playlist);
				startService(intent);
		}

		/**
		 * Handles the playlist manager's results. A loaded or expanded list replaces the local
		 * one, takes the stored repeat and shuffle modes, is synced to the service and shown, and
		 * a loaded list is saved again. A list that could not be loaded is expanded from
		 * resources, and an expansion error hides the spinner.
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver
		{

				@Override
				public void onReceive(Context context, Intent intent)
				{
						String action;

						action = intent.getAction();
						if ("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
						{
								Playlist loadedPlaylist;

								boolean matches;
								// matches is computed against the old list before it is replaced:
								// true when the service has no list or holds the same tracks.
								if (audioService != null &&
									(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)))
								{
										matches = true;
								}
								else
								{
										matches = false;
								}
								RepeatMode repeatMode = getRepeatMode();
								ShuffleMode shuffleMode = getShuffleMode();
								loadedPlaylist = Audio269530_PlaylistManager.getLoadedPlaylist();
								if (loadedPlaylist != null)
								{
										playlist = loadedPlaylist;
										playlist.repeatMode = repeatMode;
										playlist.shuffleMode = shuffleMode;
										syncServicePlaylist(playlist);
										refreshAdapter();
										savePlaylist();
										// A matching service gets the new list object directly, so
										// both sides share it.
										if (matches)
										{
												audioService.setPlaylist(playlist);
												audioService.playerType = 1;
										}
								}
						}
						else if ("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
						{
								expandPlaylist();
						}
						else if ("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
						{
								boolean matches;
								if (audioService != null &&
									(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)))
								{
										matches = true;
								}
								else
								{
										matches = false;
								}
								RepeatMode repeatMode = getRepeatMode();
								ShuffleMode shuffleMode = getShuffleMode();
								Playlist loadedPlaylist;
								loadedPlaylist = Audio269530_PlaylistManager.getLoadedPlaylist();
								if (loadedPlaylist != null)
								{
										playlist = loadedPlaylist;
										playlist.repeatMode = repeatMode;
										playlist.shuffleMode = shuffleMode;
										syncServicePlaylist(playlist);
										refreshAdapter();
										if (matches)
										{
												audioService.setPlaylist(playlist);
												audioService.playerType = 1;
										}
								}
								// Expansion is over, so the spinner goes away.
								hideRefreshAction();
						}
						else if ("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
						}
						else if ("com.gardetra.koleksiringtonenokia.Audio269530.PlaylistManager.broadcast.ERROR".equals(action))
						{
								String statusString;
								statusString =
									intent.getStringExtra(
										"com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
								if (statusString != null)
								{
										// PlaylistStatus.valueOf throws for a status string that
										// names no status.
										switch (PlaylistStatus.valueOf(statusString))
										{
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

		/**
		 * Ignores every broadcast unless the service is playing this activity's list. State
		 * changes redraw the rows, position changes move the seek bar and time text, and errors
		 * show their message as status text.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver
		{

				@Override
				public void onReceive(Context context, Intent intent)
				{
						String action = intent.getAction();

						if (isPlayingThisPlaylist())
						{
								if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action))
								{
										String state;
										state = intent.getStringExtra(
											"com.gardetra.koleksiringtonenokia.extra.STATE");
										int playerType = intent.getIntExtra(
											"com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 0);
										RecyclerView.Adapter adapter =
											recyclerView.getAdapter();
										if (adapter != null)
										{
												adapter.notifyDataSetChanged();
										}
								}
								else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action))
								{
										if (seekBar != null)
										{
												int seekPosition;
												// A missing position extra gives 0, shown as the
												// start of the track.
												seekPosition = intent.getIntExtra(
													"com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
												seekBar.setProgress(seekPosition);
												showTimeText(formatTime(seekPosition));
										}
								}
								else if ("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
								{
								}
								else if ("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action))
								{
								}
								else if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action))
								{
										String message;
										message = intent.getStringExtra(
											"com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
										if (message != null)
										{
												showStatusText(message);
										}
								}
						}
				}
		}

		/**
		 * Shows the service position on the seek bar and time view and reschedules itself every
		 * REFRESH_INTERVAL while playing, so it stops once playback ends. A position of -1 shows
		 * "0:00".
		 */
		private Runnable positionUpdater = new Runnable()
		{
				@Override
				public final void run()
				{
						int position;
						if (audioService != null)
						{
								if (seekBar != null)
								{
										position = audioService.getPosition();
										if (position != -1)
										{
												seekBar.setProgress(position);
												showTimeText(formatTime(position));
										}
										else
										{
												seekBar.setProgress(position);
												showTimeText("0:00");
										}
										if (audioService.isPlaying())
										{
												seekBar.postDelayed(positionUpdater,
													REFRESH_INTERVAL);
										}
								}
						}
				}
		};

		public class AudioCacheServiceReceiver extends BroadcastReceiver
		{

				@Override
				public void onReceive(Context context, Intent intent)
				{
				}
		}

		/**
		 * Background pass over the playlist that reconciles cache entries with files on disk and
		 * with the service's playback state. It returns whether any entry changed, and
		 * onPostExecute then redraws the list on the UI thread.
		 */
		final class CacheSyncTask extends
			AsyncTask<Object, Object, Boolean>
		{
				Audio269530 activity;

				CacheSyncTask(Audio269530 owner)
				{
						super();
						activity = owner;
				}

				@Override
				protected Boolean doInBackground(Object[] unused)
				{
						boolean adapterNeedsRefresh = false;

						if (activity.playlist != null &&
							activity.audioCacheService != null)
						{
								// When storage is not available, every entry flagged as having a
								// file is treated as missing.
								boolean keepFiles = CacheSettings.isStorageAvailable();

								boolean autodownload = CacheSettings.isAutoDownloadEnabled();

								if (activity.audioService != null)
								{
										boolean playingThisPlaylist;
										// Playback states are only synchronized when the service
										// plays this list.
										playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

										AudioItem currentItem;
										currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

										int size = activity.playlist.size();
										for (int i = 0; i < size; i++)
										{
												// Checked for every item so that the cancel in
												// onStop ends the loop early.
												if (isCancelled())
												{
														break;
												}

												AudioItem thisItem;
												thisItem = activity.playlist.getItem(i);
												if (thisItem != null)
												{
														String url = thisItem.uri;

														boolean matchesCurrent;
														matchesCurrent = thisItem.matches(currentItem);

														if (activity.audioCacheService.containsItem(url))
														{
																CacheItem cacheItem;
																cacheItem = activity.audioCacheService.getItem(url);
																// An entry flagged as present but whose file is
																// gone, for example a deleted download, is flagged
																// absent and the list marked for redraw.
																if (cacheItem.fileExists)
																{
																		boolean fileReallyExists;
																		fileReallyExists = keepFiles && activity.audioCacheService != null &&
																			url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists();

																		if (!fileReallyExists)
																		{
																				activity.audioCacheService.setFileExists(url, false);
																				adapterNeedsRefresh = true;
																		}
																}

																State state = cacheItem.state;
																// With auto-download on, a queued downloadable item
																// that is not a live stream is started.
																if (autodownload && state == State.QUEUED)
																{
																		if (thisItem.isDownloadable() && !thisItem.type.isLiveStream())
																		{
																				activity.audioCacheService.download(thisItem.uri, false, false);
																		}
																}
																else
																{
																		// A PLAYING or STREAMING entry that is not the
																		// service's current track of this list is reset to
																		// STOPPED.
																		if ((state == State.PLAYING || state == State.STREAMING) &&
																			(!playingThisPlaylist || !matchesCurrent))
																		{
																				activity.audioCacheService.setStatus(url, State.STOPPED);
																				adapterNeedsRefresh = true;
																		}
																}
														}

														// The current track gets STREAMING or PLAYING while
														// playing, or PAUSED while paused.
														if (playingThisPlaylist && matchesCurrent)
														{
																if (activity.audioService.isPlaying())
																{
																		if (activity.audioService.isStreaming())
																		{
																				activity.audioCacheService.setStatus(url, State.STREAMING);
																				adapterNeedsRefresh = true;
																		}
																		else
																		{
																				activity.audioCacheService.setStatus(url, State.PLAYING);
																				adapterNeedsRefresh = true;
																		}
																}
																else
																{
																		if (activity.audioService.isPaused())
																		{
																				activity.audioCacheService.setStatus(url, State.PAUSED);
																				adapterNeedsRefresh = true;
																		}
																}
														}
												}
										}
								}
								else
								{
										// Without a service, only the file checks run.
										int size = activity.playlist.size();
										for (int i = 0; i < size; i++)
										{
												if (isCancelled())
												{
														break;
												}

												AudioItem thisItem;
												thisItem = activity.playlist.getItem(i);
												if (thisItem != null)
												{
														String url = thisItem.uri;

														if (activity.audioCacheService.containsItem(url))
														{
																CacheItem cacheItem;
																cacheItem = activity.audioCacheService.getItem(url);
																if (cacheItem.fileExists)
																{
																		boolean fileReallyExists;
																		fileReallyExists = keepFiles && activity.audioCacheService != null &&
																			url != null && url.length() > 0 && new File(activity.audioCacheService.getPath(url)).exists();

																		if (!fileReallyExists)
																		{
																				activity.audioCacheService.setFileExists(url, false);
																				adapterNeedsRefresh = true;
																		}
																}
														}
												}
										}
								}
						}

						return new Boolean(adapterNeedsRefresh);
				}

				@Override
				protected void onCancelled()
				{
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
						// A cancelled task or a missing list view leaves the rows as they are.
						if (!isCancelled() && result && activity.recyclerView != null)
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
