/*
 * Keeps a map from remote audio URIs to local cache files, starts downloads and deletions for it,
 * and persists the whole map to named files through separate saver and loader services. Requests
 * arrive as onStartCommand actions or as calls from bound clients. Work goes out by intent to
 * FileDownloader, AudioCacheSaver or AudioCacheLoader, and their result broadcasts come back to
 * three nested receivers registered in onCreate. Those receivers update the shared map and the
 * current, pending, saving and loading file-name fields, then rebroadcast events under this
 * service's own action names. Switching cache files goes through queueLoad, which saves the
 * current map before loading the requested one.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * The live store behind every forwarding method; onCreate may replace it, each matching LOADED
	 * result replaces it, and onDestroy sets it to null, after which the forwarders return empty
	 * defaults.
	 */
	AudioCacheStore cache;
	/**
	 * Only stored here; the held map is given its own CacheEventListener in onCreate and again
	 * after each load.
	 */
	CacheListener listener;
	private final Handler handler;
    
	public AudioCacheService() {
		super();
		// Empty means no cache file has been loaded yet and none is waiting, which queueLoad
		// treats as "load directly".
		currentFileName = "";
		pendingFileName = "";
		
		// onCreate keeps this map unless it is null or the same object as AudioCacheMap.INSTANCE.
		cache = new AudioCacheMap(); 
		handler = new Handler();
	}
	
	/**
	 * Rebuilds a downloader result under this service's DOWNLOADED action, adding the autoplay
	 * flag that travelled with the original download request; listeners must match these action
	 * and extra strings exactly.
	 */
	final void broadcastDownloaded(String fromUri, String toFile, boolean autoPlay) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.DOWNLOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", toFile);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", autoPlay);
		sendBroadcast(message);		
	}
	
	/**
	 * Sent when the downloader reports it has started writing to toFile, after the item's status
	 * has moved to DOWNLOADING.
	 */
	final void broadcastDownloading(String fromUri, String toFile) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.DOWNLOADING");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", toFile);
		sendBroadcast(message);		
	}
	
	/**
	 * Shared by the loader and saver receivers, so it carries only the cache file name and not
	 * which operation was cancelled.
	 */
	final void broadcastCancelled(String fileName) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.CANCELLED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
		sendBroadcast(message);		
	}
	
	/**
	 * Carries the same URI and path extras as the downloaded event, without the autoplay flag.
	 */
	final void broadcastDeleted(String fromUri, String toFile) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.DELETED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", toFile);
		sendBroadcast(message);	
	}
	
	final void broadcastSaved(String fileName) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.SAVED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
		sendBroadcast(message);
	}
	
	final void broadcastLoaded(String fileName) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.LOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
		sendBroadcast(message);
	}
	
	/**
	 * All three error helpers use the same ERROR action; listeners tell them apart by extras:
	 * ERROR_MESSAGE present, FILE non-empty, or FILE empty for the generic case.
	 */
	final void broadcastErrorFile(String toFile) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILE", toFile);
		sendBroadcast(message);
	}
	
	final void broadcastErrorMessage(String fileName, String message) {
		Intent errorMessage = new Intent();
		errorMessage.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.ERROR");
		errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessage.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE", message);
		errorMessage.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILE", fileName);
		sendBroadcast(errorMessage);
	}
	
	/**
	 * Sends an empty FILE, so listeners cannot tie this error to a particular file or URI.
	 */
	final void broadcastGenericError() {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILE", "");
		sendBroadcast(message);
	}
	
	final void broadcastStatusChange(String fileName, DownloadStatus status) {
		Intent message = new Intent();
		message.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.STATUS_CHANGE");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name, so a listener turns it back with
		// DownloadStatus.valueOf.
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.STATUS", status.name());
		message.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILE", fileName);
		sendBroadcast(message);
	}
	
	/**
	 * The cache file whose contents the map now holds; it is set only when the loader reports
	 * LOADED for the name in loadingFileName.
	 */
	String currentFileName;
	/**
	 * A file asked for through queueLoad while another is current; the saver receiver loads it
	 * once the current file's save finishes, whatever the outcome.
	 */
	String pendingFileName;
	/**
	 * Each in-flight save or load is remembered by name so results for other names are ignored and
	 * a second request for the same name does not start another job.
	 */
	boolean saving;
	String savingFileName;
	boolean loading;
	String loadingFileName;
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps do not reach it; earlier releases use the two-argument form
	 * without the flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Skips a null or empty name, a null map, or a name already being saved. Example: with "a"
	 * current, queueLoad("b") then queueLoad("c") both call saveCache("a"); the second call is
	 * skipped and pending simply becomes "c".
	 */
	private void saveCache(String fileName) {
		if(fileName!=null 
			&& fileName.length() > 0
			&& cache != null && !fileName.equals(savingFileName) ) {
			Intent saveCache = new Intent(this, AudioCacheSaver.class);
			// The cast requires the held store to be an AudioCacheMap, since the saver receives
			// the map itself as a parcelable extra.
			saveCache.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveCache.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
			// The guard fields are set before the saver starts so its result broadcast, which may
			// arrive any time later, matches savingFileName.
			this.saving = true;
			this.savingFileName = fileName;
			startService(saveCache);
		}
	}
	
	/**
	 * Starts the loader with only a file name; the map itself comes back in the LOADED broadcast,
	 * and currentFileName does not change until then.
	 */
	final void loadCache(String fileName) {
		if(fileName!=null 
			&& fileName.length() > 0
			&& cache != null && !fileName.equals(loadingFileName) ) {
			Intent loadCache = new Intent(this, AudioCacheLoader.class);
			loadCache.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME", fileName);
			this.loading = true;
			this.loadingFileName = fileName;
			startService(loadCache);
			
			// Clearing pending here stops the saver receiver from loading the same file a second
			// time when the current save completes.
			if(fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Trace with current "a.dat" and request "b.dat": pending becomes "b.dat" and "a.dat" is
	 * saved; the SAVED result for "a.dat" calls loadCache("b.dat"); the LOADED result for "b.dat"
	 * makes it current and installs the returned map.
	 */
	public final void queueLoad(String fileName) {
		//1. Current filename is empty --> load file.
		//2. Another file is requested:
		//	-- save the current one first and mark the requested one as pending
		//	-- when the save is complete, the saver receiver loads the pending file
		//3. Same file requested --> nothing to load.
	
		if(fileName == null || fileName.length() == 0) {
			return;
		}
		
		// currentFileName stays empty until the first LOADED result, so a request for another name
		// during that first load starts a second load at once; loadingFileName then holds the
		// newer name and the older result is ignored.
		if(currentFileName == null || currentFileName.length() == 0) {
			loadCache(fileName);
		}
		else if(!fileName.equals(currentFileName)) {
			pendingFileName = fileName;
			saveCache(currentFileName);
		}
		else {
			//Requested file is already the current cache.
			
			pendingFileName = "";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the framework to call onRebind rather than onBind when clients bind
		// again after all have unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// The map's cache directory and the network checks read this service's Context.
		AudioCacheMap.init(this);
		NetworkUtils.init(this);
		
		if(cache == null || cache == AudioCacheMap.INSTANCE) 	{
			cache = new AudioCacheMap();
		}
		
		// The map reports its events through this listener, so every map swapped in (here and in
		// the loader receiver) needs it attached again.
		cache.setListener(new CacheEventListener(this));
		
		// The null checks keep each receiver registered once per service instance; the saving and
		// loading guards are reset only alongside a new receiver, when no earlier result can still
		// be delivered to it.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			registerAppReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			registerAppReceiver(saverReceiver, filter);
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFileName = "";
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		// Receivers go first, which also resets savingFileName, so the final saveCache below is
		// not skipped by its duplicate-name guard; its result broadcast then has no receiver here.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Runs before the map is released because saveCache does nothing when cache is null; an
		// empty currentFileName, as when nothing was ever loaded, saves nothing.
		saveCache(currentFileName);
		
		if(cache != null) {
			cache.setListener(null);
		}
		
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action is matched by exact string; an action matching none of the branches falls
		// through to the return with no effect.
		String intentAction = intent.getAction();
		
		if(intentAction.equals("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.START")) {
			
		}
		else if(intentAction.equals("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.SAVE_CACHE")) {
			//Save the cache
			String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
			if(fileName==null||fileName.length() == 0) {
				// Save and load share this default name, so a save and a later load without a
				// FILENAME extra use the same file.
				fileName = "com.fenbefen.videolaguanak.sekolahminggu_cache.dat";
				
			}
			
			saveCache(fileName);
			
		}
		else if(intentAction.equals("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
			
			if(fileName==null||fileName.length() == 0) {
				fileName = "com.fenbefen.videolaguanak.sekolahminggu_cache.dat";
			}
			loadCache(fileName);
			
		}
		else if(intentAction.equals("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.SET_ITEM")) {
			
		}
		else if(intentAction.equals("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", false);
			// The boolean result of download is not used here; callers learn the outcome only from
			// the broadcasts that follow.
			download(fromUri, overwrite, autoPlay);
			
		}
		else if(intentAction.equals("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
			deleteCachedFile(fileUri);
			
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	/**
	 * Only an item whose status is DOWNLOADING is cancelled; the status change to CANCELLED is
	 * made later by FileDownloaderReceiver when the downloader reports back.
	 */
	public final void cancelDownload(String fromUri) {
		if(cache != null) {
			if(fromUri != null && fromUri.length() > 0) {
				DownloadStatus status = cache.getStatus(fromUri);
				if(status == DownloadStatus.DOWNLOADING) {
					//Cancel existing download
		        	Intent cancelIntent = new Intent("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		        	cancelIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
		        	startService(cancelIntent);
				}
			}
		}
		
	}

	/**
	 * Returns true when the file is already cached and present (status READY, ALREADY_IN_CACHE
	 * broadcast) or when a download was started; false for a null map, empty URI or no network.
	 * With overwrite true the cache check is skipped and a fresh download is queued.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if(cache != null ) {
			if(fromUri != null && fromUri.length() > 0) {
				if(!overwrite && cache.isCached(fromUri)) {
					String filePath = cache.getFilePath(fromUri);
					File file = new File(filePath);
					// A cached entry whose file is gone from disk falls through to the network
					// path and is downloaded again.
					if(file.exists()) {
						//file exists in cache
						cache.setStatus(fromUri, DownloadStatus.READY);
						
						Intent broadcastMessage = new Intent();
						broadcastMessage.setAction("com.fenbefen.videolaguanak.sekolahminggu.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastMessage.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
						broadcastMessage.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", filePath);
						broadcastMessage.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", autoPlay);
						sendBroadcast(broadcastMessage);
						return true;
			    	}
		    	}
				
				//Download to cache since it doesn't exist locally
				if(NetworkUtils.isAvailable()) { 
		    		cache.setStatus(fromUri, DownloadStatus.QUEUED);
		    		
		    		//ensure dirs exist
		    		final File downloadDir = new File(cache.getCacheDirectory());
	    			// The result of mkdirs is not checked; it returns false both on failure and
	    			// when the directory already exists.
	    			downloadDir.mkdirs();
	    			
		    		//generate local file name
		        	String toPath = cache.generatePath(fromUri);
		        	
		        	// The generated path is stored on the item before the downloader starts, and
		        	// the intent reads it back from the map, so the item and the downloader agree
		        	// on the destination.
		        	cache.setFilePath(fromUri, toPath);
			        
		        	Intent downloadIntent = new Intent(this, FileDownloader.class);
		        	downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI", fromUri);
		        	downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH", cache.getFilePath(fromUri));
		        	downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ACCEPT_HEADER", "audio/*");
		        	downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", autoPlay);
		        	downloadIntent.putExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.OVERWRITE", false);
		        	
		        	//exclude some mime types
		        	ArrayList<String> unacceptableTypes = new ArrayList<String>();
		        	// The downloader is told to refuse text/html, which keeps an HTML error page
		        	// from being stored as audio.
		        	unacceptableTypes.add("text/html");
		        	downloadIntent.putStringArrayListExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		        	startService(downloadIntent);
		        	return true;
				}
		    }
		}
	    
	    return false;
	}
	
	/**
	 * Returns false for a null map, an empty URI, no network or an entry that is not cached;
	 * otherwise true, even when the stored path is empty and nothing happens.
	 */
	public final boolean deleteCachedFile(String fromUri) {
		if(cache != null) {
			if(fromUri != null && fromUri.length() > 0) {
				boolean success = true;
				if(NetworkUtils.isAvailable()) {
					if (cache.isCached(fromUri)) {
		    			String filePath = cache.getFilePath(fromUri);
		    			if(filePath != null && filePath.length() > 0) {
		    				File toDelete = new File(filePath);
		    				if(toDelete.exists()) {
		    					//delete file
		    					ContentCheckTask deleteContent = new ContentCheckTask(new ContentCheckCallback(this, fromUri, filePath));
		    					deleteContent.execute(filePath);
		    				}
		    				else {
		    					// The file is already missing, so only the entry is reset:
		    					// completed becomes false and status READY, without touching disk.
		    					cache.setCompleted(fromUri, false);
		    					cache.setStatus(fromUri, DownloadStatus.READY);
		    				}
		    			}
		    		}
		    		else {
		    			success = false;
		    		}
				}
				else {
					success = false;
				}
				return success;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Each read below forwards to the held map and returns a neutral value (false, empty string,
	 * CacheItem.empty() or NONE) when the map is null, as after onDestroy.
	 */
	@Override
	public final boolean isCached(String fromUri) {
		if(cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final boolean hasItem(String fromUri) {
		if(cache != null) {
			return cache.hasItem(fromUri);
		}
		return false;
	}
	
	@Override
	public final CacheItem getItem(String fromUri) {
		if(cache != null) {
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getFilePath(String fromUri) {
		if(cache != null) {
			return cache.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public final String getCacheDirectory() {
		if(cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final DownloadStatus getStatus(String fromUri) {
		if(cache != null) {
			return cache.getStatus(fromUri);
		}
		return DownloadStatus.NONE;
	}

	@Override
	public final String getLocalName(String url) {
		if(cache != null) {
			return cache.getLocalName(url);
		}
		return "";
	}

	@Override
	public final String generatePath(String fromUrl) {
		if(cache != null) {
			return cache.generatePath(fromUrl);
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes below are dropped silently when the map is null.
	 */
	@Override
	public final void setProgress(String fromUri, int progress) {
		if(cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressAndStatus(String fromUri, int progress,
			DownloadStatus status) {
		if(cache != null) {
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, DownloadStatus status) {
		if(cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setCompleted(String fromUri, boolean success) {
		if(cache != null) {
			cache.setCompleted(fromUri, success);
		}		
	}

	@Override
	public final void setFilePath(String fromUri, String toFile) {
		if(cache != null) {
			cache.setFilePath(fromUri, toFile);
		}	
	}

	/**
	 * Acts only on results whose file name equals loadingFileName, so results from a load
	 * superseded by a newer request are ignored; cancelled and failed loads keep the previous map
	 * and currentFileName.
	 */
	@SuppressWarnings("unused")
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
				String action = intent.getAction();
				if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
					if(fileName != null) {
						if(fileName.equals(service.loadingFileName)) {
							service.currentFileName = fileName;
							// The map from the loader replaces the held one entirely, including
							// any statuses set since the last save.
							service.cache = (AudioCacheMap)intent.getParcelableExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUDIO_CACHE");

							if(fileName.equals(service.pendingFileName)) {
								service.pendingFileName = "";
							}

							// Without reattaching the listener, events from the newly loaded map
							// would not reach this service.
							service.cache.setListener(new CacheEventListener(service));

							service.broadcastLoaded(fileName);
							// The guard is released only after the map is installed and LOADED is
							// rebroadcast, so a repeat request for this name during that time is
							// skipped by loadCache.
							service.loading = false;
							service.loadingFileName = "";
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
					if(fileName != null) {
						if(fileName.equals(service.loadingFileName)) {
							service.broadcastCancelled(fileName);
							service.loading = false;
							service.loadingFileName = "";
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
					if(fileName != null) {
						if(fileName.equals(service.loadingFileName)) {
							service.broadcastGenericError();
							service.loading = false;
							service.loadingFileName = "";
						}
					}
				}
		}
	}

	/**
	 * Every outcome of the matching save (saved, cancelled or error) releases the save guard and
	 * then loads any pending file, so a file switch goes ahead even when the save failed.
	 */
	@SuppressWarnings("unused")
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
				String action = intent.getAction();
				if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
					String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
					if(fileName != null) {
						if(fileName.equals(service.savingFileName)) {
							service.broadcastSaved(fileName);
							service.saving = false;
							service.savingFileName = "";

							// Pending is cleared after loadCache, which may already have cleared
							// it, so the same file is not loaded again by a later saver result.
							if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
								service.loadCache(service.pendingFileName);
								service.pendingFileName = "";
							}
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
					if(fileName != null) {
						if(fileName.equals(service.savingFileName)) {
							service.broadcastCancelled(fileName);
							service.saving = false;
							service.savingFileName = "";

							if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
								service.loadCache(service.pendingFileName);
								service.pendingFileName = "";
							}
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FILENAME");
					if(fileName != null) {
						if(fileName.equals(service.savingFileName)) {
							service.broadcastGenericError();
							service.saving = false;
							service.savingFileName = "";

							if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
								service.loadCache(service.pendingFileName);
								service.pendingFileName = "";
							}
						}
					}
				}
		}
	}

	/**
	 * Turns downloader results into item statuses and rebroadcasts; URIs missing from the current
	 * map, for example after a load replaced it, are ignored.
	 */
	@SuppressWarnings("unused")
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
				String action = intent.getAction();
				if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
					String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
						if(service.cache.hasItem(fromUri)) {
							String toPath = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH");
							service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADING);
							service.broadcastDownloading(fromUri, toPath);
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
					String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
						if(service.cache.hasItem(fromUri)) {
							String toPath = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.TO_PATH");
							// The item is marked completed before its status moves to DOWNLOADED.
							service.cache.setCompleted(fromUri, true);
							service.cache.setStatus(fromUri, DownloadStatus.DOWNLOADED);
							boolean autoPlay = intent.getBooleanExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.AUTOPLAY", false);
							service.broadcastDownloaded(fromUri, toPath, autoPlay);
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
						if(service.cache.hasItem(fromUri)) {
							// A cancelled download only updates the status; no event is
							// rebroadcast for it.
							service.cache.setStatus(fromUri, DownloadStatus.CANCELLED);
						}
					}
				}
				else if("com.fenbefen.videolaguanak.sekolahminggu.FileDownloader.broadcast.ERROR".equals(action)) {
					String fromUri  = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.FROM_URI");
					if(fromUri != null && fromUri.length() > 0) {
						if(service.cache.hasItem(fromUri)) {
							service.cache.setStatus(fromUri, DownloadStatus.ERROR);
							String errorMessage = intent.getStringExtra("com.fenbefen.videolaguanak.sekolahminggu.extra.ERROR_MESSAGE");
							// The downloader's own message is passed on when present; otherwise
							// listeners receive the generic error with an empty FILE.
							if(errorMessage != null && errorMessage.length() > 0) {
								service.broadcastErrorMessage(fromUri, errorMessage);
							}
							else {
								service.broadcastGenericError();
							}
						}
					}
				}
		}
	}
}
