/*
 * Saves a Playlist with its save time to an app-private file using Java serialization, and loads
 * both back. A load or save moves state from PENDING through RUNNING to FINISHED or FAILED. The
 * writing flag tells a read from a write while running. state and timestamp are volatile so
 * manager threads can poll them while a load or save runs elsewhere. moveTo never leaves
 * CANCELLED, so a manager's cancel survives the end of the operation.
 */
package torvevio.qadima.zaman;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a {@link Playlist}, with the time it was saved, in the application's private file of the
 * given name.
 * 
 * A read (load) takes both from the file, a missing file being a FileNotFoundException; the
 * playlist is then had from getPlaylist. A write (save) stores the playlist given to the
 * constructor with the current time.
 * 
 * The playlist managers cancel the task by setting {@link #state} to CANCELLED; a read or write
 * leaves that state as it is.
 */
public class PlaylistCache {

	/** When the playlist was saved, in milliseconds since the epoch. */
	public volatile long timestamp;
	/**
	 * Public so managers can set CANCELLED directly; every other change goes through moveTo.
	 */
	public volatile TaskState state = TaskState.PENDING;
	/**
	 * Set before moveTo(RUNNING), so a thread that sees RUNNING also sees the flag of the current
	 * operation, not the previous one.
	 */
	private volatile boolean writing;
	/**
	 * Set by the constructor for a save, or by load.
	 */
	private Playlist playlist;

	public PlaylistCache() {
	}

	public PlaylistCache(Playlist playlist) {
		this.playlist = playlist;
	}

	public void load(Context context, String filename) throws IOException {
		writing = false;
		moveTo(TaskState.RUNNING);
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// File layout: a long save time, then the serialized Playlist, the order save writes
			// them.
			long savedAt = in.readLong();
			playlist = (Playlist) in.readObject();
			// Set only after both reads succeed, so a failed load keeps the previous timestamp;
			// playlist may already hold the new object by then.
			timestamp = savedAt;
		} catch (ClassNotFoundException e) {
			// A class missing on read is FAILED (unless cancelled) and rethrown as IOException, so
			// callers handle one type.
			moveTo(TaskState.FAILED);
			throw new IOException(e);
		} catch (IOException e) {
			// Includes FileNotFoundException for a file that was never saved.
			moveTo(TaskState.FAILED);
			throw e;
		}
		moveTo(TaskState.FINISHED);
	}

	public Playlist getPlaylist(Context context) {
		return playlist;
	}

	public void save(Context context, String filename) throws IOException {
		writing = true;
		moveTo(TaskState.RUNNING);
		// Taken once before writing, so the stored time and the timestamp field hold the same
		// value.
		long now = System.currentTimeMillis();
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeLong(now);
			out.writeObject(playlist);
		} catch (IOException e) {
			moveTo(TaskState.FAILED);
			throw e;
		}
		// Updated only after the stream closed without error.
		timestamp = now;
		moveTo(TaskState.FINISHED);
	}

	/** A cancelled task stays cancelled. */
	private synchronized void moveTo(TaskState next) {
		// E.g. a cancel during a load ends as CANCELLED, not FINISHED or FAILED.
		if (state != TaskState.CANCELLED) {
			state = next;
		}
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isReading() {
		// False outside RUNNING, whatever the flag holds.
		return isRunning() && !writing;
	}

	public boolean isWriting() {
		return isRunning() && writing;
	}
}
