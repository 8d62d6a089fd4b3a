/*
 * Saves the audio cache in the background. An intent carries the map and a file name. The worker
 * thread serializes the map into that app-private file through AudioCacheMap.writeTo, and a
 * broadcast then reports SAVED or ERROR. The reply echoes FILENAME, so the receiver can tell which
 * save finished.
 */
package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Service that writes the audio cache (extra AUDIO_CACHE) to the application's private file named
 * by extra FILENAME, and broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
		// The map is the one unparcelled from the intent, so it has no listener; writing it
		// notifies no one.
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("torvevio.qadima.zaman.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE truncates the file, so a save fully replaces what an earlier save wrote.
		try (OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
			cache.writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent i = new Intent();
		// The action suffix is result: SAVED unless opening or writing threw.
		i.setAction("torvevio.qadima.zaman.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}
}
