package torvevio.qadima.zaman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Receiver that will listen to messages from {@link AudioCacheSaver} and handle them appropriately.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;	
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("torvevio.qadima.zaman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
			// Only the save currently in progress is handled, matched by filename.
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// A waiting switch goes ahead whether the save succeeded, was cancelled or failed.
				// loadCache already clears pendingLoadFile when it matches, and it is cleared
				// again here.
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else if ("torvevio.qadima.zaman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else if ("torvevio.qadima.zaman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
	}
}
