/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread
 * and announces each result by broadcast. It uses its own action strings and preferences name, and
 * its static currentPlaylist is separate from other classes. onHandleIntent dispatches on the
 * action. LOAD fetches a cached playlist and checks its age, EXPAND rebuilds the current playlist
 * from resource string arrays, and SAVE writes the current playlist. Each status is persisted so
 * readStatus and the is... helpers can poll it, while onStartCommand sets the cancel flags the
 * worker checks between steps.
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

public class Audio66936_PlaylistManager extends IntentService {

	/**
	 * Static, so every instance and caller in the process sees one playlist; LOAD and EXPAND set
	 * it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last status this instance set; its name goes into the STATUS extra of the error
	 * and NOT_LOADED broadcasts, and onDestroy on the main thread reads it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three fields cross threads: the worker creates the store and expander, while
	 * onStartCommand and onDestroy mark them cancelled; cancelled, once true, is never reset here.
	 */
	private volatile PlaylistCache store;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio66936_PlaylistManager() {
		super("Audio66936_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A fresh field store is created per load so a CANCEL can mark this attempt; null comes back
	 * for a stale, missing, unreadable, cancelled or failed cache.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		this.store = new PlaylistCache();
		if (this.store != null) {
			try {
				// load playlist and check if fresh
				long now = System.currentTimeMillis();
				this.store.load(this, filename);
				if (!(this.store.isCancelled() || this.store.isFailed())) {
					// Example with the default limit of 86,400,000 ms: an age of 3,600,000 ms is
					// FRESH, 90,000,000 ms is STALE, and a negative age from a future timestamp is
					// STALE too; a limit of zero or less skips the test.
					long age = now - this.store.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						pl = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// The FileNotFoundException handler must come before the IOException one, which
				// would otherwise absorb it, so a missing file gives NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the value persisted by setStatus under this class's preferences name; an absent key
	 * gives UNKNOWN, and an unrecognised stored name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"torvevio.qadima.zaman.Audio66936.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName;
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Only a non-null playlist with a non-empty filename is written; success returns straight
	 * after the PLAYLIST_SAVED broadcast, and every other path sets ERROR_SAVING and sends an
	 * ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new PlaylistCache(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast_intent = new Intent();
				broadcast_intent
						.setAction("torvevio.qadima.zaman.Audio66936.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast_intent.putExtra(
						"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast_intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Uses commit, which writes before returning, so a later readStatus from any context sees the
	 * change; the preferences name here and in readStatus must match.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"torvevio.qadima.zaman.Audio66936.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString("STATUS", status.name());
				edits.commit();
			}
		}
	}

	/**
	 * The status is read at send time, so callers set it beforehand; filename and playlist id are
	 * each attached only when non-null.
	 */
	private void broadcastError(String filename, String pl_id) {
		Intent intent = new Intent();
		intent.setAction("torvevio.qadima.zaman.Audio66936.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
		}
		if (pl_id != null) {
			intent.putExtra("torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID", pl_id);
		}
		this.sendBroadcast(intent);
	}

	/**
	 * These helpers test only the last persisted status, which each step overwrites.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a pending or running load unless a save is in progress, and cancels a pending or
	 * running expander.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			// if still saving, no point cancelling
			if (this.store != null) {
				if (this.store.isPending() || this.store.isRunning()) {
					this.store.state = TaskState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Processes queued intents one at a time on the worker thread; a null intent or any other
	 * action falls through with no effect.
	 */
	@Override
	protected void onHandleIntent(Intent in) {
		Intent broadcast_intent;
		if (in != null) {
			String action = in.getAction();
			if ("torvevio.qadima.zaman.Audio66936.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first; the age limit falls back to one day when the extra
				// is missing.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = in
						.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
				long max_age = in.getLongExtra(
						"torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = this.loadPlaylist(filename, max_age);
					// Any of the three cancel signals yields CANCELLED_LOADING even when a
					// playlist was loaded; the expander may be one left over from a previous
					// EXPAND.
					if (this.cancelled
							|| (this.store != null && this.store.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							broadcast_intent = new Intent();
							broadcast_intent
									.setAction("torvevio.qadima.zaman.Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so a receiver reading getCurrentPlaylist
							// gets this playlist.
							Audio66936_PlaylistManager.currentPlaylist = pl;
							broadcast_intent
									.putExtra(
											"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME",
											filename);
							this.sendBroadcast(broadcast_intent);
						}
					} else {
						// Not cancelled but no playlist; the STATUS extra tells the reason
						// loadPlaylist left, or LOADING if the store failed quietly.
						broadcast_intent = new Intent();
						broadcast_intent
								.setAction("torvevio.qadima.zaman.Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(
								"torvevio.qadima.zaman.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcast_intent.putExtra(
								"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(broadcast_intent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("torvevio.qadima.zaman.Audio66936.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Expanding requires a playlist already in currentPlaylist, otherwise it reports
				// ERROR_EXPANDING without ids.
				this.setStatus(PlaylistStatus.EXPANDING);
				String pl_id = null;
				Playlist pl = currentPlaylist;
				if (pl != null) {
					pl_id = pl.getId();
					// Each absent resource-ID extra becomes 0; getStringArray(0) throws
					// Resources.NotFoundException, caught below as an expansion failure.
					int files_res_id = in
							.getIntExtra(
									"torvevio.qadima.zaman.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titles_res_id = in
							.getIntExtra(
									"torvevio.qadima.zaman.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptions_res_id = in
							.getIntExtra(
									"torvevio.qadima.zaman.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int track_types_res_id = in
							.getIntExtra(
									"torvevio.qadima.zaman.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = in
							.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
					boolean save_after_expanding = false;
					// The save flag is only honoured for a non-empty filename; a null one still
					// passes here and savePlaylist later turns it into ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expanding = in
								.getBooleanExtra(
										"torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// A cancel received before expansion begins returns at once without building
					// anything.
					if (this.cancelled) {
						pl = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl_id);
						return;
					} else if (pl != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before the build so onStartCommand can cancel it
							// mid-build; the new playlist keeps the old one's id, name,
							// description, metadata, flags and options and takes tracks from four
							// arrays.
							this.expander = new PlaylistExpander(pl.getId(),
									pl.getName());
							if (this.expander != null) {
								try {
									String[] files = res
											.getStringArray(files_res_id);
									String[] titles = res
											.getStringArray(titles_res_id);
									String[] descriptions = res
											.getStringArray(descriptions_res_id);
									String[] track_types = res
											.getStringArray(track_types_res_id);
									pl = this.expander.withDescription(pl.getDescription()).with(pl.getMetadata())
											.with(pl.getFlags()).with(pl.getOptions())
											.withTracks(files, titles, descriptions,
													track_types).build();
								} catch (Resources.NotFoundException e) {
									pl = null;
								}
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}
					// A cancelled expander overrides any playlist the build produced.
					if (this.expander != null
							&& this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl_id);
					} else if (pl != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							broadcast_intent = new Intent();
							broadcast_intent
									.setAction("torvevio.qadima.zaman.Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on a successful expansion; failures keep the previous
							// playlist.
							currentPlaylist = pl;
							broadcast_intent
									.putExtra(
											"torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID",
											pl.getId());
							this.sendBroadcast(broadcast_intent);
						}
						// Saving happens after the EXPANDED broadcast, so pollers then see SAVING
						// followed by SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							this.savePlaylist(pl, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, pl_id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("torvevio.qadima.zaman.Audio66936.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves the current shared playlist; a null playlist or an empty filename ends as
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist,
						in.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME"));
			} else if ("torvevio.qadima.zaman.Audio66936.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL sets its flags immediately even
	 * mid-task and then stops the service; the intent is still passed on to the queue, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("torvevio.qadima.zaman.Audio66936.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = TaskState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
