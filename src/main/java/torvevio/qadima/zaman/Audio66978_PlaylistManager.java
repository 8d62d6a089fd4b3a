/*
 * Runs load, expand and save requests for playlists on an IntentService worker thread and tells
 * other components the outcome only through broadcasts. A LOAD reads a saved playlist through
 * PlaylistCache and accepts it only within a maximum age. An EXPAND feeds the current playlist and
 * four string-array resources to PlaylistExpander and may save the result. A SAVE writes the
 * current playlist. The loaded or expanded playlist lives in a static field. setStatus mirrors
 * each status into private SharedPreferences for the static query helpers. CANCEL is caught in
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

public class Audio66978_PlaylistManager extends IntentService {
    /**
     * Static, so every instance of this class and callers of setCurrentPlaylist share it. EXPAND
     * and SAVE use it as input and fail with an error status when it is null.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Latest status on this instance. It is read by onDestroy and copied into error and not-loaded
     * broadcasts, and it is volatile because the main and worker threads both touch it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing here resets it. Once set, later LOADs with a
     * filename and EXPANDs with a current playlist all report a cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * The cache of the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread.
     */
    private volatile PlaylistCache playlistStorage = null;
    /**
     * The expander of the current EXPAND, kept so a main-thread CANCEL or onDestroy can call
     * cancel on it.
     */
    private volatile PlaylistExpander expander = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A SAVING status protects the cache from being marked CANCELLED here. Otherwise a cache
        // still reading or writing is marked.
        if((status != PlaylistStatus.SAVING) && (playlistStorage != null) &&
                (playlistStorage.isReading() || playlistStorage.isWriting()))
            { playlistStorage.state = TaskState.CANCELLED; }
        // Cancels only an expander that has not yet finished.
        if((expander != null) && (expander.isRunning() || expander.isPending()))
            { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread as each intent arrives, before queuing, so CANCEL takes effect
        // while onHandleIntent is still busy with earlier work.
        if(intent != null) {
            String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = TaskState.CANCELLED;
                if(expander != null)
                    { expander.cancel(); }
                // Stopping triggers onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // Even CANCEL is passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio66978_PlaylistManager() {
        // IntentService names its worker thread after this string.
        super("Audio66978_PlaylistManager");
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
        // Returns null unless the saved playlist is read and fresh. The status is then STALE,
        // NOT_FOUND, ERROR_LOADING, or still the caller's LOADING when the cache reports it is
        // busy after load.
        Playlist playlist = null;
        playlistStorage = new PlaylistCache();
        if(playlistStorage != null) {
            try {
                // Reading the clock first keeps the read time itself out of the computed age.
                long currentTimestamp = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isReading() && !playlistStorage.isWriting()) {
                    // For example, a playlist saved two hours ago has an age of 7200000 ms, which
                    // is within the default 86400000, so it is read and marked FRESH. A timestamp
                    // in the future gives a negative age.
                    long ageMillisecs = currentTimestamp - playlistStorage.timestamp;
                    // Check to see if it is still usable (or "fresh")
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // When maxAgeMillisecs is 0 or less the limit test is skipped, and any
                        // saved playlist is read here.
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException fe) {
                // This catch must precede the IOException one, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a playlist and a non-empty filename. Failure of either check, or an IOException
     * from save, gives ERROR_SAVING and an error broadcast. Success gives SAVED and a
     * PLAYLIST_SAVED broadcast naming the file.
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
                broadcastIntent.setAction("torvevio.qadima.zaman.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Leaves before the shared error handling below.
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status in the field and in this class's private preferences under STATUS. commit
     * is synchronous, so the static helpers see the change at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("torvevio.qadima.zaman.Audio66978.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status, not the field, so they can be called from any
     * component with a ContextWrapper.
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
     * UNKNOWN when STATUS was never written. valueOf throws IllegalArgumentException for a stored
     * string that is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("torvevio.qadima.zaman.Audio66978.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null &&
                prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Copies the status field into the broadcast, so the error status must be set before calling.
     * Null filename or playlistId are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("torvevio.qadima.zaman.Audio66978.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the playlist that EXPAND and SAVE will use next.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so the branches below never run
        // at once within one instance. Unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("torvevio.qadima.zaman.Audio66978.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
                // The default limit is DateUtils.DAY_IN_MILLIS, 86400000 ms. Zero or a negative
                // extra disables the age check.
                long maxAgeMillisecs = intent.getLongExtra("torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // Load the playlist
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Report a cancellation instead of a result if the work was cancelled
                    if(cancelled || (playlistStorage != null && playlistStorage.isReading()) ||
                            (expander != null && expander.isCancelled())) {
                        // Because the check comes after the load, a result that arrived together
                        // with a CANCEL is discarded and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("torvevio.qadima.zaman.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver reading getCurrentPlaylist
                                // gets this playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else { // (playlist == null)
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "torvevio.qadima.zaman.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra gives the reason nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the cache was busy.
                            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else { // (filename == null or empty)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("torvevio.qadima.zaman.Audio66978.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is always the shared current playlist, which may itself be the result
                // of an earlier expansion.
                Playlist playlistSrc = currentPlaylist;
                Playlist playlistDest = null;
                // Resource ids default to 0 when the extra is missing, and getStringArray(0)
                // throws Resources.NotFoundException, which ends as ERROR_EXPANDING.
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
                    // A null filename passes the "" test, so saving is still requested and
                    // savePlaylist then fails it. For example, no FILENAME with
                    // SAVE_AFTER_EXPANDING true ends in ERROR_SAVING after EXPANDED.
                    boolean fileSavingRequired = (!("".equals(playlist_filename)) &&
                            intent.getBooleanExtra("torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    // Expand the playlist
                    if(cancelled) {
                        // A cancel before expansion returns early without building an expander.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSrc.getId());
                        return;
                    } else if(playlistSrc != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // One expander per EXPAND, stored in the field so a CANCEL during the
                            // build can reach it.
                            expander = new PlaylistExpander(playlistSrc.getId(), playlistSrc.getName());
                            if (expander != null) {
                                try {
                                    // Any missing array throws before withTracks runs, leaving
                                    // playlistDest null and the outcome ERROR_EXPANDING.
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
                            // Status and broadcast for the expansion come before the optional
                            // save, which then moves the status on to SAVING and SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlistDest != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    "torvevio.qadima.zaman.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers and a later SAVE use it.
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
                    // No current playlist, so the error broadcast carries neither an id nor a
                    // filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if ("torvevio.qadima.zaman.Audio66978.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared current playlist. A null one leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME"));
            } else if ("torvevio.qadima.zaman.Audio66978.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
