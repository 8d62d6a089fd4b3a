/*
 * Loads, expands and saves playlists as queued jobs on an IntentService worker thread. A LOAD
 * accepts a cached playlist file only within an age limit. An EXPAND rebuilds the last playlist
 * with tracks read from four string-array resources, and a SAVE writes the last playlist out.
 * Results pass between jobs through the static lastPlaylist. Every status change goes through
 * setStatus, which mirrors it into this class's shared preferences so the static getStatus helpers
 * can read it. Results and failures leave as broadcasts, and a CANCEL intent is acted on in
 * onStartCommand before it reaches the queue.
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

public class Audio66956_PlaylistManager extends IntentService {
    /**
     * One value for all instances of this class in the process, kept only in memory. A successful
     * LOAD or EXPAND and setPlaylist write it; EXPAND and SAVE take it as input.
     */
    private static Playlist lastPlaylist = null;

    /**
     * The cache task behind the current load or save, replaced by each. It is volatile since the
     * main thread marks it cancelled in onStartCommand and onDestroy while the worker thread uses
     * it.
     */
    private volatile PlaylistCache playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets it, and nothing in this class resets it, so later LOAD and EXPAND
     * jobs on this instance finish as cancelled once past their input checks.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio66956_PlaylistManager() {
        super("Audio66956_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns the cached playlist only if it is no older than maxCacheTime. Otherwise it returns
     * null with the status left at STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the load
     * ended cancelled or failed.
     */
    private Playlist loadPlaylist(String playlistFilename,
                                 long maxCacheTime) {
        Playlist playlistObject = null;

        playlistFile = new PlaylistCache();
        if (playlistFile != null) {
            try {
                // get current time
                long time = System.currentTimeMillis();
                // check file's last modified time
                playlistFile.load(this, playlistFilename);
                // The time was read before loading, so age is measured from the start of the load.
                // When the cache reports cancelled or failed, no age test runs and the status is
                // left as the caller set it.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // if it's too old, return null
                    long fileAge = (time - playlistFile.timestamp);
                    // A positive limit rejects files older than it, and files whose stamp lies
                    // after the start time (negative age); zero or less disables the test.
                    // Example: limit 86,400,000 ms (one day), file stamped 90,000,000 ms before
                    // the start, so the age passes the limit: STALE, and null is returned.
                    if ((maxCacheTime > 0) &&
                            ((fileAge < 0) ||
                                    (fileAge > maxCacheTime))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // load the file
                        playlistObject = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // As a subclass of IOException, FileNotFoundException must be caught before it; a
                // missing file is reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistObject;
    }

    /**
     * Uses the stored copy, not an instance field, so any component with a context can ask even
     * when no service instance is alive. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal;
        // if the service has died, grab the status flag from shared preferences
        retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref
                = context.getSharedPreferences(
                        "torvevio.qadima.zaman.Audio66956.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                String statusStr
                        = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                retVal = PlaylistStatus.valueOf(statusStr);
            }
        }
        return retVal;
    }

    static void setPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Writes through a new PlaylistCache, then broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException during the write lead to ERROR_SAVING
     * and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        boolean saved = false;

        if ((playlist != null) &&
                (outputFilename != null) &&
                (!"".equals(outputFilename))) {
            setStatus(PlaylistStatus.SAVING);
            // Write the playlist to the file.
            playlistFile = new PlaylistCache(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // do the actual writing to file
                playlistFile.save(this, outputFilename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                Intent out = new Intent();
                out.setAction("torvevio.qadima.zaman.Audio66956.PlaylistManager.broadcast.PLAYLIST_SAVED");
                out.addCategory(Intent.CATEGORY_DEFAULT);
                out.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", outputFilename);
                sendBroadcast(out);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * Updates the field and the stored copy together. Because the stored copy keeps the last value
     * written, a process killed mid-job leaves LOADING, EXPANDING or SAVING for getStatus to read.
     */
    private void setStatus(PlaylistStatus status) {
    // service internal status
        this.status = status;
        // store the status in case the service is killed
        SharedPreferences sharedPref = getSharedPreferences(
                "torvevio.qadima.zaman.Audio66956.PlaylistManager", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null){
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name sent is whatever is current, so callers store the failure status before
     * calling. The filename and playlist id extras are skipped when null.
     */
    private void broadcastError(String filename, String refID) {
        Intent out = new Intent();
        out.setAction("torvevio.qadima.zaman.Audio66956.PlaylistManager.broadcast.ERROR");
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            out.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
        }
        if (refID != null) {
            out.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", refID);
        }
        sendBroadcast(out);
    }


    // convenience
    static boolean isExpanding(ContextWrapper context) {
        // These read the stored status, so they report the last state written rather than whether
        // a service instance is running.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Called on the main thread while the worker thread may still be busy. An active load is
        // marked cancelled unless the status is SAVING, which spares a write in progress. A
        // running or pending expansion is cancelled.
        if ((status != PlaylistStatus.SAVING)  &&
                (playlistFile != null) &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = TaskState.CANCELLED; // don't cancel writing
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles each queued intent in turn on the worker thread, choosing the job by action
        // string. A null intent or an unknown action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66956.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename
                        = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                // Defaults to one day if the extra is missing. A value of zero or less disables
                // the age test in loadPlaylist.
                final long maxCacheTime
                        = intent.getLongExtra("torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                if ((playlistFilename == null) ||
                        ("".equals(playlistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    playlist = loadPlaylist(playlistFilename, maxCacheTime);
                    // Checked once the load returns. The service flag, a cancelled cache task, or
                    // an expander still cancelled from an earlier EXPAND of this instance each
                    // turn the result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled ||
                            ((playlistFile != null) && (playlistFile.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent out = new Intent();
                            out.setAction("torvevio.qadima.zaman.Audio66956.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            out
                                    .putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(out);
                        }
                    }
                    else { // playlist not loaded
                        // The status carried here gives the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the cache failed without throwing.
                        Intent out = new Intent();
                        out.setAction("torvevio.qadima.zaman.Audio66956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
                        out
                                .putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(out);
                    }
                }
            }
            else if ("torvevio.qadima.zaman.Audio66956.PlaylistManager.action.EXPAND".equals(action)) {
                // An EXPAND needs lastPlaylist filled by an earlier LOAD, EXPAND or setPlaylist;
                // otherwise it ends as ERROR_EXPANDING with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistSource = lastPlaylist;
                if (playlistSource == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String refID = playlistSource.getId();
                    // All four array resource IDs must be supplied. The default 0 is not a valid
                    // resource ID and makes getStringArray throw, which ends as ERROR_EXPANDING.
                    final int filesRes =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsRes =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesRes =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename
                            = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, and the flag defaults to false. With the
                    // flag set, a null filename still reaches savePlaylist and ends as
                    // ERROR_SAVING.
                    final boolean savePlaylist
                            = (("".equals(filename)) ? (false) :
                            (intent.getBooleanExtra("torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, playlistSource.getId());
                        return;
                    }
                    else if (playlistSource == null) {
                        playlist = null;
                    }
                    else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        }
                        else {
                            // Assigned to the field before the build starts, so a CANCEL in
                            // onStartCommand or onDestroy can reach it mid-build.
                            expander
                                    = new PlaylistExpander(playlistSource.getId(),
                                                           playlistSource.getName());
                            if (expander == null) {
                                playlist = null;
                            }
                            else {
                                try {
                                    String[] filesStrings = res.getStringArray(filesRes);
                                    String[] titlesStrings = res.getStringArray(titlesRes);
                                    String[] descsStrings = res.getStringArray(descsRes);
                                    String[] typesStrings = res.getStringArray(typesRes);
                                    // The result copies the source's id, name, description,
                                    // author, category and image and takes its tracks from the
                                    // four resource arrays. Any missing resource leaves playlist
                                    // null, which becomes ERROR_EXPANDING.
                                    playlist = expander
                                            .withDescription(playlistSource.getDescription())
                                            .with(playlistSource.getAuthor())
                                            .with(playlistSource.getCategory())
                                            .with(playlistSource.getImage())
                                            .withTracks(filesStrings, titlesStrings, descsStrings, typesStrings)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    // Cancellation during the build is tested before the result, so it takes
                    // precedence even when build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) { // expander was cancelled midway
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, refID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent out = new Intent();
                            out.setAction("torvevio.qadima.zaman.Audio66956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            out
                                    .putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(out);
                        }
                        // The save begins only after EXPANDED has been broadcast. It replaces the
                        // stored EXPANDED status, and its result comes as PLAYLIST_SAVED or as an
                        // ERROR with ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else { // playlist not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, refID);
                    }
                }
            }
            else if ("torvevio.qadima.zaman.Audio66956.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME"));
            }
            else if ("torvevio.qadima.zaman.Audio66956.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand so that this.cancelled can be set earlier
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread as each intent arrives, before queuing, so a CANCEL can act
        // while an earlier job is still running in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66956.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true; // force whatever is currently running in onHandleIntent to halt

                // if actively loading:
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // terminate service
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then has nothing to do
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
