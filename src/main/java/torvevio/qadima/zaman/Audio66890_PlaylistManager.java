package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66890_PlaylistManager extends IntentService {
	/** 
	 * Actions this service can perform:
	 * ACTION_LOAD -- Loads playlist from file and notifies caller of outcome.
	 * ACTION_EXPAND -- Adds tracks from resources to the current playlist.
	 * ACTION_SAVE -- Writes playlist to file, notifies caller of outcome.
	 * ACTION_CANCEL -- Cancels all operations currently in progress.
	 */
	private final static String PACKAGE = "torvevio.qadima.zaman.Audio66890";
	/**
	 * The name carries this class's own prefix, so each manager keeps its status in a separate
	 * preferences file; readStatus and setStatus must use the same name.
	 */
	private final static String PREFS_NAME = PACKAGE + ".PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	public final static String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	public final static String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	public final static String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	public final static String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	public final static String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Unlike the action and broadcast names, the extra keys have no per-class prefix, so senders
	 * and receivers use the same keys for every manager.
	 */
	public final static String EXTRA_FILENAME = "torvevio.qadima.zaman.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS = "torvevio.qadima.zaman.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so the playlist is shared by every instance of this class. It is replaced only after
	 * a successful load or expand, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. Only a cancel request sets it, and nothing here clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. The error and not-loaded broadcasts report this
	 * field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistCache storage;
	private volatile PlaylistExpander expander;

	/**
	 * A {@link Service} must have a no-argument constructor with an optional
	 * name string.
	 */
	public Audio66890_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio66890_PlaylistManager");
	}



	/**
	 * Attempt to load previously saved playlist from internal file. The
	 * playlist is not loaded if the saved one does not exist or is too old or
	 * there is any error loading the file.
	 * 
	 * @param filename
	 *            Name of the file the playlist was saved to.
	 * @param maxAge
	 *            Maximum age (in milliseconds) for the saved playlist or 0 (or
	 *            below) for any age.
	 * @return Playlist loaded from a local file or null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// Load cached playlist from local file. If the task was cancelled
		// or failed, don't return any data.
		storage = new PlaylistCache();
		if (storage != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// If the load was cancelled or failed without throwing, null is returned and the
				// status is left as the caller set it.
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// A maxAge of 0 or below accepts any age. Otherwise a timestamp in the future
					// (negative age) counts as stale. For example, with age 90,000,000 and maxAge
					// 86,400,000 the result is STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Callers on other threads can poll the status this way without
		// binding to the service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}

		return result;
	}



	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}



	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistCache(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns. That
	 * is acceptable here because the callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}



	/**
	 * The broadcast carries the current status, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}



	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}



	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return (value == PlaylistStatus.LOADING)
				|| (value == PlaylistStatus.EXPANDING);
	}



	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus value = readStatus(context);
		return (value == PlaylistStatus.SAVING)
				|| (value == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}



	@Override
	public void onDestroy() {
		// Attempt to cancel asynchronous tasks that are currently running.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}



	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load passed playlist file from internal directory.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. That still fits in
				// an int before it is widened to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load because a cancel can arrive on the main thread while
					// the file is being read.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Success. Broadcast & save a reference to the
						// playlist.
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							local.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(local);
						}
					} else {
						// Error broadcast
						Intent local = new Intent();
						local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING.
						local.putExtra(EXTRA_STATUS, status.name());
						local.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(local);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Get track paths/ titles from passed resources & add them to
				// playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist; // playlist to expand
				if (playlist != null) {
					// The id is kept here so error broadcasts can name the playlist even after the
					// local variable is set to null.
					final String playlistId = playlist.getId();
					// Each resource id falls back to 0 when its extra is missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it.
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] types = resources.getStringArray(typesId);
									// The existing tracks, duration, description and locale are copied
									// first, then the new tracks are appended. The built playlist
									// keeps the original id and name.
									playlist = expander
											.withTracks(playlist.getTracks())
											.with(playlist.getDuration())
											.withDescription(playlist.getDescription())
											.with(playlist.getLocale())
											.withTracks(files, titles, descriptions, types)
											.build();
								} catch (Resources.NotFoundException e) {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Error & broadcast if cancelled or failed. Otherwise save
					// & broadcast new playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Receivers get EXPANDED even if the following save fails.
						setStatus(PlaylistStatus.EXPANDED); // broadcast success first
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers read the expanded playlist.
							currentPlaylist = playlist;
							local.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(local);
						}
						if (save) {
							savePlaylist(playlist, filename); // broadcast save success upon success
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save currently loaded playlist to file in internal dir.
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread right away, while
		// onHandleIntent would wait behind the request in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel storage & expander tasks.
			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) expander.cancel();

			// Stopping leads to onDestroy, and intents still queued are not processed.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
