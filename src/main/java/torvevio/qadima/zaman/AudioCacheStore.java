/*
 * The operations the audio cache offers, keyed by the source URI string. AudioCacheMap implements
 * them directly, and AudioCacheService passes them on, so clients bound to the service use the
 * same calls. Getters of an unknown URI answer with the defaults of an empty item. Setters create
 * the item, and a status change is what reaches the listener.
 */
package torvevio.qadima.zaman;

/**
 * Access to the audio cache: one {@link CacheItem} per 'from uri'. {@link AudioCacheMap} holds the
 * items and {@link AudioCacheService} proxies them to its clients.
 */
public interface AudioCacheStore {

	CacheItem getCacheItem(String fromUri);

	/**
	 * Progress is stored before the status, so the status listener sees the new progress.
	 */
	void setProgressAndStatus(String fromUri, int progress, eCacheStatus status);

	String getCacheDirectory();

	/**
	 * The only query that tells an item that was never set from one holding default values.
	 */
	boolean containsItem(String fromUri);

	String getFilePath(String fromUri);

	boolean isCached(String fromUri);

	eCacheStatus getStatus(String fromUri);

	String getTitle(String fromUri);

	void setDownloaded(String fromUri, boolean downloaded);

	void setFilePath(String fromUri, String filePath);

	void setProgress(String fromUri, int progress);

	void setStatus(String fromUri, eCacheStatus status);

	/**
	 * Replaces any previous listener; there is only one.
	 */
	void setListener(AudioCacheListener listener);

	/**
	 * Make the path, in the cache directory, of the file that the item downloads to.
	 */
	String createFilePath(String fromUri);
}
