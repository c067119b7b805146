/*
 * Keeps an in-memory map of audio items (each with status, path and file-exists flag) inside an
 * Android service, and lets clients drive it by start intents, by binding, or through the
 * CacheLoader methods. Downloads, cache-file loading and cache-file saving each run in a separate
 * service: FileDownloader, AudioCacheLoader and AudioCacheSaver. Their result broadcasts come back
 * to three inner receivers. These receivers update the map and shared fields such as currentFile,
 * pendingFile, loadingFile and savingFile, then rebroadcast under AudioCache actions. Switching
 * cache files saves the current file first and loads the requested one only after the saver
 * reports back.
 */
package com.gardetra.koleksiringtonenokia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoader method forwards to the cache field and returns a neutral default (empty item,
 * empty string, false, NONE) or does nothing while that field is null, which happens after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * The map exists from construction on, so delegate calls made before onCreate already reach a
     * real map; currentFile and pendingFile start empty, meaning no cache file is loaded or
     * queued.
     */
    public AudioCacheService() {
		super();
		this.currentFile = "";
		this.pendingFile = "";
		this.cache = new AudioCacheMap();
		this.handler = new Handler();
	}
	/**
	 * Ignores null or empty names, a null map, and a second request for the file already being
	 * saved; savingFile is cleared again only by AudioCacheSaverReceiver or by onCreate and
	 * onDestroy.
	 */
	private void startSaving(String saveFile) {
		if(saveFile == null || saveFile.length() <= 0 || this.cache == null || saveFile.equals(this.savingFile)) return;
		
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the active map to be an AudioCacheMap; the map travels to the saver as
		// an intent extra.
		saveIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		saveIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", saveFile);
		
		this.saving = true;
		// Recording the name lets AudioCacheSaverReceiver accept only results for this save and
		// drop others.
		this.savingFile = saveFile;
		startService(saveIntent);
	}
	@Override
	public final CacheItem getItem(String fromUri) {
		// Every delegate below checks cache for null in the same way, because onDestroy sets it to
		// null.
		return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
	}
	@Override
	public final String getDirectory() {
		return this.cache != null ? this.cache.getDirectory() : "";
	}
	@Override
	public final void setListener(CacheListener listener) {
		this.statusListener = listener;
	}
	@Override
	public final void setSize(String fromUri, int total) {
		if(this.cache != null){
			this.cache.setSize(fromUri, total);
		}
	}
	@Override
	public final void setItemSize(String fromUri, int total, CacheItem.State status) {
		if(this.cache != null) {
			this.cache.setItemSize(fromUri, total, status);
		}
	}
	@Override
	public final void setStatus(String fromUri, CacheItem.State status) {
		if(this.cache != null) {
			this.cache.setStatus(fromUri, status);
		}
	}
	@Override
	public final void setPath(String fromUri, String toPath) {
		if(this.cache != null) {
			this.cache.setPath(fromUri, toPath);
		}
	}
	@Override
	public final void setFileExists(String fromUri, boolean exists) {
		if(this.cache != null) {
			this.cache.setFileExists(fromUri, exists);
		}
	}
	/**
	 * Returns true when the item was reported as already cached or a download was started. It
	 * returns false for a null or empty URI, a null map, or unavailable storage. For example, with
	 * overwrite false, a cached URI whose file still exists only broadcasts ALREADY_IN_CACHE.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean playWhenCached) {
		if(this.cache != null && fromUri != null && fromUri.length() > 0) {
			// an already cached file is reported instead of being downloaded again
			if(!overwrite && this.cache.isCached(fromUri)) {
				String toPath = this.cache.getPath(fromUri);
				File file = new File(toPath);
				// If the map says cached but the file is gone, control falls through to a fresh
				// download to the same kind of path.
				if(file.exists()) {
					this.cache.setStatus(fromUri, CacheItem.State.READY);
					
					Intent intent = new Intent();
                    intent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", fromUri);
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH", toPath);
                    intent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", playWhenCached);
                    sendBroadcast(intent);
                    return true;
				}
			}
			
			// Without storage the item's status is left untouched and false is returned.
			if(CacheSettings.isStorageAvailable()) {
				this.cache.setStatus(fromUri, CacheItem.State.QUEUED);
				
				File dir = new File(this.cache.getDirectory());
				// The return value of mkdirs is ignored; it is false when the directory already
				// exists.
				dir.mkdirs();
				
				// The path is stored in the map before the intent is built, so the TO_PATH extra
				// reads back the value just set.
				String toPath = this.cache.createPath(fromUri);
				this.cache.setPath(fromUri, toPath);
				
				Intent dlIntent = new Intent(this, FileDownloader.class);
				
				dlIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", fromUri);
				dlIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH", this.cache.getPath(fromUri));
				dlIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.ACCEPT_HEADER", "audio/*");
				dlIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", playWhenCached);
				dlIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.OVERWRITE", overwrite);
				
				// Responses of type text/html count as errors, so for example an HTML page served
				// instead of audio is not kept as the file.
				ArrayList<String> errorTypes = new ArrayList<String>();
    			errorTypes.add("text/html");
    			dlIntent.putStringArrayListExtra("com.gardetra.koleksiringtonenokia.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);
    	    	
    	    	startService(dlIntent);
    	    	return true;
			}
		}
		return false;
	}
	@Override
	public final String createPath(String fromUri) {
		return this.cache != null ? this.cache.createPath(fromUri) : "";
	}
	/**
	 * Skips a request for the file already being loaded; loadingFile is cleared by
	 * AudioCacheLoaderReceiver when any result for it arrives.
	 */
	final void loadCache(String loadFile) {
		if(loadFile == null || loadFile.length() <= 0 || this.cache == null || loadFile.equals(this.loadingFile)) return;
		
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", loadFile);
		
		this.loading = true;
		this.loadingFile = loadFile;
		startService(loadIntent);
		
		// A pending request for the same file is now under way, so it is cleared to stop a later
		// save result from loading it again.
		if(loadFile.equals(this.pendingFile)) this.pendingFile = "";
	}
	/**
	 * cacheFile must not be null, since length() is called on it. With no current file the load
	 * starts at once. If current is "a.dat" and "b.dat" is requested, b becomes pending, a is
	 * saved, and the saver receiver then loads b. Requesting the current file only drops any
	 * pending one.
	 */
	public final void requestCache(String cacheFile) {
		if(cacheFile.length() <= 0) return;
		
		if(this.currentFile == null || this.currentFile.length() == 0) {
			loadCache(cacheFile);
			return;
		}
		
		// the current cache is saved first, the requested one is loaded afterwards
		if(!cacheFile.equals(this.currentFile)) {
			this.pendingFile = cacheFile;
			// If a save of the current file is already running, startSaving ignores this call, but
			// the pending file is still loaded when that save reports back.
			startSaving(this.currentFile);
		}
		else this.pendingFile = "";
	}
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader; QUEUED and all other
	 * states are left as they are. The CANCELLED status is set later by FileDownloaderReceiver
	 * when the downloader reports back.
	 */
	public final void cancelDownload(String fromUri) {
		if(this.cache == null || fromUri == null || fromUri.length() <= 0) return;
		
		final CacheItem.State status = this.cache.getStatus(fromUri);
		if(status == CacheItem.State.QUEUED) return;
		else if(status == CacheItem.State.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.gardetra.koleksiringtonenokia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", fromUri);
	        startService(cancelIntent);
		}
    }
	/**
	 * Returns false if the map is null, the URI is null or empty, storage is unavailable, or the
	 * item is not cached. Otherwise it returns true, even when there is no path and nothing is
	 * deleted. True means the delete has started; its outcome comes later as a DELETED or ERROR
	 * broadcast.
	 */
	public final boolean deleteItem(String fromUri) {
    	if(this.cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isStorageAvailable() || !this.cache.isCached(fromUri)) return false;
    	
    		String path = this.cache.getPath(fromUri);
    		if(path == null) return true;
    		else if(path.length() <= 0) return true;
			
    		File file = new File(path);
			if(file.exists())
			{
				// Final copies let the anonymous listener use the URI and path after this method
				// returns.
				final String itemUri = fromUri;
				final String itemPath = path;
				
				DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteListener() {
					@Override
					public void onResult(boolean success) {
						if(success) {
							// The file flag is cleared first; READY is then used for the item, so
							// READY alone does not tell whether a file exists.
							cache.setFileExists(itemUri, false);
			        		cache.setStatus(itemUri, CacheItem.State.READY);
			        		
			        		Intent intent = new Intent();
			                intent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.DELETED");
			                intent.addCategory(Intent.CATEGORY_DEFAULT);
			                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", itemUri);
			                intent.putExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH", itemPath);
			                sendBroadcast(intent);
			        	}
						else
						{
							Intent intent = new Intent();
			                intent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.ERROR");
			                intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The error text is built from a string resource with the file path as
							// its argument.
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE", AudioCacheService.this.getString(R.string.unable_to_delete_file, itemPath));
							intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILE", itemUri);
			                sendBroadcast(intent);
						}
					}
				});
				// The deletion runs in DeleteTask, and onResult handles both outcomes.
				deleteTask.execute(path);
			}
			else
			{
				// A file already missing only updates the map, at once and without any broadcast.
				this.cache.setFileExists(fromUri, false);
				this.cache.setStatus(fromUri, CacheItem.State.READY);
			}
			
		return true;
    }
	@Override
	public final boolean containsItem(String fromUri) {
		return this.cache != null ? this.cache.containsItem(fromUri) : false;
	}
	@Override
	public final boolean isCached(String fromUri) {
		return this.cache != null ? this.cache.isCached(fromUri) : false;
	}
	@Override
	public final CacheItem.State getStatus(String fromUri) {
		return this.cache != null ? this.cache.getStatus(fromUri) : CacheItem.State.NONE;
	}
	@Override
	public final String getPath(String fromUri) {
		return this.cache != null ? this.cache.getPath(fromUri) : "";
	}
	@Override
	public final String getTitle(String fromUri) {
		return this.cache != null ? this.cache.getTitle(fromUri) : "";
	}
	
	/**
	 * The status is sent as the enum constant's name string, together with the item URI under
	 * FILE.
	 */
	final void broadcastStatus(String fromUri, CacheItem.State status) {
		Intent intent = new Intent();
        intent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.STATUS", status.name());
        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILE", fromUri);
        sendBroadcast(intent);
	}
	/**
	 * A generic error carries an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
        intent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILE", "");
        sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
        intent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", filename);
        sendBroadcast(intent);
	}
	// ask for onRebind() when clients bind again
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	// binder to return from onBind() method as reference to the service
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is created for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Turns FileDownloader broadcasts into map status changes and AudioCache rebroadcasts. URIs
	 * that the current map does not contain, such as items from a map replaced since the download
	 * started, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.DOWNLOADING".equals(action))
        	{
        		String fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0) return;
        		// The cache field is used without a null check; onDestroy unregisters this
        		// receiver before it sets cache to null.
        		if(!AudioCacheService.this.cache.containsItem(fromUri)) return;
        		String toPath = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH");
        		AudioCacheService.this.cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
        		
        		Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH", toPath);
                sendBroadcast(broadcastIntent);
        	}
        	if("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0) return;
        		if(!AudioCacheService.this.cache.containsItem(fromUri)) return;
        		String toPath = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH");
        		
        		// The file is marked present before the status becomes DOWNLOADED.
        		AudioCacheService.this.cache.setFileExists(fromUri, true);
        		AudioCacheService.this.cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
        		// The autoplay flag defaults to false when the broadcast does not carry it, and it
        		// is passed on unchanged.
        		boolean autoplay = intent.getBooleanExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
        		
        		Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.TO_PATH", toPath);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
        	} else if("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0) return;
        		if(!AudioCacheService.this.cache.containsItem(fromUri)) return;
        		// A cancelled download only changes the status; nothing is rebroadcast here.
        		AudioCacheService.this.cache.setStatus(fromUri, CacheItem.State.CANCELLED);
        	} else if("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
        		if(fromUri == null || fromUri.length() <= 0) return;
        		if(!AudioCacheService.this.cache.containsItem(fromUri)) return;
        		AudioCacheService.this.cache.setStatus(fromUri, CacheItem.State.ERROR);
        		
        		String errorMessage = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE");
        		// A missing or empty message leads to the generic error broadcast; otherwise the
        		// message is forwarded, though that broadcast carries no FILE extra.
        		if(errorMessage == null || errorMessage.length() <= 0) {
        			broadcastError();
                } else {
                	Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.ERROR_MESSAGE", errorMessage);
                    sendBroadcast(broadcastIntent);
                }
        	}
        }
	}
	/**
	 * Handles the three save outcomes, and each one that matches savingFile is treated alike. It
	 * rebroadcasts the outcome, clears the saving state, then starts loading any pending file, so
	 * a queued cache switch goes on even after a failed or cancelled save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        		String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        		// Results for any file other than the one this service is saving are ignored.
        		if(filename == null || !filename.equals(AudioCacheService.this.savingFile)) return;
        		
        		Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
        		
        		AudioCacheService.this.saving = false;
        		AudioCacheService.this.savingFile = "";
        		
        		if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
        			loadCache(AudioCacheService.this.pendingFile);
        			// loadCache clears pendingFile only when it actually starts loading; clearing
        			// it here also drops a request that loadCache rejected as a duplicate.
        			AudioCacheService.this.pendingFile = "";
        		}
        	} else if("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        		String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        		if(filename == null || !filename.equals(AudioCacheService.this.savingFile)) return;
        		
        		broadcastCancelled(filename);
        		
        		AudioCacheService.this.saving = false;
        		AudioCacheService.this.savingFile = "";
        		
        		if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
        			loadCache(AudioCacheService.this.pendingFile);
        			AudioCacheService.this.pendingFile = "";
        		}
        	} else if("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        		String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        		if(filename == null || !filename.equals(AudioCacheService.this.savingFile)) return;
        		
        		broadcastError();
        		
        		AudioCacheService.this.saving = false;
        		AudioCacheService.this.savingFile = "";
        		
        		if(AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
        			loadCache(AudioCacheService.this.pendingFile);
        			AudioCacheService.this.pendingFile = "";
        		}
        	}
        }
	}
	/**
	 * Only results for loadingFile count. A successful load replaces the whole map and sets
	 * currentFile; a cancel or error leaves the previous map and currentFile in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        		if(filename == null || !filename.equals(AudioCacheService.this.loadingFile)) return;
        		
        		AudioCacheService.this.currentFile = filename;
        		// The map object is swapped for the one carried by the intent, so every later
        		// delegate call and receiver check works on the newly loaded items.
        		AudioCacheService.this.cache = (AudioCacheMap)intent.getParcelableExtra("com.gardetra.koleksiringtonenokia.extra.AUDIO_CACHE");
        		if(filename.equals(AudioCacheService.this.pendingFile)) AudioCacheService.this.pendingFile = "";
        		
        		// The listener attached in onCreate belongs to the previous map object, so status
        		// forwarding has to be attached again to the new one.
        		AudioCacheService.this.cache.setListener(new CacheListener() {
					@Override
					public void onStatusChanged(String fromUri, CacheItem.State status) {
		        		AudioCacheService.this.broadcastStatus(fromUri, status);
		        		if(AudioCacheService.this.statusListener != null) AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
		        	}
		        });
        		
        		Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.gardetra.koleksiringtonenokia.AudioCache.broadcast.LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
        		
        		AudioCacheService.this.loading = false;
        		AudioCacheService.this.loadingFile = "";
        	} else if("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        		String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        		if(filename == null || !filename.equals(AudioCacheService.this.loadingFile)) return;
        		
        		broadcastCancelled(filename);
        		
        		AudioCacheService.this.loading = false;
        		AudioCacheService.this.loadingFile = "";
        	} else if("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        		String filename = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
        		if(filename == null || !filename.equals(AudioCacheService.this.loadingFile)) return;
        		
        		broadcastError();
        		
        		AudioCacheService.this.loading = false;
        		AudioCacheService.this.loadingFile = "";
        	}
        }
	}
	
	/**
	 * A single in-process listener set through setListener; it gets every status change after that
	 * change has also been broadcast.
	 */
	private CacheListener statusListener;
	private boolean loading;
	/**
	 * Name of the file whose load is under way, or empty; it is used to reject duplicate loads and
	 * to match loader results.
	 */
	private String loadingFile;
	
	private boolean saving;
	/**
	 * Name of the file whose save is under way, or empty; it serves the same two purposes for
	 * saves.
	 */
	private String savingFile;
	/**
	 * The file the active map was last loaded from; it stays empty until a load succeeds, and
	 * requestCache and onDestroy save to it.
	 */
	private String currentFile;
	/**
	 * File to load once the running save reports back; empty means nothing is queued.
	 */
	private String pendingFile;
	
	/**
	 * The active item map; it is null only after onDestroy.
	 */
	private CacheLoader cache;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which keeps
	 * onCreate from registering it twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private final Handler handler;
	
	@Override
	public void onCreate() {
		// The shared static EMPTY instance is replaced by a fresh map, so item writes never go to
		// it.
		if(this.cache == null || this.cache == AudioCacheMap.EMPTY) this.cache = new AudioCacheMap();
		this.cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String fromUri, CacheItem.State status) {
        		AudioCacheService.this.broadcastStatus(fromUri, status);
        		if(AudioCacheService.this.statusListener != null) AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
        	}
        });
		if(this.downloaderReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.DOWNLOADED");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	this.downloaderReceiver = new FileDownloaderReceiver();
	    	if(this.downloaderReceiver != null) registerReceiver(this.downloaderReceiver, filter);
		}
		if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.SAVED");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	this.saverReceiver = new AudioCacheSaverReceiver();
	    	if(this.saverReceiver != null) {
	    		registerReceiver(this.saverReceiver, filter);
	    		// A new registration starts with no save in progress, since results from before it
	    		// cannot be matched.
	    		this.saving = false;
	    		this.savingFile = "";
	    	}
		}
		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.LOADED");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.CANCELLED");
	    	filter.addAction("com.gardetra.koleksiringtonenokia.AudioCacheLoader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	this.loaderReceiver = new AudioCacheLoaderReceiver();
	    	if(this.loaderReceiver != null) {
	    		registerReceiver(this.loaderReceiver, filter);
	    		this.loading = false;
	    		this.loadingFile = "";
	    	}
		}
    }
	@Override
	public void onDestroy() {
		if(this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if(this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			
			this.saving = false;
			this.savingFile = "";
		}
		if(this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			
			this.loading = false;
			this.loadingFile = "";
		}
		
		// When no cache file was ever loaded, currentFile is empty and nothing is saved.
		startSaving(this.currentFile);
		
		if(this.cache != null) {
			this.cache.setListener(null);
		}
		this.cache = null;
    }
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		final String action = intent.getAction();
    	if(action.equals("com.gardetra.koleksiringtonenokia.AudioCache.action.START")) {
    		// nothing to do, the service is only started
    	} else if(action.equals("com.gardetra.koleksiringtonenokia.AudioCache.action.SAVE_CACHE")) {
    		String saveFile = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
    		// Without a FILENAME extra, saving and loading both use the same default cache file
    		// name.
    		if(saveFile == null || saveFile.length() == 0) saveFile = "com.gardetra.koleksiringtonenokia_cache.dat";
    		startSaving(saveFile);
    	} else if(action.equals("com.gardetra.koleksiringtonenokia.AudioCache.action.LOAD_CACHE")) {
    		String loadFile = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FILENAME");
    		if(loadFile == null || loadFile.length() == 0) loadFile = "com.gardetra.koleksiringtonenokia_cache.dat";
    		loadCache(loadFile);
    	} else if(action.equals("com.gardetra.koleksiringtonenokia.AudioCache.action.SET_ITEM")) {
    		// not handled
    	} else if(action.equals("com.gardetra.koleksiringtonenokia.AudioCache.action.DOWNLOAD")) {
    		String fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
    		boolean overwrite = intent.getBooleanExtra("com.gardetra.koleksiringtonenokia.extra.OVERWRITE", false);
    		boolean playWhenCached = intent.getBooleanExtra("com.gardetra.koleksiringtonenokia.extra.AUTOPLAY", false);
    		
    		download(fromUri, overwrite, playWhenCached);
    		
    	} else if(action.equals("com.gardetra.koleksiringtonenokia.AudioCache.action.DELETE")) {
    		String fromUri = intent.getStringExtra("com.gardetra.koleksiringtonenokia.extra.FROM_URI");
    		deleteItem(fromUri);
    	}
		
		// the system does not restart the service after killing it
        return START_NOT_STICKY;
	}
}
