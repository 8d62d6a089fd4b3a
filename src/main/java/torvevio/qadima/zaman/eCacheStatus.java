/*
 * Stages of one cache item, from NONE (not in the cache) through QUEUED and DOWNLOADING to
 * DOWNLOADED or READY, or to CANCELLED or ERROR.
 */
package torvevio.qadima.zaman;

/**
 * Status of an item in the audio cache.
 */
public enum eCacheStatus {

	/**
	 * NONE is the status of an item that is not in the cache.
	 */
	NONE,

	QUEUED,

	DOWNLOADING,

	DOWNLOADED,

	READY,

	CANCELLED,

	ERROR
}
