/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * cached playlist from a named file and rejects it when it is older than a maximum age. EXPAND
 * rebuilds the current playlist with tracks from four string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is stored in the status field, mirrored into
 * SharedPreferences for the static queries, and announced by a broadcast. The static
 * currentPlaylist carries a loaded playlist into later EXPAND and SAVE requests, while CANCEL
 * takes effect in onStartCommand on the main thread.
 */
package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66850_PlaylistManager extends IntentService {

    /**
     * Last outcome written by setStatus. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread; a value of SAVING there keeps the store from being
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save so that onStartCommand and onDestroy can cancel the running
     * task. It remains set afterwards and is checked again by the next LOAD.
     */
    private volatile PlaylistCache store;
    /**
     * Set by EXPAND and kept afterwards, so an expander cancelled earlier also makes a later LOAD
     * in this instance report CANCELLED_LOADING.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL in onStartCommand sets it, and nothing here clears it, so every later LOAD or
     * EXPAND in this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance. LOAD and EXPAND write it before broadcasting so
     * receivers can fetch it through getCurrentPlaylist, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    // Keys
    private static final String ACTION_LOAD
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT. ERROR always carries the status name, plus
     * the filename or playlist id when one is known.
     */
    private static final String BROADCAST_ERROR
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "torvevio.qadima.zaman"
            + ".Audio66850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String SHARED_PREFERENCES
            = "torvevio.qadima.zaman.Audio66850.PlaylistManager";

    /**
     * Unlike the action and broadcast names, the extra keys have no class-specific segment.
     */
    private static final String EXTRA_FILENAME
            = "torvevio.qadima.zaman.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS
            = "torvevio.qadima.zaman.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = "torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before it is widened to
     * long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    public Audio66850_PlaylistManager() {
        super("Audio66850_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and ends as ERROR_LOADING. When the
                // filename was null, the error broadcast carries no filename extra.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    boolean loaded = (null != playlist);
                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist read before the cancel is discarded, not published.
                    if (cancelled || (null != store && store.isCancelled()) || (null != expander
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded) {
                        if (null != playlist) {
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_LOADED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sendBroadcast so a receiver calling getCurrentPlaylist
                            // sees the new playlist. The status remains FRESH, as loadPlaylist set
                            // it.
                            currentPlaylist = playlist;

                            message.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(message);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING. When the cache reports
                        // failure without an exception, the status is still LOADING. The status
                        // name in the extra lets receivers tell these cases apart.
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra(EXTRA_STATUS, status.name());
                        message.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(message);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other queries report it
                // during the build.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that the whole expansion uses one playlist, even if
                // setCurrentPlaylist replaces the static meanwhile.
                Playlist currentplaylist = currentPlaylist;

                // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
                // Without one it ends as ERROR_EXPANDING with neither a filename nor an id.
                if (null != currentplaylist) {
                    String playlistId = currentplaylist.getId();
                    // All four array ids must be supplied; 0 names no resource, and getStringArray
                    // then throws Resources.NotFoundException, which ends as ERROR_EXPANDING.
                    int fileIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag needs a non-empty filename. A null filename passes this test,
                    // and savePlaylist then turns it into ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived earlier stops the job here, before any resource is
                    // read, and returns without reaching the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentplaylist.getId());
                        return;
                    } else if (null != currentplaylist) {
                        Resources r = getResources();
                        if (null != r) {
                            // Stored in the field before building so a CANCEL in onStartCommand,
                            // or onDestroy, can reach it while it builds.
                            expander = new PlaylistExpander(currentplaylist.getId(),
                                    currentplaylist.getName());
                            if (null != expander) {
                                try {
                                    String[] files = r.getStringArray(fileIds);
                                    String[] titles = r.getStringArray(titleIds);
                                    String[] descriptions = r.getStringArray(descriptionIds);
                                    String[] types = r.getStringArray(trackTypeIds);
                                    // Expanding also copies over the other attributes
                                    // from the original playlist.
                                    expandedPlaylist = expander.withDescription(currentplaylist.getDescription())
                                            .with(currentplaylist.getArtwork())
                                            .with(currentplaylist.getType())
                                            .with(currentplaylist.getVersion())
                                            .withTracks(files, titles, descriptions, types)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // Only a missing resource is caught; the null result is
                                    // reported below as ERROR_EXPANDING.
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }

                    // A cancel during the build outranks a built playlist, so the result is
                    // dropped and currentPlaylist keeps its old value.
                    if ((null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before the broadcast, as LOAD does, so
                            // receivers read the expanded version.
                            currentPlaylist = expandedPlaylist;
                            message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(message);
                        }
                        // Saving runs after the EXPANDED broadcast. The persisted status then
                        // moves on to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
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
                // Set even when savePlaylist then rejects a null playlist or an empty filename and
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() should have set this already
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != store) {
                    // Marking the cache task cancelled makes loadPlaylist skip its result and the
                    // LOAD branch report CANCELLED_LOADING.
                    store.state = TaskState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }

                // This should kill the job
                IntentService s = this;
                // stopSelf does not interrupt the worker thread; the running job ends through the
                // flags set above.
                s.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so a write in progress is not cut off. Any other
        // pending or running cache task is marked cancelled.
        if (status != PlaylistStatus.SAVING && null != store && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Lets other components read or seed the playlist that EXPAND and SAVE work on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context whether or not the
     * service is running. It returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each query reads preferences afresh, so it reflects the last setStatus from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * Updates the volatile field and the preference together. commit writes synchronously on the
     * calling thread, so a readStatus made after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString(SHARED_PREF_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status name is always included and is how receivers tell a cancellation from a failure.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(message);
    }

    /**
     * Returns the cached playlist only when the load succeeded and is fresh. Otherwise it returns
     * null with status NOT_FOUND, ERROR_LOADING or STALE. A cancelled or failed load leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        store = new PlaylistCache();
        if (null != store) {
            try {
                // The clock is read before loading, so the time spent reading does not count
                // toward the playlist's age.
                long loadStart = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    // Check if the data is too old
                    long age = loadStart - store.timestamp;
                    // With the default maxAge of 86,400,000: a timestamp 3,600,000 ms before
                    // loadStart gives age 3,600,000 and FRESH. One 90,000,000 ms before gives
                    // STALE. A timestamp after loadStart gives a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException has to be caught ahead of its superclass IOException; it
                // marks the file as missing rather than unreadable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Shared by SAVE and save-after-expand. A null playlist, a null or empty filename, or an
     * IOException ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            // SAVING is set before the store is replaced, so onDestroy, which skips cancelling
            // while the status is SAVING, leaves this write alone.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistCache(playlist);
            if (null == store) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent message = new Intent();
                message.setAction(BROADCAST_PLAYLIST_SAVED);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(message);
                // Returning here skips the error reporting at the end of the method.
                return;
            } catch (IOException e) {
                // fall-through to the error case
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
