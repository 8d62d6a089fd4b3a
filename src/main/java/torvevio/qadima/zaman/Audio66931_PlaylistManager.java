/*
 * Handles playlist load, expand and save requests in sequence on an IntentService worker thread,
 * dispatching on the intent action and announcing each result by broadcast. Every stage writes its
 * PlaylistStatus to the status field and to its own private preferences file, which readStatus and
 * the is… helpers read back for polling components. LOAD takes the static playlist from a
 * PlaylistCache file when it is recent enough, EXPAND rebuilds that playlist with tracks from four
 * string-array resources and can save it, and SAVE persists it. CANCEL is acted on in
 * onStartCommand on the main thread, and the worker checks for it after each stage.
 */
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

public class Audio66931_PlaylistManager
        extends IntentService
{
    /**
     * Volatile since the worker assigns it and the main thread reads it in onStartCommand and
     * onDestroy; it refers to the PlaylistCache of the latest load or save.
     */
    private volatile PlaylistCache cache;
    /**
     * Made anew by each EXPAND and left in place, so a later LOAD in this instance also tests it
     * for cancellation.
     */
    private volatile PlaylistExpander expander;

    /**
     * Holds the last status passed to setStatus; error and NOT_LOADED broadcasts copy it, which is
     * why status is always set before sending them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL in onStartCommand sets it, and nothing clears it, so afterwards each LOAD, and
     * each EXPAND that finds a playlist, in this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static and shared by all instances: successful LOAD and EXPAND overwrite it, setPlaylist
     * assigns it directly, and EXPAND and SAVE read it.
     */
    private static Playlist playlist;

    public Audio66931_PlaylistManager() {
        super("Audio66931_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Yields the cached playlist only if the load succeeded and its age is within maxAgeMillisecs,
     * else null with the reason in status. For a one-day limit of 86,400,000 ms, a timestamp
     * 90,000,000 ms before loadStart gives STALE; one ten minutes before gives FRESH. A cancelled
     * or failed load leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
        Playlist p = null;

        cache = new PlaylistCache();
        if (cache != null) {
            try {
                // Recorded before loading so the time spent reading the file does not add to the
                // measured age.
                long loadStart = System.currentTimeMillis();

                cache.load(this, filename);

                if (cache.isCancelled() ||
                        cache.isFailed()) {
                    ; // nothing usable was loaded
                }
                else {
                    long cacheAge =
                            loadStart - cache.timestamp;

                    // Zero or a negative limit disables expiry; a negative age, where the stored
                    // timestamp is later than loadStart, is also treated as expired.
                    if ((maxAgeMillisecs > 0) &&
                            ((cacheAge < 0) ||
                              (cacheAge > maxAgeMillisecs)))
                    {
                        // Cache has expired
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = cache.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException one because FileNotFoundException
                // extends it; an absent file becomes NOT_FOUND, not a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Gives the status most recently committed by setStatus, or UNKNOWN when the key is absent;
     * valueOf throws IllegalArgumentException for text matching no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                ctx.getSharedPreferences("torvevio.qadima.zaman.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS")) {

                String s =
                        sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    /**
     * Allows callers outside the service to provide the playlist that a subsequent EXPAND or SAVE
     * will use.
     */
    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * Saves p through a fresh PlaylistCache and announces PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException instead leads to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist p,
                              String filename)
    {
        if ((p != null) &&
                (filename != null) &&
                 !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            cache = new PlaylistCache(p);

            if (cache != null) {
                try {
                    cache.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent intent =
                            new Intent();

                    intent.setAction("torvevio.qadima.zaman.Audio66931.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                    // Leaves before the shared error handling below, which would otherwise
                    // overwrite SAVED.
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks until written, so once this returns, readStatus in any component returns the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp =
                getSharedPreferences("torvevio.qadima.zaman.Audio66931.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor =
                    sp.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status field is always included; filename and playlist id are added only when
     * non-null, so receivers must not rely on them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("torvevio.qadima.zaman.Audio66931.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Works from the persisted value, letting any component check progress without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status =
                readStatus(ctx);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status =
                readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running cache task is cancelled unless status is SAVING, so a save is allowed
     * to finish; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (cache != null) &&
                 (cache.isPending() ||
                  cache.isRunning()))
        {
            cache.state = TaskState.CANCELLED;
        }

        if ((expander != null) &&
                 (expander.isPending() ||
                  expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("torvevio.qadima.zaman.Audio66931.PlaylistManager.action.LOAD".equals(action)) {

                // Published first so pollers see the request as in progress while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                // Missing extra means one day; zero or less removes the age limit.
                long maxAgeMillisecs =
                        intent.getLongExtra("torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename == null) ||
                        "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);

                    // Evaluated after loading, so a CANCEL arriving mid-load wins over the status
                    // loadPlaylist chose, even when a playlist was read. The expander test catches
                    // a cancelled EXPAND from earlier in this instance.
                    if (cancelled ||
                            ((cache != null) &&
                              cache.isCancelled()) ||
                            ((expander != null) &&
                              expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            Intent _intent = new Intent();
                            _intent.setAction("torvevio.qadima.zaman.Audio66931.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The broadcast holds only the filename, so receivers obtain the
                            // playlist itself through getPlaylist.
                            playlist = p;
                            _intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(_intent);
                        }
                    }
                    else {
                        // No usable cached playlist
                        Intent _intent = new Intent();
                        _intent.setAction("torvevio.qadima.zaman.Audio66931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        _intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left, for example STALE or NOT_FOUND, or
                        // LOADING when the cache reported failure without an exception.
                        _intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
                        _intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(_intent);
                    }
                }
            }
            else if ("torvevio.qadima.zaman.Audio66931.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND operates on the static playlist, which must already exist from a LOAD or
                // setPlaylist; if not, it ends at ERROR_EXPANDING with no ids broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = Audio66931_PlaylistManager.playlist;

                if (p != null) {
                    // Saved before p is replaced or nulled so the failure broadcasts can still
                    // identify the playlist.
                    String playlistId = p.getId();

                    // All four ids must be supplied. A missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for id 0, which ends as
                    // ERROR_EXPANDING.
                    int filesResId =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId =
                            intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =
                            intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                    // If no filename extra was sent, the boolean extra alone decides, and the null
                    // name then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra("torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Catches a CANCEL that came in before expansion and returns with the static
                    // playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, p.getId());

                        p = null;

                        return;
                    }
                    else if (p != null) {
                        Resources r = getResources();

                        if (r != null) {
                            expander =
                                    new PlaylistExpander(p.getId(), p.getName());

                            if (expander != null) {
                                try {
                                    String[] files =
                                            r.getStringArray(filesResId),
                                            titles =
                                                    r.getStringArray(titlesResId),
                                            descriptions =
                                                    r.getStringArray(descriptionsResId),
                                            types =
                                                    r.getStringArray(typesResId);

                                    // The builder starts from the existing tracks, settings,
                                    // metadata and details, takes the four resource arrays through
                                    // withTracks, and builds a new Playlist; the arrays are all
                                    // read beforehand, so any missing one stops the expansion.
                                    p = expander.withTracks(p.getTracks()).with(p.getSettings()).with(p.getMetadata()).with(p.getDetails()).withTracks(files, titles, descriptions, types).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    // A missing resource yields p == null, which becomes
                                    // ERROR_EXPANDING below.
                                    p = null;
                                }
                            }
                            else
                                p = null;
                        }
                        else
                            p = null;
                    }
                    else
                        p = null;

                    // Tested before the result is used, so an expander cancelled during build
                    // discards p and leaves the static playlist as it was.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (p != null) {
                            Intent _intent = new Intent();
                            _intent.setAction("torvevio.qadima.zaman.Audio66931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = p;
                            _intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", p.getId());

                            sendBroadcast(_intent);
                        }

                        // Called after PLAYLIST_EXPANDED has gone out, so status runs EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("torvevio.qadima.zaman.Audio66931.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Writes whatever the static playlist currently is; if it is null, savePlaylist
                // ends in ERROR_SAVING.
                Playlist p = Audio66931_PlaylistManager.playlist;
                String filename = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");

                savePlaylist(p, filename);
            }
            else if ("torvevio.qadima.zaman.Audio66931.PlaylistManager.action.CANCEL".equals(action)) {
                ; // handled in onStartCommand
            }
        }
    }

    /**
     * Executes on the main thread ahead of the worker queue, so a CANCEL acts immediately rather
     * than waiting behind the job it targets. It sets the flag, cancels the current cache and
     * expander, stops the service, and still passes the intent on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                "torvevio.qadima.zaman.Audio66931.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (cache != null) {
                cache.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
