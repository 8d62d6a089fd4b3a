/*
 * Handles playlist load, expand and save requests one by one on an IntentService worker thread,
 * and announces each result with a broadcast whose action strings use this class's prefix. A LOAD
 * accepts a cached file only if it is fresh enough. An EXPAND builds a fuller playlist from four
 * string-array resources and may then save it. A SAVE writes the current playlist. Results pass
 * between requests through the static currentPlaylist. Each status is also committed to
 * SharedPreferences for the static is… queries. A CANCEL is handled in onStartCommand on the main
 * thread, concurrently with the worker.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio66846_PlaylistManager extends IntentService {

    /**
     * Holds only the last status for setStatus and readStatus; its class-specific name keeps it
     * separate from the sibling manager's preferences.
     */
    private static final String SHARED_PREFS_NAME = "torvevio.qadima.zaman.Audio66846.PlaylistManager";

    /**
     * Extra keys have no class prefix and are shared with the other manager, so receivers read
     * both managers' broadcasts with the same keys.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME = "torvevio.qadima.zaman.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS = "torvevio.qadima.zaman.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID = "torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Action strings include the class prefix, so each manager handles only its own intents.
     */
    private static final String ACTION_CANCEL = "torvevio.qadima.zaman.Audio66846.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "torvevio.qadima.zaman.Audio66846.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD = "torvevio.qadima.zaman.Audio66846.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "torvevio.qadima.zaman.Audio66846.PlaylistManager.action.SAVE";

    /**
     * Long extra; LOAD falls back to one day (86,400,000 ms) when it is missing.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = "torvevio.qadima.zaman.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The key under which the enum constant's name() is stored.
     */
    private static final String STATUS_SHARED_PREF_STRING_KEY = "STATUS";

    /**
     * Static and shared by all instances. LOAD and EXPAND set it; EXPAND and SAVE read it. It
     * stays null until a successful load or a setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both access them.
     */
    private volatile PlaylistCache cache = null;
    private volatile PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only CANCEL sets this, and nothing clears it, so later LOAD or EXPAND requests on this
     * instance all report cancellation.
     */
    private volatile boolean cancelled = false;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Yields the cached playlist only if the load was not cancelled or failed and its age is
     * within the limit; otherwise it yields null with the reason in status. A cancelled or failed
     * load leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.cache = new PlaylistCache();
        if (cache != null) {
            // First, load the time stamp and check if this cache is too old
            // (defined by maxAgeMillis param).
            try {
                // The time is taken before loading, so the load's own duration does not make the
                // file older.
                long now = System.currentTimeMillis();
                cache.load(Audio66846_PlaylistManager.this, filename);
                if (!cache.isCancelled() && !cache.isFailed()) {
                    // Example: now = 50,000 and timestamp = 20,000 give an age of 30,000. A limit
                    // of 25,000 makes the file STALE; a limit of 30,000 makes it FRESH.
                    long millisSinceTimeStampSaved = now - cache.timestamp;
                    // A limit of zero or less accepts a file of any age. A negative age, meaning a
                    // timestamp in the future, is treated as STALE.
                    if (maxAgeMillis <= 0
                            || (millisSinceTimeStampSaved >= 0 && millisSinceTimeStampSaved <= maxAgeMillis)) {
                        loadedPlaylist = cache.getPlaylist(Audio66846_PlaylistManager.this);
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
        return loadedPlaylist;
    }

    /**
     * Lets any context read progress; it returns UNKNOWN if no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_SHARED_PREF_STRING_KEY)) {
            // valueOf needs an exact constant name; the only writer stores status.name(), so every
            // stored value parses.
            status = PlaylistStatus.valueOf(pref.getString(
                    STATUS_SHARED_PREF_STRING_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio66846_PlaylistManager() {
        super("Audio66846_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks pending or running tasks as cancelled. While status is SAVING the cache is not
     * touched, so an in-progress save keeps its state.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && cache != null) {
            if (cache.isRunning() || cache.isPending()) {
                cache.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Worker-thread handler. Each branch sets its in-progress status first and ends with one
     * success or error broadcast; an EXPAND that is followed by a save also adds the save's
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist cachedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // An expander left over from an earlier EXPAND on this instance also counts
                    // toward the cancel check.
                    boolean cancelledLoading = this.cancelled
                            || (cache != null && cache.isCancelled())
                            || (expander != null && expander.isCancelled());
                    if (cancelledLoading) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (cachedPlaylist != null) {
                        if (cachedPlaylist != null) {
                            // Broadcast that the cached playlist is now available.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    "torvevio.qadima.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is assigned before sending, so receivers can fetch it
                            // at once.
                            currentPlaylist = cachedPlaylist;
                            playlistLoadedIntent.putExtra(
                                    PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Broadcast that the playlist could not be loaded.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                "torvevio.qadima.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING if the cache
                        // load failed or was cancelled.
                        playlistNotLoadedIntent.putExtra(
                                PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS, status.name());
                        // This key has the same value as the broadcast filename key.
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist held in currentPlaylist, so one must be loaded or set
                // first; otherwise the request ends as ERROR_EXPANDING without an id.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.getId();
                    // All four resource ids must be supplied; a missing one defaults to 0, which
                    // is never a valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it, which ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String originalFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so the save is still tried, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(originalFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that is already set skips the build and the broadcasts that follow
                    // it.
                    final boolean cancelledBeforeExpandingPlaylist = this.cancelled;
                    if (cancelledBeforeExpandingPlaylist) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlistToExpand.getId(),
                                    playlistToExpand.getName());
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res
                                            .getStringArray(titlesResId);
                                    String[] descriptions = res
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = res
                                            .getStringArray(trackTypesResId);

                                    playlist = expander
                                            .withDescription(playlistToExpand.getDescription())
                                            .with(playlistToExpand.getCategory())
                                            .with(playlistToExpand.getLanguage())
                                            .with(playlistToExpand.getImage())
                                            .withTracks(files, titles, descriptions,
                                                    trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    // A cancel during the build wins over a successfully built playlist.
                    boolean cancelledExpandingAfterStarting = expander != null
                            && expander.isCancelled();
                    if (cancelledExpandingAfterStarting) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast that playlist is now available.
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "torvevio.qadima.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the one it came from before the
                            // broadcast goes out.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(
                                    PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID,
                                    playlist.getId());
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // This runs after the EXPANDED broadcast; the status then moves to SAVING
                        // and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, originalFilename);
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
                // savePlaylist then sets SAVING again or ERROR_SAVING, depending on its inputs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING; otherwise the playlist is
     * written through a new PlaylistCache and success or failure is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load cache, so a CANCEL or onDestroy now targets the save.
            cache = new PlaylistCache(playlist);
            if (cache == null) {
                return;
            }
            try {
                cache.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(
                        "torvevio.qadima.zaman.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                        PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME, filename);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field the broadcasts report and persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(STATUS_SHARED_PREF_STRING_KEY, status.name());
                // commit is synchronous, so the stored status is current before the next
                // broadcast.
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must run first with the failure status.
     * Filename and id are included only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that the requested task failed.
        Intent errorIntent = new Intent();
        errorIntent.setAction("torvevio.qadima.zaman.Audio66846.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_STATUS,
                status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_MANAGER_BROADCAST_EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These helpers use the persisted status, so callers need only a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * is seen while earlier work is still in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onHandleIntent reads this flag to choose CANCELLED_LOADING or
                // CANCELLED_EXPANDING.
                this.cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping does not interrupt the worker; the running task sees the cancel only
                // through these flags.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
