package torvevio.qadima.zaman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Receiver that will listen to messages from {@link FileDownloader} and handle them appropriately.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("torvevio.qadima.zaman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				// Events for URIs not in the current cache are ignored, for example after the
				// cache has been switched.
				if (service.cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("torvevio.qadima.zaman.extra.TO_PATH");
					service.cache.setStatus(fromUri, eCacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
		}
		// This is a separate if, not else-if. The action strings differ, so at most one branch
		// runs.
		if ("torvevio.qadima.zaman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("torvevio.qadima.zaman.extra.TO_PATH");
					// The downloaded flag is set before the status changes to DOWNLOADED.
					service.cache.setDownloaded(fromUri, true);
					service.cache.setStatus(fromUri, eCacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("torvevio.qadima.zaman.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}
		} else if ("torvevio.qadima.zaman.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.containsItem(fromUri)) {
					// A cancelled download only changes the status. This receiver sends no
					// broadcast of its own.
					service.cache.setStatus(fromUri, eCacheStatus.CANCELLED);
				}
			}
		} else if ("torvevio.qadima.zaman.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (service.cache.containsItem(fromUri)) {
					service.cache.setStatus(fromUri, eCacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("torvevio.qadima.zaman.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The error text goes out as ERROR_MESSAGE, with the URI as FILE.
						service.broadcastErrorMessage(fromUri, errorMessage);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}
}
