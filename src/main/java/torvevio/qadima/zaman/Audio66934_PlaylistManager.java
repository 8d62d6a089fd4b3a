/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a cached playlist and checks its age. EXPAND rebuilds the current playlist from string
 * arrays named by resource IDs in the extras. SAVE writes the current playlist to a file. LOAD and
 * EXPAND store their result in the static currentPlaylist, so EXPAND and SAVE work on whatever an
 * earlier LOAD, EXPAND or setCurrentPlaylist left there. Every status change is also persisted to
 * private shared preferences so other components can poll it through readStatus, and CANCEL is
 * acted on in onStartCommand by setting flags that the worker checks.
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

public class Audio66934_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared across the process; it is written
	 * on LOAD and EXPAND success and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status set by this instance; broadcastError and the NOT_LOADED broadcast copy its name
	 * into the STATUS extra, and onDestroy checks it, so it is volatile across the main and worker
	 * threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * store, expander and cancelled are written on the worker thread and read or changed from
	 * onStartCommand and onDestroy on the main thread; cancelled is only ever set to true, so it
	 * stays set for the rest of this instance's life.
	 */
	private volatile PlaylistCache store;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio66934_PlaylistManager() {
		super("Audio66934_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the cached playlist only when the load completes and is fresh enough, otherwise null
	 * with the status naming why; if the store ends cancelled or failed without throwing, the
	 * status is left at the caller's LOADING.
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
					// Age is measured from a time taken before the load; e.g. with the default
					// one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms old is STALE, a
					// future timestamp gives a negative age and is also STALE, and a limit of zero
					// or less turns the check off.
					long age = now - this.store.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						pl = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass, so a missing cache file
				// reports NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads the value setStatus persists under the same preferences name, so callers need only a
	 * context, not the service instance; UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException for a stored name matching no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"torvevio.qadima.zaman.Audio66934.PlaylistManager",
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
	 * Needs a non-null playlist and a non-empty filename; success returns early after the SAVED
	 * status and PLAYLIST_SAVED broadcast, so only a rejected argument or an IOException reaches
	 * the ERROR_SAVING tail.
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
						.setAction("torvevio.qadima.zaman.Audio66934.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so once this returns a readStatus call sees the new value; the
	 * preferences name must stay identical to the one in readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"torvevio.qadima.zaman.Audio66934.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString("STATUS", status.name());
				edits.commit();
			}
		}
	}

	/**
	 * Always sends the current status name, so callers set the status first; the filename and
	 * playlist-id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String pl_id) {
		Intent intent = new Intent();
		intent.setAction("torvevio.qadima.zaman.Audio66934.PlaylistManager.broadcast.ERROR");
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
	 * These helpers read the persisted status, which is overwritten at each step, so they report
	 * the last step recorded rather than whether work is actually running.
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
	 * An unfinished load is marked cancelled unless the status is SAVING, so an in-progress save
	 * is left alone; a pending or running expander is always cancelled.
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
	 * Runs on the IntentService worker thread, one queued intent at a time; a null intent or an
	 * unrecognised action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent in) {
		Intent broadcast_intent;
		if (in != null) {
			String action = in.getAction();
			if ("torvevio.qadima.zaman.Audio66934.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the extras are read; the maximum age defaults to one
				// day when the extra is absent.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = in
						.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME");
				long max_age = in.getLongExtra(
						"torvevio.qadima.zaman.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = this.loadPlaylist(filename, max_age);
					// Cancellation is checked after loading and wins even over a playlist that was
					// read; the expander test can also match an expander left behind by an earlier
					// EXPAND on this instance.
					if (this.cancelled
							|| (this.store != null && this.store.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							broadcast_intent = new Intent();
							broadcast_intent
									.setAction("torvevio.qadima.zaman.Audio66934.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getCurrentPlaylist see the new playlist.
							Audio66934_PlaylistManager.currentPlaylist = pl;
							broadcast_intent
									.putExtra(
											"torvevio.qadima.zaman.PlaylistManager.extra.FILENAME",
											filename);
							this.sendBroadcast(broadcast_intent);
						}
					} else {
						// Reached with a null playlist and no cancellation; the STATUS extra then
						// holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store failed
						// without throwing.
						broadcast_intent = new Intent();
						broadcast_intent
								.setAction("torvevio.qadima.zaman.Audio66934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
			} else if ("torvevio.qadima.zaman.Audio66934.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// EXPAND needs a playlist already in currentPlaylist; without one it ends in
				// ERROR_EXPANDING and an ERROR broadcast with no filename or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				String pl_id = null;
				Playlist pl = currentPlaylist;
				if (pl != null) {
					pl_id = pl.getId();
					// Missing resource-ID extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which the catch below turns into
					// ERROR_EXPANDING.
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
					// The save flag is read only for a non-empty filename; a null filename passes
					// this test and then savePlaylist rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expanding = in
								.getBooleanExtra(
										"torvevio.qadima.zaman.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					// A cancel that arrived before expansion starts ends the intent immediately,
					// with no expander created.
					if (this.cancelled) {
						pl = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl_id);
						return;
					} else if (pl != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander is stored in the field before building, so a CANCEL in
							// onStartCommand can reach it mid-build; description, metadata, flags
							// and options are copied from the current playlist and tracks come
							// from the four arrays.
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
					// A cancelled expander takes precedence over any playlist the build returned.
					if (this.expander != null
							&& this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl_id);
					} else if (pl != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							broadcast_intent = new Intent();
							broadcast_intent
									.setAction("torvevio.qadima.zaman.Audio66934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed or
							// cancelled expansion leaves the earlier playlist in place.
							currentPlaylist = pl;
							broadcast_intent
									.putExtra(
											"torvevio.qadima.zaman.PlaylistManager.extra.PLAYLIST_ID",
											pl.getId());
							this.sendBroadcast(broadcast_intent);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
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
			} else if ("torvevio.qadima.zaman.Audio66934.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or an empty filename ends
				// in ERROR_SAVING with an ERROR broadcast.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist,
						in.getStringExtra("torvevio.qadima.zaman.PlaylistManager.extra.FILENAME"));
			} else if ("torvevio.qadima.zaman.Audio66934.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect even while the
	 * worker is busy; the intent is still handed to super and queued, where onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("torvevio.qadima.zaman.Audio66934.PlaylistManager.action.CANCEL".equals(action)) {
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
