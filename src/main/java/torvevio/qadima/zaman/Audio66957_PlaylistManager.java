package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads, expands and saves playlists.
 * <p>
 * Work is requested by sending an Intent with a LOAD, EXPAND or SAVE action to the
 * manager, which handles the requests one at a time on its worker thread and reports
 * the results with broadcasts.  A loaded or expanded playlist is kept in a static field.
 * Expanding adds the tracks given by string array resources to the current playlist,
 * and can optionally save the expanded playlist to a file afterwards.</p>
 * <p>
 * The status of the manager is also kept in the shared preferences, so clients can
 * query it with these static methods: <ul>
 * <li>{@link #getStatus}</li>
 * <li>{@link #isLoadingOrExpanding}</li>
 * <li>{@link #isSavingOrExpanding}</li>
 * <li>{@link #isExpanding}</li>
 * </ul></p>
 * <p>
 * An Intent with the CANCEL action cancels the work in progress.</p>
 *
 * @see PlaylistCache
 * @see PlaylistExpander
 */
public class Audio66957_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance in the process and kept after the service is destroyed. Only a
	 * successful LOAD or EXPAND replaces it; failures leave the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This mirrors the last setStatus call. broadcastError reads it, so each error path calls
	 * setStatus first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile PlaylistCache playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only the CANCEL branch writes this, and only to true. It stays set for the rest of this
	 * instance, so every later LOAD or EXPAND it handles reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio66957_PlaylistManager()
	{
		super("Audio66957_PlaylistManager");
	}

	/**
	 * Returns the current playlist maintained in the static field of the class.
	 *
	 * @return	the playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    /**
     * Loads a playlist saved in the specified file.
     *
     * @param filename the filename containing the playlist
     * @param maxAgeMillis  if the playlist is older than this time limit in milliseconds, it is considered stale
     * @return the playlist in the file (or null if the file does not exist,
     *                                   could not be read or is stale)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
			
    	if ((playlistStore = new PlaylistCache()) != null)
		{
			try
			{								
				// The clock is read before the load, so the time spent reading the file does not
				// count toward the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On a cancelled or failed load, the status is left as set by the caller (LOADING)
				// and null is returned.
				if ((playlistStore.isCancelled() || playlistStore.isFailed()))
					;	// no playlist to return
				else
				{
					long ageMillis = currentTimeMillis - playlistStore.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A modification time
					// in the future (negative age) counts as stale. For example, with the one-day
					// default of 86,400,000 ms, a file written 25 hours ago is 90,000,000 ms old
					// and is STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return playlist;
	}
	
	/**
	 * Returns the {@link PlaylistStatus} of the playlist manager.
	 *
	 * @param	contextWrapper	the implementation-defined context reference
	 * @return	the {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences name and the key "STATUS" must match those in setStatus.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"torvevio.qadima.zaman.Audio66957.PlaylistManager", 
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaylistStatus constant.
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Sets the current playlist in the static field of the playlist manager.
	 *
	 * @param	playlist	the playlist to save in the current playlist manager
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio66957_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified playlist to the filename.
	 *
	 * @param	playlist	the playlist object to save
	 * @param	cachefile	the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String cachefile)
	{
		// A null or empty filename, or a null playlist, skips to ERROR_SAVING. A null filename is
		// then left out of the error broadcast.
		if (playlist != null && cachefile != null && !"".equals(cachefile))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the store makes a later CANCEL or onDestroy act on this save task.
			if ((playlistStore = new PlaylistCache(playlist)) == null)
				return;
			
			try { playlistStore.save(this, cachefile);
				setStatus(PlaylistStatus.SAVED);
				
				Intent playlistSavedIntent = new Intent();
						
				playlistSavedIntent.setAction(
						"torvevio.qadima.zaman.Audio66957.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", cachefile);
				sendBroadcast(playlistSavedIntent);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}
		
		// no playlist to save, or saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(cachefile, null);
	}
	
	/**
	 * Assigns the specified playlist status to the current playlist manager.
	 *
	 * @param	status	the playlist status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
				"torvevio.qadima.zaman.Audio66957.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it. A receiver calling getStatus will see it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error with the current status if the playlist manager
	 * was unable to load, expand, or save a playlist.
	 *
	 * @param	cachefile	the playlist file involved, or null
	 * @param	playlistId	the ID of the playlist involved, or null
	 */
	private void broadcastError(String cachefile, String playlistId)
	{
		Intent playlistErrorIntent = new Intent();
		
		playlistErrorIntent.setAction("torvevio.qadima.zaman.Audio66957.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is taken from the field, so callers must call setStatus before this.
		playlistErrorIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
		if (cachefile != null)	
			playlistErrorIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", cachefile);
		if (playlistId != null)
			playlistErrorIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(playlistErrorIntent);
	}
	
	/**
	 * Reports if the current playlist manager is expanding a playlist.
	 *
	 * @param	contextWrapper	the implementation-specific Context reference
	 * @return	whether the playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reports if the current playlist manager is loading or expanding a playlist.
	 *
	 * @param	contextWrapper	the implementation-specific Context reference
	 * @return	whether the playlist manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reports if the current playlist manager is saving or expanding a playlist.
	 * 
	 * @param	contextWrapper	the implementation-specific Context reference
	 * @return	whether the playlist manager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override 
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the store task is not marked cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = TaskState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workerIntent)
	{
		if (workerIntent != null)
		{
			final String action = workerIntent.getAction();
			
			/*
			 * Reload the playlist stored in the file and broadcast playlist status.
			 */
			if ("torvevio.qadima.zaman.Audio66957.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = workerIntent.getStringExtra(
						"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
				// One day is used when the extra is absent. Passing zero or a negative value loads
				// the file regardless of age.
				final long maxAgeMillis = workerIntent.getLongExtra(
						"torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
						
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result so that a cancelled load
					// reports CANCELLED_LOADING, not PLAYLIST_NOT_LOADED. An expander left
					// cancelled by an earlier EXPAND on this instance also counts.
					if (cancelled == true ||
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)	// broadcast playlist not loaded
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the store reported failure.
						Intent playlistNotLoadedIntent = new Intent();
								
						playlistNotLoadedIntent.setAction(
								"torvevio.qadima.zaman.Audio66957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(
								"torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra(
								"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
					else
					{
						if (playlist != null)	// broadcast playlist loaded
						{
							Intent playlistLoadedIntent = new Intent();
									
							playlistLoadedIntent.setAction(
									"torvevio.qadima.zaman.Audio66957.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
									
							playlistLoadedIntent.putExtra(
									"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			}
			
			/*
			 * Expand the current playlist with the tracks from the resources
			 * and broadcast playlist status.
			 */
			else if ("torvevio.qadima.zaman.Audio66957.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local copy shadows the static field and stays fixed for the whole request.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null)		 // Playlist not loaded
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = currentPlaylist.getId();
					// Each resource id defaults to 0 when its extra is absent. getStringArray(0)
					// throws Resources.NotFoundException, and the expansion ends as ERROR_EXPANDING.
					final int filesResId = workerIntent.getIntExtra(
							"torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID", 0 /* default value */);
					final int titlesResId = workerIntent.getIntExtra(
							"torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID", 0 /* default value */);
					final int descriptionsResId = workerIntent.getIntExtra(
							"torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 /* default value */);
					final int trackTypesResId = workerIntent.getIntExtra(
							"torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 /* default value */);
					final boolean savePlaylist = workerIntent.getBooleanExtra(
							"torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false /* default value */);
					final String filename = workerIntent.getStringExtra(
							"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false. In that
					// case savePlaylist reports ERROR_SAVING after the expansion succeeds.
					final boolean saveExpandedPlaylist = 
					(!"".equals(filename) && savePlaylist);
							
					/*
					 * Don't go ahead with expanding the playlist if it
					 * has been cancelled already.
					 */
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					}
					else if (
						currentPlaylist == null || 
						getResources() == null ||
						(playlistExpander = new PlaylistExpander(
							currentPlaylist.getId(),
							currentPlaylist.getName())
						) == null)
						;	// playlist stays null and the error is reported below
					else
					{			
						try
						{
							final String[] trackFiles = getResources()
							.getStringArray(filesResId);
							final String[] trackTitles = getResources()
							.getStringArray(titlesResId);
							final String[] trackDescriptions = getResources()
							.getStringArray(descriptionsResId);
							final String[] trackTypes = getResources()
							.getStringArray(trackTypesResId);
					
							// The expanded playlist keeps the current playlist's tracks, filter,
							// ordering and limit, with the curated tracks added.
							playlist = playlistExpander
										.withTracks(currentPlaylist.getTracks())
										.with(currentPlaylist.getFilter())
										.with(currentPlaylist.getOrdering())
										.with(currentPlaylist.getLimit())
										.withTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
						}
						catch (Resources.NotFoundException e)
						{
							playlist = null;
						}
					}
				
					// A cancelled expander takes precedence over a null or non-null result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)	// broadcast playlist expanded
							{
								Intent playlistExpandedIntent = new Intent();
										
								playlistExpandedIntent.setAction(
										"torvevio.qadima.zaman.Audio66957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
												
								// The playlist is stored before the broadcast, so receivers see
								// the expanded playlist.
								setCurrentPlaylist(playlist);
										
								playlistExpandedIntent.putExtra(
										"torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(playlistExpandedIntent);
							} 
							// The save runs after PLAYLIST_EXPANDED is sent. A save failure leaves
							// the expanded playlist current and reports only ERROR_SAVING.
							if (saveExpandedPlaylist)
								savePlaylist(playlist, filename);
						}
					}
				}
			}

			/*
			 * Save the current playlist and broadcast playlist status.
			 */
			else if ("torvevio.qadima.zaman.Audio66957.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again only if its arguments are valid. Otherwise it
				// goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					getCurrentPlaylist(),
					workerIntent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent workerIntent, int flags, int startId)
	{
		/*
		 * Cancellation is handled here rather than in onHandleIntent(), so that it
		 * takes effect while a queued request is still being worked on.
		 */
		if ((workerIntent != null) &&
				"torvevio.qadima.zaman.Audio66957.PlaylistManager.action.CANCEL".equals(workerIntent.getAction()))
		{
			// This runs on the main thread, so it can flag the task the worker thread is busy
			// with.
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = TaskState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf leads to onDestroy, which cancels any pending or running task.
			stopSelf();
		}
		
		// This also queues the CANCEL intent. onHandleIntent has no branch for CANCEL, so it
		// ignores it.
		return super.onStartCommand(workerIntent, flags, startId);
	}
}
