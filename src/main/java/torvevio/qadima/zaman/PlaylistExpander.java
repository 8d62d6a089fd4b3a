package torvevio.qadima.zaman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a {@link Playlist} with the given id and name: the copy calls take over the description,
 * tracks and properties of another playlist, and the add-tracks calls append one track per file.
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
	private volatile TaskState state = TaskState.PENDING;

	public PlaylistExpander(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistExpander withDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistExpander setDescription(String description) {
		return withDescription(description);
	}

	/** Copy a property under its own name. */
	public PlaylistExpander with(Playlist.Property property) {
		properties.put(property.name, property.value);
		return this;
	}

	public PlaylistExpander set(Playlist.Property property) { return with(property); }
	public PlaylistExpander withSettings(Playlist.Property property) { return with(property); }
	public PlaylistExpander withOrder(Playlist.Property property) { return with(property); }
	public PlaylistExpander withFlags(Playlist.Property property) { return with(property); }
	public PlaylistExpander setArtwork(Playlist.Property property) { return with(property); }
	public PlaylistExpander setType(Playlist.Property property) { return with(property); }
	public PlaylistExpander setVersion(Playlist.Property property) { return with(property); }
	public PlaylistExpander setDuration(Playlist.Property property) { return with(property); }
	public PlaylistExpander setLocale(Playlist.Property property) { return with(property); }
	public PlaylistExpander withMetadata(Playlist.Property property) { return with(property); }
	public PlaylistExpander withOptions(Playlist.Property property) { return with(property); }
	public PlaylistExpander withFilter(Playlist.Property property) { return with(property); }
	public PlaylistExpander withOrdering(Playlist.Property property) { return with(property); }
	public PlaylistExpander withLimit(Playlist.Property property) { return with(property); }

	/** Take over the tracks of another playlist, in place of those held so far. */
	public PlaylistExpander withTracks(List<Playlist.Track> tracks) {
		this.tracks.clear();
		this.tracks.addAll(tracks);
		return this;
	}

	public PlaylistExpander withEntries(List<Playlist.Track> tracks) { return withTracks(tracks); }
	public PlaylistExpander setTracks(List<Playlist.Track> tracks) { return withTracks(tracks); }

	/**
	 * Append one track per file; the four arrays are parallel.
	 */
	public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		moveTo(TaskState.RUNNING);
		for (int i = 0; i < files.length && !isCancelled(); i++) {
			tracks.add(new Playlist.Track(files[i], titles[i], descriptions[i], trackTypes[i]));
		}
		return this;
	}

	public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return withTracks(files, titles, descriptions, trackTypes); }
	public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return withTracks(files, titles, descriptions, trackTypes); }
	public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return withTracks(files, titles, descriptions, trackTypes); }
	public PlaylistExpander withTrackInfo(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return withTracks(files, titles, descriptions, trackTypes); }
	public PlaylistExpander withCuratedTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return withTracks(files, titles, descriptions, trackTypes); }

	/**
	 * @return The playlist, or null if the expander was cancelled.
	 */
	public Playlist build() {
		if (isCancelled()) {
			return null;
		}
		Playlist playlist = new Playlist(id, name, description, tracks, properties);
		moveTo(TaskState.FINISHED);
		return playlist;
	}

	public Playlist expand() {
		return build();
	}

	/** A cancelled task stays cancelled. */
	private synchronized void moveTo(TaskState next) {
		if (state != TaskState.CANCELLED) {
			state = next;
		}
	}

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

	public boolean isActive() {
		return isRunning();
	}
}
