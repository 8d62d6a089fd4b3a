/*
 * Builds a Playlist from a fixed id and name plus a description, properties and tracks. The with
 * methods return this so calls can be chained, and build returns the result. A state shared with
 * the playlist managers makes the expander a cancellable task. cancel may come from another
 * thread, and the track loop and build both check it.
 */
package torvevio.qadima.zaman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a {@link Playlist} with the given id and name: withDescription, with and withTracks(List)
 * take over the description, properties and tracks of another playlist, and withTracks(String[]...)
 * appends one track per file.
 * 
 * It is also a task that the playlist managers can cancel: a cancelled expander adds no more tracks
 * and builds nothing.
 */
public class PlaylistExpander {

	private final String id;
	private final String name;
	private String description;
	private final ArrayList<Playlist.Track> tracks = new ArrayList<Playlist.Track>();
	private final HashMap<String, String> properties = new HashMap<String, String>();
	/**
	 * Volatile so a cancel from another thread is seen by the track loop.
	 */
	private volatile TaskState state = TaskState.PENDING;

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	/** Copy a property under its own name. */
	public PlaylistExpander with(Playlist.Property property) {
		// A null value is stored too, replacing any earlier value under that name.
		properties.put(property.name, property.value);
		return this;
	}

	/** Take over the tracks of another playlist, in place of those held so far. */
	public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
		// Clear first, so tracks added before are dropped, not kept ahead of the new ones.
		this.tracks.clear();
		this.tracks.addAll(tracks);
		return this;
	}

	/**
	 * Append one track per file; the four arrays are parallel.
	 */
	public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		// Marks work in progress; if already cancelled, state stays CANCELLED and the loop adds
		// nothing.
		moveTo(TaskState.RUNNING);
		// Cancel is checked before each track, so a cancel from another thread stops after the
		// current track; tracks already added stay. The arrays must be at least files.length long.
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], trackTypes[i]));
		}
		return this;
	}

	/**
	 * @return The playlist, or null if the expander was cancelled.
	 */
	public Playlist build() {
		// A cancel before build yields null, never a partial playlist.
		if (isCancelled()) {
			return null;
		}
		// Playlist copies the lists, so later with calls on this expander do not change it.
		Playlist playlist = new Playlist(id, name, description, tracks, properties);
		// After a cancel that lands between these two lines, the playlist is still returned and
		// state stays CANCELLED.
		moveTo(TaskState.FINISHED);
		return playlist;
	}

	/** A cancelled task stays cancelled. */
	private synchronized void moveTo(TaskState next) {
		if (state != TaskState.CANCELLED) {
			state = next;
		}
	}

	/**
	 * Unconditional, unlike moveTo: cancel is the one way into CANCELLED.
	 */
	public synchronized void cancel() {
		state = TaskState.CANCELLED;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
