/*
 * Holds a playlist: id, name, description, ordered tracks and a map of named string properties.
 * The constructor copies its inputs, and the getters hand out a read-only track list and fresh
 * Property objects. The whole object graph is Serializable, so PlaylistCache can write it to a
 * file in one writeObject.
 */
package torvevio.qadima.zaman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: id, name, description, tracks and named properties. {@link PlaylistExpander} builds
 * it and {@link PlaylistCache} keeps it in a file.
 * 
 * Each property getter returns a {@link Property} that carries its own name, so that the
 * expander's with(...) copies it under that name.
 */
public class Playlist implements Serializable {

	/**
	 * Fixed serialized version: PlaylistCache files written earlier stay readable as long as the
	 * fields keep compatible forms.
	 */
	private static final long serialVersionUID = 1L;

	/** One track: its audio file, title, description and type. */
	public static final class Track implements Serializable {

		private static final long serialVersionUID = 1L;

		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/** A named property of a playlist; its value is null when the playlist has none. */
	public static final class Property implements Serializable {

		private static final long serialVersionUID = 1L;

		public final String name;
		public final String value;

		public Property(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private final String id;
	private final String name;
	private final String description;
	private final ArrayList<Track> tracks;
	/**
	 * A concrete HashMap, so the field serializes with the playlist.
	 */
	private final HashMap<String, String> properties;

	/**
	 * Copies both inputs, so later changes to an expander's lists do not reach the built playlist.
	 */
	Playlist(String id, String name, String description, List<Track> tracks, Map<String, String> properties) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.tracks = new ArrayList<Track>(tracks);
		this.properties = new HashMap<String, String>(properties);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<Track> getTracks() {
		// A read-only view: callers cannot add or remove tracks, and each Track is itself
		// immutable.
		return Collections.unmodifiableList(tracks);
	}

	private Property property(String name) {
		// Never returns null: a missing key gives a Property whose value is null, and with(...)
		// then stores null under that key.
		return new Property(name, properties.get(name));
	}

	/**
	 * Each getter fixes its own key, e.g. getYear() gives a Property named "year" that with(...)
	 * copies back under "year".
	 */
	public Property getSettings() { return property("settings"); }
	public Property getOrder() { return property("order"); }
	public Property getFlags() { return property("flags"); }
	public Property getCategory() { return property("category"); }
	public Property getLanguage() { return property("language"); }
	public Property getImage() { return property("image"); }
	public Property getArtwork() { return property("artwork"); }
	public Property getType() { return property("type"); }
	public Property getVersion() { return property("version"); }
	public Property getDuration() { return property("duration"); }
	public Property getLocale() { return property("locale"); }
	public Property getMetadata() { return property("metadata"); }
	public Property getDetails() { return property("details"); }
	public Property getOptions() { return property("options"); }
	public Property getAuthor() { return property("author"); }
	public Property getFilter() { return property("filter"); }
	public Property getOrdering() { return property("ordering"); }
	public Property getLimit() { return property("limit"); }
	public Property getArtist() { return property("artist"); }
	public Property getYear() { return property("year"); }
}
