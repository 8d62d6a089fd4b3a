/*
 * Holds the audio cache as a HashMap from URI string to CacheItem. Every read and change of the
 * HashMap is synchronized on the map, so services on other threads can use it together. Reads of
 * unknown URIs return a detached empty item, and writes create the item. setStatus alone notifies
 * the single listener. The HashMap crosses process boundaries whole, by Java serialization inside
 * a Parcel, and reaches files through readFrom and writeTo. Neither route carries the listener.
 */
package torvevio.qadima.zaman;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The audio cache itself: one {@link CacheItem} per 'from uri'.
 * 
 * A setter called with a URI that is not in the map adds the item. Every status change is told to
 * the listener. The map travels between the services as a {@link Parcelable} intent extra, and
 * {@link AudioCacheSaver} and {@link AudioCacheLoader} keep it in a file.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** Shared empty map; AudioCacheService replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Rebuilds the map from the serialized HashMap that writeToParcel wrote; the copy starts with
	 * no listener, so the receiver must call setListener to hear its changes.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel source) {
			return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final HashMap<String, CacheItem> items;
	/** Not parcelled or saved: whoever takes the map sets its own listener. */
	private AudioCacheListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	/**
	 * Wraps the given HashMap without copying it, so readFrom and CREATOR hand their freshly read
	 * map straight in.
	 */
	private AudioCacheMap(HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Read a map that {@link #writeTo} wrote.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap readFrom(InputStream in) throws IOException {
		try {
			// A class that cannot be found while reading is rethrown as IOException, so callers
			// such as AudioCacheLoader handle one exception type.
			return new AudioCacheMap((HashMap<String, CacheItem>) new ObjectInputStream(in).readObject());
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Synchronized like item and getCacheItem, so no setter changes the HashMap while it is being
	 * serialized.
	 */
	final synchronized void writeTo(OutputStream out) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(items);
		// Flushes without closing, so the buffered object data reaches out while the caller that
		// opened out still closes it.
		objects.flush();
	}

	/**
	 * The item under {@code fromUri}, added when it is not in the map yet.
	 */
	private synchronized CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		// First write to a URI creates its item with the defaults of CacheItem; later writes reuse
		// it.
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * @return The item, or an empty item that is not added if the map does not hold it.
	 */
	@Override
	public synchronized CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A detached empty item means readers such as getFilePath never get null and reads never
		// grow the map, e.g. getStatus of an unknown URI gives NONE while containsItem stays
		// false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public void setProgressAndStatus(String fromUri, int progress, eCacheStatus status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public String getCacheDirectory() {
		// Names a directory under the shared public Music directory rather than app-private
		// storage; nothing here creates it.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "torvevio.qadima.zaman").getPath();
	}

	@Override
	public synchronized boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public String getFilePath(String fromUri) {
		return getCacheItem(fromUri).filePath;
	}

	@Override
	public boolean isCached(String fromUri) {
		return getCacheItem(fromUri).downloaded;
	}

	@Override
	public eCacheStatus getStatus(String fromUri) {
		return getCacheItem(fromUri).status;
	}

	@Override
	public String getTitle(String fromUri) {
		return getCacheItem(fromUri).title;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		// Setters go through item, so setting one field of an unknown URI adds it with defaults
		// for all the other fields.
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public void setFilePath(String fromUri, String filePath) {
		item(fromUri).filePath = filePath;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	/**
	 * The listener is told only when the status really changes.
	 */
	@Override
	public void setStatus(String fromUri, eCacheStatus status) {
		CacheItem item = item(fromUri);
		// Enum identity comparison: setting QUEUED twice notifies once, which
		// statusChangesAreBroadcastAndHandedToTheListener checks.
		if (item.status != status) {
			item.status = status;
			// Read once into a local, so a setListener(null) from another thread between the check
			// and the call cannot cause a NullPointerException.
			AudioCacheListener listener = this.listener;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The file is named after the last segment of the URI, behind the URI's hash so that two URIs
	 * ending in the same name get two files.
	 */
	@Override
	public String createFilePath(String fromUri) {
		String name = Integer.toHexString(fromUri.hashCode()) + "_" + Uri.parse(fromUri).getLastPathSegment();
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The whole HashMap is written as one Serializable; CREATOR reads it back the same way.
		dest.writeSerializable(items);
	}
}
