/*
 * Callback through which a cache map reports an item's new status, once per actual change.
 */
package torvevio.qadima.zaman;

/**
 * Listener that {@link AudioCacheMap} tells of every status change of its items.
 */
public interface AudioCacheListener {

	/**
	 * Called on the thread that called setStatus, after the item already holds the new status.
	 */
	void onStatusChanged(String fromUri, eCacheStatus status);
}
