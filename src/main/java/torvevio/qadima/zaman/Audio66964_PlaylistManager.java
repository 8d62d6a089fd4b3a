/*
 * Runs playlist work on an IntentService worker thread and reports every outcome as a broadcast.
 * LOAD reads a saved playlist through PlaylistCache and keeps it only if it is fresh enough.
 * EXPAND builds a fuller playlist from the current one plus four string-array resources through
 * PlaylistExpander, and can save the result. SAVE writes the current playlist. Each status change
 * goes through setStatus, which also commits it to private SharedPreferences so the static
 * is...Expanding helpers work without a service instance. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the worker through volatile fields that
 * onHandleIntent checks after loading and around expansion.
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

/**
 * Background service that loads, expands and saves playlists and reports the results through broadcasts.
 * @see Playlist
 * @see PlaylistExpander
 */

public class Audio66964_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of this class and replaced only by a successful load or expansion
     * or by setCurrentPlaylist. EXPAND and SAVE take it as their input, so with none set they end
     * in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the last value passed to setStatus. broadcastError and PLAYLIST_NOT_LOADED copy its
     * name into their intents, and onDestroy reads it. It is volatile because the main thread
     * reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class. For the rest of this instance's
     * life, a LOAD with a filename reports CANCELLED_LOADING and an EXPAND with a current playlist
     * reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Keeps the latest cache so the main-thread cancel paths can reach a read running on the
     * worker. Each load or save replaces it.
     */
    private volatile PlaylistCache playlistStorage = null;
    /**
     * Keeps the expander of the latest EXPAND so onStartCommand and onDestroy can cancel it while
     * the worker is building.
     */
    private volatile PlaylistExpander expander = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A cache still reading or writing is marked CANCELLED unless the status is SAVING, so a
        // save under way is not marked.
        if((status != PlaylistStatus.SAVING) && (playlistStorage != null) &&
                (playlistStorage.isReading() || playlistStorage.isWriting()))
            { playlistStorage.state = TaskState.CANCELLED; }
        // Only an expander that is running or pending is cancelled. A finished one is left as it
        // is.
        if((expander != null) && (expander.isRunning() || expander.isPending()))
            { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches work
        // already running in onHandleIntent instead of waiting behind it.
        if(intent != null) {
            String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66964.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = TaskState.CANCELLED;
                if(expander != null)
                    { expander.cancel(); }
                // Stopping the service leads to onDestroy, whose checks apply the same
                // cancellation again.
                stopSelf();
            }
        }
        // The CANCEL intent is passed on like any other, so it is also queued for the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio66964_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio66964_PlaylistManager");
    }

    /**
     * Handle action "Load" in the service worker thread.
     * @param filename name of the saved playlist file
     * @param maxAgeMillisecs positive number specifies how many milliseconds since the
     *                        saved playlist's timestamp to consider a playlist to be
     *                        usable (or "fresh") and thus ready to be read. A
     *                        zero or negative value is not used in the comparison and
     *                        effectively allows any saved playlist to be used
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when it was read and judged fresh. A null result leaves the
        // status at STALE, NOT_FOUND or ERROR_LOADING. If the cache still reports reading or
        // writing after load, the status stays at the caller's LOADING.
        Playlist playlist = null;
        playlistStorage = new PlaylistCache();
        if(playlistStorage != null) {
            try {
                // The clock is read before load, so the time spent reading does not add to the
                // age.
                long currentTimestamp = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isReading() && !playlistStorage.isWriting()) {
                    // This is the age of the saved data. For example, data saved
                    // 25 hours ago gives 90000000 ms, which is more than the 24 hour default of
                    // 86400000, so the result is STALE. A negative age means the saved time is in
                    // the future, and that also counts as STALE when a limit is set.
                    long ageMillisecs = currentTimestamp - playlistStorage.timestamp;
                    // Check to see if it is still usable (or "fresh")
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // With maxAgeMillisecs of 0 or less the first test fails at once, so any
                        // saved playlist, even one stamped in the future, is read and marked
                        // FRESH.
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException fe) {
                // FileNotFoundException is an IOException, so this catch must stay above the next
                // one to keep NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Without them, or if save throws
     * IOException, it sets ERROR_SAVING and broadcasts an error that carries the filename when
     * that is not null. On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new PlaylistCache(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("torvevio.qadima.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the status name under STATUS in this class's private
     * preferences. commit writes synchronously, so readStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("torvevio.qadima.zaman.Audio66964.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the committed status rather than the instance field, so callers need only
     * a ContextWrapper, not the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("torvevio.qadima.zaman.Audio66964.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null &&
                prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the status field, so every caller sets the failing status first. filename and
     * playlistId are added only when not null. EXPAND errors pass a null filename and the source
     * playlist's id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("torvevio.qadima.zaman.Audio66964.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
        // overlap within one instance. An unknown action changes nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66964.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day, 86400000 ms. A value of 0 or less turns
                // the age check off.
                long maxAgeMillisecs = intent.getLongExtra("torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // Load the playlist
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Report a cancellation instead of a result if the work was cancelled
                    if(cancelled || (playlistStorage != null && playlistStorage.isReading()) ||
                            (expander != null && expander.isCancelled())) {
                        // The check runs after the load returns, so a CANCEL that arrived
                        // meanwhile turns even a fresh playlist into CANCELLED_LOADING. That
                        // playlist is dropped and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("torvevio.qadima.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the newly loaded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else { // (playlist == null)
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "torvevio.qadima.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING when the cache was still busy.
                            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else { // (filename == null or empty)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("torvevio.qadima.zaman.Audio66964.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from whatever playlist is current, loaded or already
                // expanded, never from an intent extra.
                Playlist playlistSrc = currentPlaylist;
                Playlist playlistDest = null;
                // Missing resource extras stay 0, and getStringArray(0) throws
                // Resources.NotFoundException, which ends as ERROR_EXPANDING.
                int files_res_id = 0;
                int titles_res_id = 0;
                int descriptions_res_id = 0;
                int trackTypes_res_id = 0;
                String playlist_filename = null;
                String playlist_id = null;
                if(playlistSrc != null) {
                    playlist_id = playlistSrc.getId();
                    files_res_id = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID", 0);
                    titles_res_id = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptions_res_id = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypes_res_id = intent.getIntExtra("torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlist_filename = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME is null, not "", so it still counts as a save request,
                    // and savePlaylist then rejects it. For example, SAVE_AFTER_EXPANDING true
                    // with no filename goes EXPANDED, SAVING, ERROR_SAVING.
                    boolean fileSavingRequired = (!("".equals(playlist_filename)) &&
                            intent.getBooleanExtra("torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    // Expand the playlist
                    if(cancelled) {
                        // A CANCEL that arrived before expansion starts ends the intent here,
                        // before any expander is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSrc.getId());
                        return;
                    } else if(playlistSrc != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // A new expander is made for each EXPAND and stored in the field, so a
                            // CANCEL during the build reaches this one.
                            expander = new PlaylistExpander(playlistSrc.getId(), playlistSrc.getName());
                            if (expander != null) {
                                try {
                                    // All four arrays are looked up before building, so one bad
                                    // resource id throws before withTracks and leaves playlistDest
                                    // null.
                                    String[] filenames = res.getStringArray(files_res_id);
                                    String[] titles = res.getStringArray(titles_res_id);
                                    String[] descriptions = res.getStringArray(descriptions_res_id);
                                    String[] trackTypes = res.getStringArray(trackTypes_res_id);
                                    playlistDest = expander
                                            .withDescription(playlistSrc.getDescription())
                                            .with(playlistSrc.getArtist())
                                            .with(playlistSrc.getYear())
                                            .with(playlistSrc.getArtwork())
                                            .withTracks(filenames, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    playlistDest = null;
                                }
                            }
                        }
                    }
                    // Report a cancellation instead of a result if the expansion was cancelled
                    if((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        if(playlistDest != null) {
                            // EXPANDED is set and broadcast before any save, so receivers hear of
                            // the expansion before the SAVING and SAVED or ERROR_SAVING that may
                            // follow.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlistDest != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    "torvevio.qadima.zaman.Audio66964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast, so
                                // receivers and later SAVE intents see it.
                                currentPlaylist = playlistDest;
                                broadcastIntent.putExtra(
                                    "torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistDest.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            // Save the expanded playlist if requested
                            if (fileSavingRequired) {
                                savePlaylist(playlistDest, playlist_filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                } else {
                    // With no current playlist, playlist_id is still null, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if ("torvevio.qadima.zaman.Audio66964.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared currentPlaylist. With none set, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME"));
            } else if ("torvevio.qadima.zaman.Audio66964.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
