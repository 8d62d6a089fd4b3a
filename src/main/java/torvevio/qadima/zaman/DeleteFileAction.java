/*
 * Main-thread follow-up to deleting a cached file. It marks the item as no longer downloaded, sets
 * it READY and broadcasts DELETED with the removed path. It runs only after DeleteFileTask reports
 * a successful delete.
 */
package torvevio.qadima.zaman;

/**
 * What {@link DeleteFileTask} does once the file of a cache item is deleted: the item is reset to
 * not downloaded and READY, and the service broadcasts DELETED.
 */
public class DeleteFileAction implements Runnable {

	final AudioCacheService service;
	final String fromUri;
	final String filePath;

	public DeleteFileAction(AudioCacheService service, String fromUri, String filePath) {
		this.service = service;
		this.fromUri = fromUri;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		// Cleared before the status change, so a listener told of READY already sees isCached
		// false.
		service.setDownloaded(fromUri, false);
		service.setStatus(fromUri, eCacheStatus.READY);
		service.broadcastDeleted(fromUri, filePath);
	}
}
