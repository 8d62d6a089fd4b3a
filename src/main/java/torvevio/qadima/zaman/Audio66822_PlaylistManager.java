/*
 * Handles LOAD, EXPAND and SAVE requests for a shared playlist on the IntentService worker thread,
 * and answers each with a broadcast. LOAD reads a cached playlist, rejects it past a maximum age
 * and makes it the static current playlist. EXPAND rebuilds that playlist with tracks from four
 * string-array resources and may save it; SAVE writes it to a file. Each step goes through
 * setStatus, which also stores the status in private preferences, so the static status checks can
 * report progress from elsewhere. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the running tasks and stops the service.
 */
package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// A service that loads, expands and saves the current playlist, keeping its progress
// in shared preferences and reporting the results by broadcast.
//

public class Audio66822_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by callers of the static accessors. It is replaced only when a
     * LOAD or EXPAND succeeds or when setCurrentPlaylist is called, and it is read at the start of
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    ///
    /// Constructor
    ///

    public Audio66822_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio66822_PlaylistManager");
    }

    ///
    /// Accessors
    ///

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The tasks of the running request are kept in fields so that onStartCommand and onDestroy,
     * which run on the main thread, can cancel them; volatile makes these writes visible across
     * threads.
     */
    private volatile PlaylistCache storage;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared, so once it is true every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The last status given to setStatus; broadcastError and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns the cached playlist only when the load succeeds and the cache is fresh; otherwise it
     * returns null and the status says why. With the one-day limit of 86,400,000 ms, a cache
     * stamped two days earlier is 172,800,000 ms old and becomes STALE. A future timestamp gives a
     * negative age and is STALE too, and a limit of zero or less turns the check off. If the cache
     * reports failure or cancellation, no status is set here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMS)
    {
        Playlist playlist = null;
        storage = new PlaylistCache();

            if (storage != null)
            {
                try
                {
                    // The clock is read before loading, so the time the load takes does not count
                    // toward the age.
                    long now = System.currentTimeMillis();
                    storage.load(this, fileName);

                        if (!storage.isFailed() && !storage.isCancelled())
                        {
                            long ageMS = now - storage.timestamp;
                            if (maxAgeMS > 0 && ((ageMS < 0) || (ageMS > maxAgeMS)))
                            {
                                setStatus(PlaylistStatus.STALE);
                            }
                            else
                            {
                                playlist = storage.getPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
                            }
                    }
                }
                catch (FileNotFoundException fnfe)
                {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return playlist;
    }

    /**
     * Reads the same file and key that setStatus writes, so it sees the last committed step from
     * any component; it gives UNKNOWN if nothing is stored. Enum valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("torvevio.qadima.zaman.Audio66822.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * A null here makes the next EXPAND end as ERROR_EXPANDING and the next SAVE as ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A successful save returns early, so the code after the if runs only for a null playlist, a
     * null or empty file name, or an IOException from save; each of these gives ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            storage = new PlaylistCache(playlist);
                if (storage == null)
                    return;

                try
                {
                    storage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("torvevio.qadima.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);

                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the stored copy in step. commit writes synchronously, so the new value
     * is already stored when a caller broadcasts just afterwards.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences("torvevio.qadima.zaman.Audio66822.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the status first. The file name and the
     * id of the playlist that was current are added only when they are not null.
     */
    private void broadcastError(String fileName, String oldPlaylistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("torvevio.qadima.zaman.Audio66822.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", fileName);
        }
        if (oldPlaylistId != null)
        {
            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the stored status, not an instance field, so they need only a context.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    // Cancels unfinished work; a running save is left alone.
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && storage != null)
            if (storage.isPending() || storage.isRunning())
                storage.state = TaskState.CANCELLED;

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, so each request runs to its end
     * before the next one starts; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {

            if (intent != null)
        {
            final String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66822.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day; zero or a negative value turns off the age
                // check in loadPlaylist.
                final long maxAge = intent.getLongExtra("torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                    if (fileName == null || "".equals(fileName))
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A cancel flag or a cancelled storage task is reported as CANCELLED_LOADING and
                    // takes priority over the result below.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("torvevio.qadima.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers can read
                        // it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                        return;
                    }
                    else
                    {
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the cache reported failure.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("torvevio.qadima.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                        return;
                    }

            }
            else if ("torvevio.qadima.zaman.Audio66822.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // Taken before expansion so that cancel and error broadcasts name the playlist
                    // that was current when the request began.
                    String oldPlaylistId = playlist.getId();

                // Each id names a string-array resource. A missing one is 0, which names none, and
                // the expansion then ends as ERROR_EXPANDING.
                final int filesId = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                // A save runs only if the flag is set and the name is not empty. A null name with
                // the flag set still calls savePlaylist, which reports ERROR_SAVING.
                final boolean saveToFile = ("".equals(fileName) ? false : intent.getBooleanExtra("torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    }
                    else if (playlist == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        Resources resources = getResources();
                            if (resources == null)
                            {
                                playlist = null;
                            }
                            else
                            {
                                // The builder gets the current id and name, then the existing
                                // tracks, settings, order and flags, and after them the tracks
                                // from the four arrays.
                                expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                                    if (expander != null)
                                    {
                                        try
                                        {
                                            // All four arrays are read before the build, so one
                                            // missing resource ends the expansion and leaves the
                                            // current playlist unchanged.
                                            String[] files = resources.getStringArray(filesId);
                                            String[] titles = resources.getStringArray(titlesId);
                                            String[] descriptions = resources.getStringArray(descriptionsId);
                                            String[] trackTypes = resources.getStringArray(trackTypesId);

                                            playlist = expander.withTracks(playlist.getTracks())
                                                    .with(playlist.getSettings())
                                                    .with(playlist.getOrder())
                                                    .with(playlist.getFlags())
                                                    .withTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                        }
                                        catch (Resources.NotFoundException e)
                                        {
                                            playlist = null;
                                        }
                                    }
                                    else
                                    {
                                        playlist = null;
                                    }

                            }
                    }

                    // A cancel that arrives during the build takes priority even when build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                // EXPANDED is stored before the broadcast; an optional save then moves the status
                // on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("torvevio.qadima.zaman.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                        sendBroadcast(broadcastIntent);
                    }

                if (saveToFile)
                    savePlaylist(playlist, fileName);

            }
            else if ("torvevio.qadima.zaman.Audio66822.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            }
            else if ("torvevio.qadima.zaman.Audio66822.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }

    }

    ///
    /// A CANCEL request marks the running work as cancelled and stops the service.
    ///

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
            // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL
            // takes effect while the worker is still busy.
            if (intent != null)
        {
            final String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66822.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (storage != null)
                    storage.state = TaskState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                    stopSelf();

            }
        }

        // The CANCEL intent is still queued by IntentService and later reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
