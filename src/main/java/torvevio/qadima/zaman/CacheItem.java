/*
 * One cache entry: title, file path, status, progress and a downloaded flag. The map sets the
 * fields and clients read them through the getters. Objects are Serializable, so they travel
 * inside the serialized map into parcels and files.
 */
package torvevio.qadima.zaman;

import java.io.Serializable;

/**
 * One item of the audio cache. {@link AudioCacheMap} sets its fields.
 */
public class CacheItem implements Serializable {

	/**
	 * Fixed so that maps saved to a file can still be read back while this class's serialized form
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Empty strings rather than null, so a fresh item reports "" for title and path.
	 */
	String title = "";
	String filePath = "";
	eCacheStatus status = eCacheStatus.NONE;
	int progress;
	boolean downloaded;

	/**
	 * @return A new item that is not in any cache: no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public String getTitle() {
		return title;
	}

	public String getFilePath() {
		return filePath;
	}

	public eCacheStatus getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
