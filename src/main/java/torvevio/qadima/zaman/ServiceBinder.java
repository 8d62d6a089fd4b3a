/*
 * Binder returned from AudioCacheService.onBind. A client in the same process casts the binder it
 * receives to this class and calls getService for direct access to the service.
 */
package torvevio.qadima.zaman;

import android.os.Binder;

/**
 * Binder that {@link AudioCacheService} returns from onBind; it hands the service to the bound
 * client.
 */
public class ServiceBinder extends Binder {

	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		super();
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
