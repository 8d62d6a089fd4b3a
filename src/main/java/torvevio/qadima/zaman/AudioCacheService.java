package torvevio.qadima.zaman;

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

/** 
 * Service that maintains list of audio files that are available in local cache.
 * 
 * It provides access to this information to other components via {@link ServiceBinder}
 * and messaging via Android broadcast.
 * 
 * This service serves as a proxy and implements {@link AudioCacheStore} which enables other classes to access
 * the cache.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Empty means no cache file is in use yet, so switchCache loads the new file directly instead
	 * of saving first.
	 */
	String cacheFileName = "";
	/**
	 * File to load once the save of the current cache ends; empty means no switch is waiting. The
	 * saver receiver reads it on SAVED, CANCELLED and ERROR.
	 */
	String pendingLoadFile = "";
	/**
	 * Replaced whole by the map that AudioCacheLoader returns, and set to null in onDestroy. Every
	 * proxy method below checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/** Instance of service listener which will be notified of changes when its actions are performed. */
	AudioCacheListener listener;
	/** Android handler to send and process messages. */
	private final Handler handler = new Handler();
	
	/** Flag that signals if there is any service saving audio cache in progress. */
	boolean saving;
	/** Filename used when saving cache that is currently in progress. */
	String savingFile;

	/** Flag that signals if there is any service loading audio cache in progress. */
	boolean loading;
	/** Filename used when loading cache that is currently in progress. */
	String loadingFile;

	/** Instance of broadcast receiver that will listen to messages from {@code FileDownloader} and handle
	 * them appropriately. */
	private FileDownloaderReceiver downloaderReceiver;
	/** Instance of broadcast receiver that will listen to messages from {@code AudioCacheSaver} and handle
	 * them appropriately. */
	private AudioCacheSaverReceiver saverReceiver;
	/** Instance of broadcast receiver that will listen to messages from {@code AudioCacheLoader} and handle
	 * them appropriately. */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Register receiver so that it only gets broadcasts sent from within this application.
	 *
	 * @param receiver	Receiver to register.
	 * @param filter	Filter describing the broadcasts to receive.
	 */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED overload exists only from API 33. Older versions fall back to
		// the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Attempt to start saving cache to specified file by calling {@link AudioCacheSaver} service.
	 * 
	 * @param filename	Name of the cache file to save.
	 */
	private void saveCache(String filename) {
		// A second request for the file already being saved is dropped. savingFile is cleared only
		// by the saver receiver or by onDestroy.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent msg = new Intent(this, AudioCacheSaver.class);
			// The map travels as an intent extra, so the cache must be an AudioCacheMap here.
			msg.putExtra("torvevio.qadima.zaman.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			msg.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
			// Flags are set before the request is sent, so a repeat call for the same file is
			// filtered out at once.
			saving = true;
			savingFile = filename;
			this.startService(msg);
		}
	}

	/**
	 * Add file to download queue.
	 * 
	 * @param fromUri	Uri pointing to file that need to be downloaded.
	 * @param overwrite	Boolean value: should the file be downloaded and saved even if file is
	 * 					already present on disk.
	 * @param autoplay	Boolean value indicating if file should be played immediately after
	 * 					downloading.
	 * @return	Boolean value indicating if file is already in cache or control was passed to
	 * 			file downloader service.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A download starts when overwrite is requested, when the item is not cached, or when
			// it is marked cached but its file is missing on disk.
			if (overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists()) {
				// With no network nothing is queued and false is returned.
				if (NetworkChecker.isAvailable()) {
					cache.setStatus(fromUri, eCacheStatus.QUEUED);
					// The result of mkdirs is not checked. An existing directory is fine.
					new File(cache.getCacheDirectory()).mkdirs();
					// The path is created and stored before the intent is built, and the intent
					// reads it back from the cache.
					String toPath = cache.createFilePath(fromUri);
					cache.setFilePath(fromUri, toPath);
					Intent msg = new Intent(this, FileDownloader.class);
					msg.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
					msg.putExtra("torvevio.qadima.zaman.extra.TO_PATH", cache.getFilePath(fromUri));
					msg.putExtra("torvevio.qadima.zaman.extra.ACCEPT_HEADER", "audio/*");
					msg.putExtra("torvevio.qadima.zaman.extra.AUTOPLAY", autoplay);
					// With overwrite the downloader replaces a file that is already there.
					msg.putExtra("torvevio.qadima.zaman.extra.OVERWRITE", overwrite);
					ArrayList<String> items = new ArrayList<String>();
					// A response of type text/html is not accepted for an audio download.
					items.add("text/html");
					msg.putStringArrayListExtra("torvevio.qadima.zaman.extra.UNACCEPTABLE_MIME_TYPES", items);
					this.startService(msg);
					result = true;
				}
			} else {
				// The file already exists, so no service is started. The status is set to READY
				// and callers get ALREADY_IN_CACHE with the path and autoplay flag.
				result = true;
				cache.setStatus(fromUri, eCacheStatus.READY);
				String toPath = cache.getFilePath(fromUri);
				Intent i = new Intent();
				i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
				i.putExtra("torvevio.qadima.zaman.extra.TO_PATH", toPath);
				i.putExtra("torvevio.qadima.zaman.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(i);
			}
		}
		return result;
	}

	/**
	 * Cancel download of item from cache.
	 * 
	 * Only an item whose status is QUEUED or DOWNLOADING is cancelled; nothing is done for any other
	 * status.
	 * 
	 * @param fromUri	Uri pointing to file that need to be cancelled.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final eCacheStatus status = cache.getStatus(fromUri);
			// Only a QUEUED or DOWNLOADING item gets a cancel request. Every other status is left
			// alone.
			if (status == eCacheStatus.QUEUED || status == eCacheStatus.DOWNLOADING) {
				// The cancel goes to FileDownloader as a separate CANCEL action keyed by
				// FROM_URI.
				Intent msg = new Intent("torvevio.qadima.zaman.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				msg.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
				this.startService(msg);
			}
		}
	}

	/**
	 * Delete downloaded item from cache.
	 * 
	 * @param fromUri	Uri pointing to file that is requested to be deleted.
	 * @return	Boolean value indicating if the item is cached and the request was accepted.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Deletion needs network availability as well as a cached item. True is returned even
			// when the stored path is empty and nothing is done.
			if (NetworkChecker.isAvailable() && cache.isCached(fromUri)) {
				result = true;
				String filePath = cache.getFilePath(fromUri);			
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						// The existing file is handed to DeleteFileTask together with the URI and
						// path.
						DeleteFileTask task = new DeleteFileTask(new DeleteFileAction(this, fromUri, filePath));
						task.execute(filePath);
					} else {
						// The file is already gone, so only the cache entry is reset: not
						// downloaded, status READY.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, eCacheStatus.READY);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Send request to load cache with name of {@code filename}.
	 * 
	 * @param filename	Name of the cache file to load.
	 */
	final void loadCache(String filename) {
		// A repeat request for the file already loading is dropped until the loader receiver
		// clears loadingFile.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent msg = new Intent(this, AudioCacheLoader.class);
			msg.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			this.startService(msg);
			// Clearing the pending name stops the saver receiver from loading this file a second
			// time.
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Switch audio cache to the one with the name of {@code filename}.
	 * 
	 * Cache will only be switched if {@code filename} is different from {@code cacheFileName}.
	 * 
	 * If no cache file is currently in use, the new cache is loaded immediately; otherwise the
	 * current cache is saved first and loading of the new one is queued until saving is finished.
	 * 
	 * @param filename	Name of the file under which cache will be saved.
	 */
	public final void switchCache(String filename) {
		if (filename != null && filename.length() > 0 ) {
			// No current file means there is nothing to save first.
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(cacheFileName)) {
				// The current cache is saved under its own name first. The saver receiver then
				// loads pendingLoadFile when the save ends, whatever the outcome.
				pendingLoadFile = filename;
				saveCache(cacheFileName);
			} else {
				// Asking for the file already in use drops any switch requested earlier.
				pendingLoadFile = "";
			}
		}
	}
	
	/**
	 * Broadcast that loading or saving of a cache file was cancelled.
	 * 
	 * @param filename	Name of the cache file.
	 */
	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
		i.putExtra("torvevio.qadima.zaman.extra.TO_PATH", toPath);
		this.sendBroadcast(i);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
		i.putExtra("torvevio.qadima.zaman.extra.TO_PATH", toPath);
		i.putExtra("torvevio.qadima.zaman.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(i);
	}
	
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
		i.putExtra("torvevio.qadima.zaman.extra.TO_PATH", toPath);
		this.sendBroadcast(i);
	}

	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILE", "");
		this.sendBroadcast(i);
	}
	
	final void broadcastErrorFile(final String filename) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILE", filename);
		this.sendBroadcast(i);
	}

	final void broadcastErrorMessage(final String filename, final String errorMessage) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("torvevio.qadima.zaman.extra.FILE", filename);
		this.sendBroadcast(i);
	}
	
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}

	final void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}

	/**
	 * The status is sent as its enum name, not as the enum value.
	 */
	final void broadcastStatusChange(String fromUri, eCacheStatus status) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.STATUS", status.name());
		i.putExtra("torvevio.qadima.zaman.extra.FILE", fromUri);
		this.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		// The shared EMPTY instance is swapped for a fresh map so this service has its own map to
		// fill.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		// The null checks keep each receiver from being registered twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("torvevio.qadima.zaman.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("torvevio.qadima.zaman.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("torvevio.qadima.zaman.FileDownloader.broadcast.CANCELLED");
			filter.addAction("torvevio.qadima.zaman.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerInternalReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("torvevio.qadima.zaman.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("torvevio.qadima.zaman.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("torvevio.qadima.zaman.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerInternalReceiver(saverReceiver, filter);
				// The saving state is reset only when the saver receiver is newly registered.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("torvevio.qadima.zaman.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("torvevio.qadima.zaman.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("torvevio.qadima.zaman.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerInternalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent must carry an action. START does no work beyond starting the service.
		String action = intent.getAction();
		if (!action.equals("torvevio.qadima.zaman.AudioCache.action.START")) {
			if (action.equals("torvevio.qadima.zaman.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					// A missing or empty filename falls back to the default cache file. LOAD_CACHE
					// uses the same default.
					filename = "torvevio.qadima.zaman_cache.dat";
				}
				saveCache(filename);
			} else if (action.equals("torvevio.qadima.zaman.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					filename = "torvevio.qadima.zaman_cache.dat";
				}
				loadCache(filename);
			} else if (action.equals("torvevio.qadima.zaman.AudioCache.action.SET_ITEM")) {
				// nothing is done for this action
			} else if (action.equals("torvevio.qadima.zaman.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("torvevio.qadima.zaman.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("torvevio.qadima.zaman.extra.AUTOPLAY", false);
				this.download(fromUri, overwrite, autoplay);
			} else if (action.equals("torvevio.qadima.zaman.AudioCache.action.DELETE")) {
				String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
				this.deleteItem(fromUri);
			}
		}
		// START_NOT_STICKY: if killed, the service is not recreated unless start requests are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// This runs after the saver receiver is unregistered and savingFile is cleared. The save
		// is therefore not blocked as a duplicate, but its SAVED broadcast is not handled here.
		saveCache(cacheFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on, the proxy methods return empty, false or NONE defaults, and setters do
		// nothing.
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is created for each bind.
		return new ServiceBinder(this);
	}
	
	/**
	 * Get instance of item from cache under key {@code fromUri}.
	 * 
	 * @param fromUri	'from uri' of the cache item to retrieve.
	 * @return The cache item, or an empty item if {@code cache} is {@code null}.
	 */
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final void setProgressAndStatus(String fromUri, int progress, eCacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/**
	 * Check if cache currently contains item identified by key {@code fromUri}.
	 * 
	 * @param fromUri	'from uri' of the cache item to check.
	 * @return Boolean value, {@code true} if item is found in cache, {@code false} otherwise.
	 */
	@Override
	public final boolean containsItem(String fromUri) {
		return cache != null ? cache.containsItem(fromUri) : false;
	}
	
	/**
	 * Get file path of item identified by key {@code fromUri}.
	 * 
	 * @param fromUri	'from uri' of the cache item to return file path for.
	 * @return Item file path as string, or empty string if {@code cache} is {@code null}.
	 */
	@Override
	public final String getFilePath(String fromUri) {
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	/**
	 * Check if item identified by key {@code fromUri} is marked as cached.
	 * 
	 * @param fromUri	'from uri' of the cache item to check.
	 * @return Boolean value, {@code false} if item is not cached or {@code cache} is {@code null}.
	 */
	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}
	
	/**
	 * Get status of item identified by key {@code fromUri}.
	 * 
	 * @param fromUri	'from uri' of the cache item to check.
	 * @return Item status, or NONE if {@code cache} is {@code null}.
	 */
	@Override
	public final eCacheStatus getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : eCacheStatus.NONE;
	}
	
	/**
	 * Get title of item identified by key {@code fromUri}.
	 * 
	 * @param fromUri	'from uri' of the cache item to return title for.
	 * @return Item title as string, or empty string if {@code cache} is {@code null}.
	 */
	@Override
	public final String getTitle(String fromUri) {
		return cache != null ? cache.getTitle(fromUri) : "";
	}
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setStatus(String fromUri, eCacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}		
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final String createFilePath(String fromUri) {
		return cache != null ? cache.createFilePath(fromUri) : "";
	}

	/** 
	 * Receiver that will listen to messages from {@link FileDownloader} and handle them appropriately.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public FileDownloaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("torvevio.qadima.zaman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Events for URIs not in the current cache are ignored, for example after the
					// cache has been switched.
					if (service.cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("torvevio.qadima.zaman.extra.TO_PATH");
						service.cache.setStatus(fromUri, eCacheStatus.DOWNLOADING);
						service.broadcastDownloading(fromUri, toPath);
					}
				}
			}
			// This is a separate if, not else-if. The action strings differ, so at most one branch
			// runs.
			if ("torvevio.qadima.zaman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						String toPath = intent.getStringExtra("torvevio.qadima.zaman.extra.TO_PATH");
						// The downloaded flag is set before the status changes to DOWNLOADED.
						service.cache.setDownloaded(fromUri, true);
						service.cache.setStatus(fromUri, eCacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("torvevio.qadima.zaman.extra.AUTOPLAY", false);
						service.broadcastDownloaded(fromUri, toPath, autoplay);
					}
				}
			} else if ("torvevio.qadima.zaman.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						// A cancelled download only changes the status. This receiver sends no
						// broadcast of its own.
						service.cache.setStatus(fromUri, eCacheStatus.CANCELLED);
					}
				}
			} else if ("torvevio.qadima.zaman.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (service.cache.containsItem(fromUri)) {
						service.cache.setStatus(fromUri, eCacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("torvevio.qadima.zaman.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// The error text goes out as ERROR_MESSAGE, with the URI as FILE.
							service.broadcastErrorMessage(fromUri, errorMessage);
						} else {
							service.broadcastError();
						}
					}
				}
			}
		}
	}

	/** 
	 * Receiver that will listen to messages from {@link AudioCacheSaver} and handle them appropriately.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheSaverReceiver(AudioCacheService service) {
			super();
			this.service = service;	
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("torvevio.qadima.zaman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				// Only the save currently in progress is handled, matched by filename.
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					// A waiting switch goes ahead whether the save succeeded, was cancelled or failed.
					// loadCache already clears pendingLoadFile when it matches, and it is cleared
					// again here.
					if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else if ("torvevio.qadima.zaman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			} else if ("torvevio.qadima.zaman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
						service.loadCache(service.pendingLoadFile);
						service.pendingLoadFile = "";
					}
				}
			}
		}
	}

	/** 
	 * Receiver that will listen to messages from {@link AudioCacheLoader} and handle them appropriately.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			super();
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("torvevio.qadima.zaman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				// Only results for the file currently loading are applied. Results for any other
				// filename are ignored.
				if (filename != null && filename.equals(service.loadingFile)) {
					service.cacheFileName = filename;
					// The loaded map replaces the service's cache, and the file becomes the current
					// one.
					service.cache = (AudioCacheMap) intent.getParcelableExtra("torvevio.qadima.zaman.extra.AUDIO_CACHE");
					if (filename.equals(service.pendingLoadFile)) {
						service.pendingLoadFile = "";
					}
					service.cache.setListener(new LoaderCacheListener(this));
					service.broadcastLoaded(filename);
					// loading stays true until LOADED has been broadcast, so a repeat loadCache for
					// this file is still dropped.
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("torvevio.qadima.zaman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("torvevio.qadima.zaman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
}
