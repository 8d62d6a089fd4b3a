/*
 * Listener the service sets on whichever cache map it holds. It turns each status change into a
 * STATUS_CHANGE broadcast, then forwards it to the client listener held in the service's listener
 * field, if any. The broadcast goes first, so it is sent even when no client listener is set.
 */
package torvevio.qadima.zaman;

/**
 * Listener that {@link AudioCacheService} sets on its cache: every status change is broadcast as
 * STATUS_CHANGE and handed on to the listener that the service's client set.
 */
public class ServiceCacheListener implements AudioCacheListener {

	final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, eCacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
		// Read once into a local, so a client listener cleared meanwhile is not called on null.
		AudioCacheListener listener = service.listener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}
}
