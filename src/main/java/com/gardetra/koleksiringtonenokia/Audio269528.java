/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, or view its details. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by a
 * separate playlist-manager service that answers through broadcasts handled by
 * PlaylistManagerReceiver; the result is then handed to the audio service. Playback commands leave
 * as service intents built from the service's own action strings, and state, position and errors
 * come back through AudioServiceReceiver. Setting a sound runs a chain of write-settings check,
 * storage permission and SetRingtoneService, with pendingRequestCode and pendingTrackIndex
 * carrying the request across dialogs and permission callbacks. Track details use the
 * managed-dialog flow: preparing the progress dialog starts a fetch whose listener fills the
 * trackInfo fields and opens the info dialog.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons and row clicks and context-menu requests from
 * AudioListAdapter, so this class is passed three times as listener when the adapter is built in
 * refreshList.
 */
public class Audio269528 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * -1 means the app-name string id has not been looked up; onCreate fills it once, and the
     * share paths use it to build the fallback text when no track text is available.
     */
    int appStringId = -1;
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is "material".
     */
    private static AndromoActivity.ThemeChecker parentReachability = new AndromoActivity.ThemeChecker();
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the options menu holds a refresh item;
     * onCreateOptionsMenu starts the animation once the item exists. Saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenActionReady;

    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * The trackInfo fields hold the text shown by the info dialog. They are filled before
     * showDialog(INFO_DIALOG_ID), read in onPrepareDialog, and saved in onSaveInstanceState so a
     * recreated activity can redraw the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It must be set before the progress dialog is shown,
     * because onPrepareDialog reads it to choose the fetch; it is saved as "GettingTrackInfo" so
     * that a recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set by cacheConnection once bound; the download, queue and delete menu cases start the cache
     * service with an intent instead when it is null.
     */
    AudioCacheService cacheService;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	private static final String PREFS_FILENAME = "com.gardetra.koleksiringtonenokia.SoundBoardActivity";

	private static final String PLAYLIST_FILENAME = "Audio269528_playlist.json";

	private static final int INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	private static final String FILE_SAVE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	private static final int NO_PERMISSION = -1;

	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_QUEUE = 12;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_ALT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_NOT_CACHED = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Sound type and track waiting for a permission. NO_PERMISSION and -1 mean nothing is pending;
     * every path that finishes or abandons a request resets both.
     */
    private int pendingRequestCode = NO_PERMISSION;
    private int pendingTrackIndex = -1;

    private boolean cacheServiceBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private CacheLoader cacheLoader;

	private int toolbarColor;

	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int lastNotifiedPosition = -536870913;

    /**
     * audioServiceBound becomes true only in onServiceConnected, while audioServiceStartRequested
     * is set as soon as bindService is issued, so onStart and playTrack do not bind twice and
     * onStop unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private View infoView;

	boolean showingTrackInfo;

	private AudioService audioService;

    /**
     * Uri of the last live stream whose status page could not be used. hasNewBadHtml compares
     * against it so a stream already known to fail skips the network fetch; volatile makes a write
     * from another thread visible here. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    private boolean autoPlay;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause; onDestroy and
	 * onUserLeaveHint only stop playback while it is false, so a configuration change does not cut
	 * the audio.
	 */
	private boolean configurationChanging;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; dialog work
	 * from fetch listeners is routed through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation at onCreate. onPause stops playback only when the rotation still equals
	 * this value, so a pause caused by turning the device keeps the audio running.
	 */
	private int initialRotation = -1;

    /**
     * On connect the activity and the service agree on one playlist: an empty or missing service
     * playlist is replaced by ours, a matching one is adopted by the activity so both share the
     * same object, and a different non-empty one is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef; the cast assumes the bound
			// service is an AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			// Check if we're replacing an existing playlist.
            if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
                    // An empty service playlist is replaced by the activity's list, with player
                    // type 1 and autoplay off.
                    if (servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in the service yet: hand over the activity's list.
                    audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
                }

                // autoPlay starts the first track once and is then cleared; onCreate sets it
                // false, so this only runs if another path sets it.
                if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }
    
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			audioServiceBound = false;
        }
    };

    /**
     * On connect the cache service loads its state from "Audio269528_cache.dat"; on disconnect the
     * loader reference is dropped along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.loadCache("Audio269528_cache.dat");
        }
    
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
        }
    };

    /**
     * Each tick applies the current blinkVisible value to the elapsed-time view and then flips it,
     * so successive ticks alternate visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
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

    /**
     * Copies the service's position to the seek bar and time label, then reposts itself one second
     * later while the service is playing; the loop ends when playback stops, the seek bar is null
     * or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			
            if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the bar still receives -1, but the
				// label shows "0:00" instead of a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				if (audioService.isPlaying()) {
                    // Posting on the seek bar keeps the next update on the UI thread; after a
                    // one-second delay the method runs again and checks the state afresh.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", and a web uri is appended after a space. Without a title, the
     * uri stands in and the metadata is skipped. A non-empty result is wrapped in R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
		String audioName = "";
		if (audioItem != null) {
			audioName = audioItem.title;
			if (audioName == null || audioName.length() <= 0) {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					audioName = audioItem.uri;
                } else {
                    audioName = "";
                }
            } else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The present parts are joined with ", " inside one pair of parentheses; for
				// example, album "B" and year "2000" with no artist give " (B, 2000)" after the
				// title.
				if (hasArtist || hasAlbum || hasYear) {
                    audioName += " (";
                    if (hasArtist) {
                        audioName += artist;
                        if (hasAlbum) {
                            audioName += (", " + album);
                        }
                        if (hasYear) {
                            audioName += (", " + year);
                        }
                    } else if (hasAlbum) {
                        audioName += album;
                        if (hasYear) {
                            audioName += (", " + year);
                        }
                    } else if (hasYear) {
                        audioName += year;
                    }
                    audioName += ")";
                }

				if (audioItem.hasWebUri()) {
                    if (audioName.length() > 0) {
                        audioName += " ";
                    }
					audioName += audioItem.uri;
                }
            }
        }

		// An empty name is returned as it is, so callers can test for length 0 and substitute the
		// app name.
		return audioName.length() > 0 ? getString(R.string.listening_to, audioName) : audioName;
    }

	/**
	 * Stores the request before anything else, because the rationale dialog and
	 * onRequestPermissionsResult read the pending fields rather than the arguments.
	 */
	private void setTrackWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Storage write access is needed before the sound can be set; with it already granted, the
		// request code is mapped straight to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this, FILE_SAVE_PERMISSION)
			!= PackageManager.PERMISSION_GRANTED) {
			// Explain why the permission is needed before requesting it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	FILE_SAVE_PERMISSION)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending request code doubles as the permission request code, so
							// onRequestPermissionsResult can map it back to REQUEST_SET_RINGTONE,
							// REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM.
							ActivityCompat.requestPermissions(Audio269528.this,
															  new String[] { FILE_SAVE_PERMISSION },
															  pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE: // fall through
						default:
							// Cancel and any other button abandon the request, so a later
							// permission result finds nothing pending.
							pendingRequestCode = NO_PERMISSION;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener
					= new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = NO_PERMISSION;
							pendingTrackIndex = -1;
						}
					};

				showOptionsDialog(getString(R.string.file_save_permission_request),
								  onClickListener, onCancelListener);
			} else {
				// Permission has not been granted yet.
				// Request it directly.
				ActivityCompat.requestPermissions(this,
												  new String[]{FILE_SAVE_PERMISSION},
												  ringtoneType);
			}
		} else {
			// Maps the request code to the matching RingtoneManager type; an unknown code does
			// nothing but still clears the pending state below.
			switch (ringtoneType) {
			case REQUEST_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The request was handled synchronously, so nothing stays pending.
			pendingRequestCode = NO_PERMISSION;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Asks the playlist manager service to load the saved playlist from PLAYLIST_FILENAME with the
     * given maximum age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.action.LOAD", null,
									   this, Audio269528_PlaylistManager.class);
		loadIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the handler: remove the progress
	 * dialog, build the title and stream status text, and open the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG_ID);
						// A null result and the shared StreamInfo.empty() instance, compared by
						// reference, both give the plain title with no status section.
						if (streamInfo != null && streamInfo != StreamInfo.empty()) {
							String lineSeparator = System.getProperty("line.separator");
							String song = streamInfo.getSongTitle();
							// With a song title the dialog title becomes the item title, a blank
							// line, then the song; for example "Radio" and "Tune" give "Radio", an
							// empty line, "Tune".
							if (song.length() > 0) {
								trackInfoTitle = item.title + lineSeparator + lineSeparator + song;
							} else {
								trackInfoTitle = item.title;
							}

							StringBuilder shoutcast = new StringBuilder();
							// A non-zero online flag selects the online text; the listener counts,
							// peak, maximum and bitrate follow, one per line.
							if (streamInfo.online != 0) {
								shoutcast.append(getString(R.string.metadata_status_online));
							} else {
								shoutcast.append(getString(R.string.metadata_status_offline));
							}
							shoutcast.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
												  streamInfo.currentListeners, streamInfo.uniqueListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners,
												  streamInfo.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners,
												  streamInfo.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate,
												  streamInfo.bitrate));
							trackInfoShoutcast = shoutcast.toString();
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

                        // Stream metadata has no artist, album or year, so those sections are
                        // emptied and onPrepareDialog hides them.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(INFO_DIALOG_ID);
						hasNewBadHtml(item.uri);
					}
				});
		}
	}

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument;
     * dismissing without a button calls the cancel listener instead.
     */
    private void showOptionsDialog(String prompt,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

    /**
     * True when the url is non-null and differs from the last stream recorded as bad; for example,
     * with lastBadHtml null any non-null url gives true, and a null url always gives false.
     */
    private boolean hasNewBadHtml(String url) {
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				result = true;
            }
        }
		return result;
	}

    /**
     * The title view is looked up lazily and cached; playTrack and onStop null the cache so the
     * next call finds the current view again.
     */
    private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Stores the request, then offers to open the system screen where the user allows this package
	 * to modify settings; on return, onActivityResult resumes the request if access was given.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package uri limits the settings screen to this app; the result code
						// WRITE_SETTINGS_PERMISSION_REQUEST routes the return to onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.gardetra.koleksiringtonenokia"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE: // fall through
					default:
						pendingRequestCode = NO_PERMISSION;
						pendingTrackIndex = -1;
						break;
					}
				}
			};

		DialogInterface.OnCancelListener onCancelListener
			= new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = NO_PERMISSION;
					pendingTrackIndex = -1;
				}
			};

		showOptionsDialog(getString(R.string.write_settings_permission_request),
						  onClickListener, onCancelListener);
	}

	/**
	 * Applies the mode to the service and the local playlist, persists its enum name under
	 * "REPEAT_MODE" for getRepeatMode, and shows msg when non-empty. Menu callers pass null, so
	 * only the repeat button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the next getRepeatMode call reads the new value.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One toast is created and reused, so a new message replaces the one on screen
                // instead of queuing behind it.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
	}

    /**
     * True only when both the service and the local playlist exist and isSameAs reports that they
     * hold the same tracks; button and broadcast handling branch on this.
     */
    private boolean isPlaylistActive() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				result = playlist.isSameAs(servicePlaylist);
            }
        }
		return result;
    }

	// Hands the given playlist to the audio service, carrying over the
	// service's current track and position when both playlists match.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// A different object with the same tracks: find where the service currently is and
				// carry that index over, so the new list highlights the playing track.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is used unless it is -1 or no longer points at
					// the playing item; then the item is searched for first as an item, then by
					// its uri, and -1 remains if neither is found.
					if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid for the new list, such as -1, leaves its current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback position is copied whenever the service had a playlist, even if the
				// index was not changed.
				newPlaylist.position = audioService.getPosition();
			}
			// The new list is handed over even when the service had none.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}
    
	/**
	 * Makes trackIndex current, resolves the item through the adapter, hands the playlist to the
	 * service and starts it with the play action and a TRACK_INDEX extra; the service is bound
	 * with the same intent if no binding exists yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}

		// Without an adapter item at that index, or without a service, nothing is started,
		// although the playlist index has already moved.
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);

				Intent serviceStartIntent = new Intent(audioService.getPlayAction(),
													   null, this, audioService.getClass());
				serviceStartIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", trackIndex);
				startService(serviceStartIntent);
				// Dropping the cached title view makes setStatusText look it up again.
				trackTitleView = null;

				if (!audioServiceBound) {
					audioServiceStartRequested = true;
					bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, and that the index
	 * is valid; then rejects live streams, and ringtones on a device without a phone radio. Each
	 * failure shows a toast; otherwise SetRingtoneService receives the item, playlist folder and
	 * RingtoneManager type.
	 */
	private void setAsSound(int requestedTrackIndex, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) { // storage available
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(requestedTrackIndex)) {
					audioItem = playlist.getItem(requestedTrackIndex);
				}

				if (audioItem != null) {
					// A live stream has no file that could be written as a sound, so it is
					// rejected with the type name in the message.
					if (audioItem.type.isLiveStream()) {
						String typeName = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, typeName),
									   Toast.LENGTH_LONG)
							.show();
					} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                       Toast.makeText(this,
                                      R.string.unable_to_set_ringtone_on_wifi,
                                      Toast.LENGTH_LONG)
                           .show();
					} else {
						// The work is done by SetRingtoneService; its outcome comes back as a
						// RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, typeName),
						   Toast.LENGTH_LONG)
				.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269528_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
    }

	private static String getAnalyticsEventName() {
		// Lower-cases the activity type and appends "_event", giving "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen is offered depends on the current theme being the "material"
		// one.
		return parentReachability.isTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions are ignored; any other position plays that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			String eventName = getAnalyticsEventName();
			String eventLabel = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected decodes it. The ringtone entry also needs a phone radio, and track
	 * info is always offered for a valid row.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		if (playlist != null && playlist.isValidIndex(itemPosition)) {
			AudioItem item = playlist.getItem(itemPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(MENU_GROUP_SET_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_SET_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
			}
			menu.add(MENU_GROUP_TRACK_INFO, itemPosition, 0, R.string.track_info);
		}
	}
	
	/**
	 * On return from the write-settings screen, a pending request continues into the
	 * storage-permission step if access is now granted; otherwise it is abandoned. Other request
	 * codes only reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != NO_PERMISSION
					&& pendingTrackIndex != -1) {
					setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = NO_PERMISSION;
				pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	/**
	 * Dispatches on view id. Play, pause and stop go to the service; previous and next go to the
	 * service only while it plays this playlist, otherwise they move the local index and redraw;
	 * repeat cycles through its modes.
	 */
	@Override
	public void onClick(View view) {
        if (view == null) {
            return;
        }

		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent serviceStartIntent = new Intent(audioService.getPlayAction(),
														   null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					serviceStartIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TRACK_INDEX", index);
					serviceStartIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
					startService(serviceStartIntent);
					String eventName = getAnalyticsEventName();
					String eventAction = getActivityTitleForAnalytics();
				}
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Only when the service plays this playlist does it change tracks; otherwise the
			// highlighted row moves without starting playback.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(),
										null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(),
										null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			int newStringId;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newStringId = R.string.audio_shuffle_is_on;
                getString(newStringId);
            } else {
                newStringId = R.string.audio_shuffle_is_off;
                getString(newStringId);
            }
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
            // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
            // mode and toasting the new state.
            switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		// Item ids hold track positions set in onCreateItemContextMenu, so -1 is not a track and goes
		// to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			// The three sound-setting entries share one path: write-settings access first, through
			// the settings screen if missing, and then the storage permission inside
			// setTrackWithPermission.
			case MENU_GROUP_SET_RINGTONE:
				handled = true;
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setTrackWithPermission(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION:
				handled = true;
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setTrackWithPermission(REQUEST_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION,
													   position);
					}
				}
				break;

			case MENU_GROUP_SET_ALARM:
				handled = true;
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setTrackWithPermission(REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
				}
				break;

			// Shares the item's text from getNowPlayingText, or "listening to" plus the app name
			// when that is empty, as plain text through the system chooser.
			case MENU_GROUP_SHARE:
				handled = true;
				if (shareMenuEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String status = getNowPlayingText(audioItem);
							if (status.length() == 0) {
								status = getString(R.string.listening_to,
												   AppStrings.getAppName(this, appStringId));
							}
					
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch for pendingTrackItem.
			case MENU_GROUP_TRACK_INFO:
				handled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;

			// Live streams and items that are not downloadable are skipped. The bound cache
			// service is called directly; otherwise the service is started with a DOWNLOAD intent.
			// This case and the queue case differ only in the flag passed as the third argument or
			// AUTOPLAY extra.
			case MENU_GROUP_DOWNLOAD:
				handled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", true);
							startService(intent);
						}
						String eventName = getAnalyticsEventName();
						String eventLabel = getActivityTitleForAnalytics();
					}
				}
				break;

			case MENU_GROUP_QUEUE:
				handled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			// Cancels a running download for the item; nothing happens without a bound cache
			// service.
			case MENU_GROUP_REMOVE_FROM_CACHE:
				handled = true;
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_GROUP_PLAY:
				handled = true;
				{
					playTrack(position);
					String eventName = getAnalyticsEventName();
					String eventLabel = getActivityTitleForAnalytics();
				}
				break;
				
			case MENU_GROUP_PLAY_ALT:
				handled = true;
				{
					playTrack(position);
					String eventName = getAnalyticsEventName();
					String eventLabel = getActivityTitleForAnalytics();
				}
				break;
				
			// Pause and stop act only when the service plays this playlist and the chosen row is
			// its current track.
			case MENU_GROUP_PAUSE:
				handled = true;
				if (audioService != null && playlist != null) {
					boolean active = isPlaylistActive();
					if (active && playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
												   null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			case MENU_GROUP_STOP:
				handled = true;
				if (audioService != null && playlist != null) {
					boolean active = isPlaylistActive();
					if (active && playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
												   null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track of the active playlist playback is reset, and in every case
			// with a bound cache service the cached size is set to 0; the list is redrawn only
			// when something changed.
			case MENU_GROUP_NOT_CACHED:
				handled = true;
				if (audioService != null && playlist != null) {					
					boolean active = isPlaylistActive();
					boolean updatableUI = false;
					if (active && playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setSize(playlist.getUrl(position), 0);
						}
						updatableUI = true;
					} else if (cacheService != null) {
						cacheService.setSize(playlist.getUrl(position), 0);
						updatableUI = true;
					}
					if (updatableUI) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Removes the item from the cache through the bound service, or by starting the
			// service with a DELETE intent when it is not bound.
			case MENU_GROUP_DELETE_FROM_CACHE:
				handled = true;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE", null,
													   getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

    /**
     * Sets up the list view, restores the track-info and menu state, then obtains the playlist:
     * from the manager when it is expandable, or built at once from the track resource arrays. If
     * the manager is already loading or expanding, its broadcast will deliver the list instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269528_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
 
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Looked up only once; the field starts at -1.
		if (appStringId == -1) {
			appStringId = AppStrings.getAppNameId(this);
		}

        boolean trackInfoPending = false;
        // Restores the dialog and menu state saved by onSaveInstanceState; a saved pending item
        // means a details fetch was interrupted and must run again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
            }

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 

        // Cleared so neither refreshList nor the service connection starts playback on their own.
        autoPlay = false;
		// While the manager is busy, a new load request is not sent; its pending broadcast will
		// supply the playlist.
		if (!Audio269528_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable 
				= Playlist.isExpandable(this,
								 R.array.Audio269528_track_types,
								 R.array.Audio269528_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAgeMilliseconds;
				// A maximum age of 0 is passed while details are shown or pending; otherwise 24 ×
				// 60 × 60 × 1000 = 86,400,000 ms, one day.
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMilliseconds = 0;
				} else {
					maxAgeMilliseconds = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistBuilder builder
					= new Playlist.PlaylistBuilder(this);
				// The fixed id lets isSameAs match this list with one already held by the service.
				builder.id = "Audio269528/playlist_752558_417767_269528";
				builder = builder.addTracks(this,
                                       R.array.Audio269528_track_files,
                                       R.array.Audio269528_track_titles,
                                       R.array.Audio269528_track_descriptions,
                                       R.array.Audio269528_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode
					= getShuffleMode();
				builder.repeatMode
					= getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start works out whether
			// the list is expandable.
			if (savedInstanceState == null) {
				playlistIsExpandable 
					= Playlist.isExpandable(this,
								 R.array.Audio269528_track_types,
								 R.array.Audio269528_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// An expansion already in progress shows the refresh animation at once.
			if (Audio269528_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        
		// Remembered so onPause can tell a rotation from leaving the screen.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
            initialRotation = display.getRotation();
        }
    }

	/**
	 * Before API 23 (M) there is no separate settings-write permission, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE means no
	 * radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Builds the two managed dialogs once. The info dialog keeps its inflated view in infoView for
     * onPrepareDialog; the progress dialog's cancel stops the running fetch and removes the
     * dialog, so the next showDialog builds and prepares it again.
     */
    @SuppressWarnings("deprecation")
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case INFO_DIALOG_ID:
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from saving the dialog
                            // as open and onPrepareDialog from refilling it.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            break;

        case PROGRESS_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            // The fetch is cancelled and the dialog removed rather than only
                            // dismissed, so a later request starts from a new dialog and a fresh
                            // onPrepareDialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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
     * Inflates the menu, shows share as an action when enabled, and keeps the refresh item only
     * for expandable playlists; a refresh animation requested earlier starts now that its item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels
     * any details fetch, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy();
 		if (audioService != null) {
			if (!configurationChanging && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
			}
		}
		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        
		audioService = null;
    }

	/**
	 * Handles stop, repeat modes, refresh and share here; every other item, including the shuffle
	 * items left unhandled here, goes to the superclass.
	 */
	@SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		
        switch (item.getItemId()) {
        case R.id.stop:
			if (audioService != null) {
 				startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            }
			handled = true;
            break;

        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            handled = false;
            break;

        case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
            break;

        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

        case R.id.refresh:
			// The list position is saved before the list is replaced by the expansion.
			saveListIndex();
			expandPlaylist();
			{
				String eventName = getAnalyticsEventName();
				String eventLabel = getActivityTitleForAnalytics();
			}
			handled = true;
            break;

        case R.id.share:
			String status = "";
			// The service's now-playing text is preferred unless it equals the no_track string;
			// the current item's web uri is appended after a space. Without a service track, the
			// playlist's current item is described, and an empty result falls back to the app
			// name.
			if (audioService != null && audioService.hasNowPlaying()) {
				String audioName = audioService.getNowPlayingText();
				if (audioName != null) {
					if (audioName.length() > 0
						&& !audioName.equals(getString(R.string.no_track))) {
						status = getString(R.string.listening_to, audioName);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.hasWebUri()) {
						if (status.length() > 0) {
							status += " ";
						}
						status += audioItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						status = getNowPlayingText(audioItem);
					}
				}
			}
			if (status.length() == 0) {
                status = getString(R.string.listening_to,
								   AppStrings.getAppName(this, appStringId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(share);
			handled = true;
			break;
        }
        
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

        return handled;
    }

	/**
	 * Stops playback when the rotation is unchanged, since then the pause is not a rotation;
	 * always saves the list position and clears the configuration flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					startService(new Intent(audioService.getStopAction(),
											null, this, audioService.getClass()));
				}
            }
		}
		saveListIndex();
		configurationChanging = false;
	}

    /**
     * For the info dialog, fills the view from the trackInfo fields; for the progress dialog,
     * starts the details fetch that fits pendingTrackItem. Runs each time showDialog opens the
     * dialog.
     */
    @SuppressWarnings("deprecation")
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case INFO_DIALOG_ID:
            if (showingTrackInfo && infoView != null) {
                TextView textView;
                View line;

                // An empty or null title is replaced by the track_has_no_title string.
                textView = infoView.findViewById(R.id.title_text);
                if (textView != null) {
					String title;
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        title = getString(R.string.track_has_no_title);
						textView.setText(title);
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View artistLabel = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                textView = infoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its text is
                // non-empty and hidden with GONE otherwise; the same pattern repeats for album,
                // year, status and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case PROGRESS_DIALOG_ID:
            // With no item, for example after cancellation, the dialog is removed through the
            // handler and an error toast is shown.
            if (pendingTrackItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
							@Override
							public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
								Toast.makeText(Audio269528.this,
											   R.string.unable_to_get_track_info,
											   Toast.LENGTH_LONG).show();
							}
						});
                }
            } else {
                final AudioItem item = pendingTrackItem;
                // Live streams get status metadata over the network unless their url is recorded
                // as bad, in which case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
						MetadataFetchTask.MetadataListener listener
							= new MetadataFetchTask.MetadataListener() {
								@Override
								public void onMetadataLoaded(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onMetadataError(String url, int reasonCode) {
									// Only a missing or unusable status page records the url as
									// bad, so later requests for that stream skip the fetch.
									switch (reasonCode) {
									case MetadataFetchTask.ERROR_NO_STATUS_PAGE: // fall through
									case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
										lastBadHtml = url;
										break;

									default:
										break;
									}
								}
							};

                        MetadataFetchTask metadataFetchTask
							= new MetadataFetchTask(listener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
					pendingTrackItem = item;

					// The shared listener for both file-based fetches fills artist, album and year
					// from the result, or empties them when it is null, then opens the info
					// dialog.
					TrackDetailsListener listener
						= new TrackDetailsListener() {
								@Override
								public void onTrackDetails(TrackDetails trackDetails) {
									removeDialog(PROGRESS_DIALOG_ID);
									pendingTrackItem = null;

									trackInfoTitle = item.title;
									if (trackDetails != null) {
										trackInfoArtist = trackDetails.artist;
										trackInfoAlbum = trackDetails.album;
										trackInfoYear = trackDetails.year;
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

									showDialog(INFO_DIALOG_ID);
								}
							};

					// Asset tracks are read from the app's assets through a file descriptor; other
					// tracks are fetched remotely by uri.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String bestPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when non-empty; for example folder
							// "sounds" and uri "a.mp3" give "sounds/a.mp3".
							if (folder != null && !"".equals(folder)) {
                                bestPath = folder + "/" + bestPath;
                            }
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(bestPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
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

											showDialog(INFO_DIALOG_ID);
										}
									});
							}
						}
                    } else {
						RemoteTrackInfoTask task
							= new RemoteTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(item.uri);
                    }
                }
            }
            break;
        }
    }
    
	/**
	 * Checks the repeat submenu entry that matches the stored mode; OFF and any other mode check
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		int checkedId = R.id.repeat_mode_off;
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
				}
				MenuItem item = subMenu.findItem(checkedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes match the REQUEST_SET_* values passed by setTrackWithPermission; only a first
	 * result of granted sets the sound. The pending request is cleared in every case, including
	 * unknown codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
        case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = NO_PERMISSION;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED expands again and SAVED
     * reloads with the one-day maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
		super.onRestart();
		
		if (playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio269528_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated, so onDestroy and onUserLeaveHint leave
		// playback running.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores; the scroll offset is read from the live info view only
	 * while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the soundboard service with its START action and registers the three receivers, each
	 * only if not already present; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind already issued by playTrack is not repeated.
		if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
			Intent serviceStartIntent = new Intent("com.gardetra.koleksiringtonenokia.soundboard.action.START", null,
                                                   this, SoundboardService.class);
			serviceStartIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.PLAYER_TYPE", 1);
			bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED");
			filter.addAction("com.gardetra.koleksiringtonenokia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds the
	 * service, unregisters every receiver, drops cached views and stops the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, since that work writes the playlist
		// itself.
		if (playlistIsExpandable && !Audio269528_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound || audioServiceStartRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStartRequested = false;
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

		stopRefreshAnimation();
	}

	@Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored and the previous toolbar color kept.
        if (color != -1) {
            toolbarColor = color;
		}
    }

    /**
     * Leaving the screen stops playback unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!configurationChanging && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Replaces the refresh item's view with the progress layout; when the menu is not built yet,
	 * the flag defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Clearing the flag keeps a later onCreateOptionsMenu from restarting the animation.
		startProgressWhenActionReady = false;
	}
	
	/**
	 * The playlist travels through the manager's static setLoadedPlaylist rather than the intent,
	 * so it must be set before the service starts; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.action.SAVE", null, this,
									   Audio269528_PlaylistManager.class);
		saveIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio269528_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
	}

	/**
	 * Places an empty playlist carrying this screen's id, source and modes in the manager, then
	 * starts EXPAND with the track resource ids and a request to save afterwards. The
	 * PLAYLIST_EXPANDED or ERROR broadcast stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.action.EXPAND", null,
										 getApplicationContext(), Audio269528_PlaylistManager.class);

		Playlist.PlaylistBuilder builder
			= new Playlist.PlaylistBuilder(this);
		builder.id = "Audio269528/playlist_752558_417767_269528";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode
			= getShuffleMode();
		builder.repeatMode
			= getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = builder.build();

		Audio269528_PlaylistManager.setLoadedPlaylist(expandedPlaylist);

		expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269528_track_files);
		expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269528_track_titles);
		expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269528_track_descriptions);
		expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269528_track_types);
		expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
	 * scroll position written by saveListIndex, and starts track 0 when autoPlay is set and the
	 * service is stopped or paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				AudioListAdapter adapter
					= new AudioListAdapter(this, this, this, playlist,
                                              R.layout.audio_list_row_audio269528);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Position 0 is used when no index has been saved yet.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (autoPlay && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean active = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()
					|| (audioService.isPaused() && !active)) {
					playTrack(0);
                }
				// autoPlay is cleared once checked, whether or not a track started.
				autoPlay = false;
			}
		}
	}

    /**
     * Reads the mode saved by setRepeatMode, defaulting to OFF; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
												Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
    }

    /**
     * The result is always SEQUENTIAL, so built and loaded playlists all receive sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences under "listIndex";
	 * -1, when no row is fully visible, is stored as 0.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names used in messages; any other value
	 * throws IllegalArgumentException, and setAsSound only passes these three.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
	 * sends.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.gardetra.koleksiringtonenokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.gardetra.koleksiringtonenokia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED redraws the
	 * list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message as
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.gardetra.koleksiringtonenokia.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			} else if ("com.gardetra.koleksiringtonenokia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
				    int position
					    = intent.getIntExtra("com.gardetra.koleksiringtonenokia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.gardetra.koleksiringtonenokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.gardetra.koleksiringtonenokia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.gardetra.koleksiringtonenokia.broadcast.ERROR".equals(action)) {
				String error
					= intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
                }
            }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * the current modes, attach it to the service and redraw; only LOADED saves again, since
	 * expansion already saves. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean active = false;
				// Checked against the old playlist before it is replaced, so the service is only
				// updated when it held nothing or the same tracks.
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					active = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
					Audio269528_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					
					refreshList();

					savePlaylist();
					if (active) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean active = false;
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					active = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
					Audio269528_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					refreshList();

					if (active) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// The expansion is finished, so the refresh animation started by expandPlaylist
				// ends here.
				stopRefreshAnimation();
			} else if ("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gardetra.koleksiringtonenokia.Audio269528.PlaylistManager.broadcast.ERROR".equals(action)) {
				String reason
					= intent.getStringExtra("com.gardetra.koleksiringtonenokia.PlaylistManager.extra.STATUS");
				if (reason != null) {
					// The status extra is parsed with valueOf, so it must be a PlaylistStatus
					// constant name; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(reason);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /**
     * Checks the playlist's cache entries on a background thread and reports through a Boolean
     * whether any entry changed, in which case onPostExecute redraws the list. The activity field
     * must be set before execute, as doInBackground dereferences it.
     */
    final class CacheSyncTask
		extends AsyncTask<Object,Object,Object> {
		
		Audio269528 activity;
		
		@Override
		protected final void onCancelled() {
		}

        @Override
        protected final Object doInBackground(Object[] params) {
			boolean playlistUpdated = false;
        	if (activity.playlist != null
				&& activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean active = activity.playlist.isSameAs(servicePlaylist);
                    // When another playlist is active, AudioItem.empty() is the comparison item,
                    // and the current-track steps below are skipped because they also need active.
                    AudioItem currentItem = active
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int numTracks = activity.playlist.size();
					// isCancelled is checked before each item, so cancelling in onStop ends the
					// loop at the next track.
					for (int i = 0; !isCancelled() && i < numTracks; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
                        }
						String uri = item.uri;
						boolean isCurrent = item.matches(currentItem);

						if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.fileExists) {
								boolean exists = false;
								// A cached file counts as existing only while storage is available
								// and the file is found at the service's path. Otherwise the entry
								// is marked missing.
								if (storageAvailable
                                    && activity.cacheService != null
                                    && uri != null
                                    && uri.length() > 0
                                    && (new File(activity.cacheService.getPath(uri))).exists()) {
									exists = true;
                                }
								if (!exists) {
									activity.cacheService.setFileExists(uri, false);
                                    playlistUpdated = true;
                                }
                            }
                            CacheItem.State status = cacheItem.state;
							// With auto-download on, queued items are downloaded unless they are
							// live streams or not downloadable; a PLAYING or STREAMING mark on any
							// item that is not the current track of the active playlist is reset
							// to STOPPED.
							if (autoDownload
								&& status == CacheItem.State.QUEUED) {
                                if (item.isDownloadable()
                                    && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.State.PLAYING
										|| status == CacheItem.State.STREAMING)
                                       && (!active
                                           || !isCurrent)) {
                                activity.cacheService.setStatus(uri,
                                                                CacheItem.State.STOPPED);
                                playlistUpdated = true;
                            }
                        }

						// The current track's entry is marked STREAMING or PLAYING while the
						// service plays it, or PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (active && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri,
                                                                    CacheItem.State.STREAMING);
                                    playlistUpdated = true;
                                } else {
                                    activity.cacheService.setStatus(uri,
                                                                    CacheItem.State.PLAYING);
									playlistUpdated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri,
                                                                CacheItem.State.PAUSED);
                                playlistUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file existence is checked, and playback states are
                    // left as they are.
                    int numTracks = activity.playlist.size();
					for (int i = 0;
                         !isCancelled() && i < numTracks;
						 i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
                        }

						String uri = item.uri;
						if (!activity.cacheService.containsItem(uri)) {
							continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.fileExists) {
							boolean exists = false;
							if (storageAvailable
								&& activity.cacheService != null
                                && uri != null
                                && uri.length() > 0
                                && (new File(activity.cacheService.getPath(uri))).exists()) {
								exists = true;
                            }
							if (!exists) {
								activity.cacheService.setFileExists(uri, false);
                                playlistUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
			Boolean playlistUpdated = (Boolean) result;
			// A cancelled task does not touch the list, even if entries changed.
			if (!isCancelled()) {
				if (playlistUpdated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
