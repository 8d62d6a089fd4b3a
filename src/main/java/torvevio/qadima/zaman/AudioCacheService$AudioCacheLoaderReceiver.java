package torvevio.qadima.zaman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Receiver that will listen to messages from {@link AudioCacheLoader} and handle them appropriately.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("torvevio.qadima.zaman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
			// Only results for the file currently loading are applied. Results for any other
			// filename are ignored.
			if (filename != null && filename.equals(service.loadingFile)) {
				service.cacheFileName = filename;
				// The loaded map replaces the service's cache, and the file becomes the current
				// one.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("torvevio.qadima.zaman.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingLoadFile)) {
					service.pendingLoadFile = "";
				}
				service.cache.setListener(new LoaderCacheListener(this));
				service.broadcastLoaded(filename);
				// loading stays true until LOADED has been broadcast, so a repeat loadCache for
				// this file is still dropped.
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("torvevio.qadima.zaman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("torvevio.qadima.zaman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
