/*
 * Same forwarding as ServiceCacheListener, built from a loader receiver's service, so a map loaded
 * from a file reports changes like the service's own map.
 */
package torvevio.qadima.zaman;

/**
 * Listener set on a cache that {@link AudioCacheLoader} has loaded: it serves the service of the
 * loader receiver as {@link ServiceCacheListener} does.
 */
public class LoaderCacheListener extends ServiceCacheListener {

	public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
