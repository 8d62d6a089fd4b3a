/*
 * Loads a saved audio cache in the background. An intent names a private file, and the worker
 * thread deserializes the map from it through AudioCacheMap.readFrom. A broadcast then reports the
 * outcome. The reply always echoes the requested FILENAME, so a receiver can match it to the
 * request and ignore replies for other files.
 */
package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that reads the audio cache from the application's private file named by extra FILENAME,
 * and broadcasts LOADED with that FILENAME and the cache (extra AUDIO_CACHE), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("torvevio.qadima.zaman.extra.FILENAME");
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.AudioCacheLoader.broadcast.LOADED");
		// try-with-resources closes the file whatever readFrom does; bytes that are not a
		// serialized map surface as an IOException and so as ERROR.
		try (InputStream in = this.openFileInput(filename)) {
			i.putExtra("torvevio.qadima.zaman.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
		} catch (FileNotFoundException e) {
			// A cache file that was never saved loads as an empty cache.
			i.putExtra("torvevio.qadima.zaman.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException e) {
			e.printStackTrace();
			// On ERROR no AUDIO_CACHE extra is attached, so a receiver must not expect a map with
			// that action.
			i.setAction("torvevio.qadima.zaman.AudioCacheLoader.broadcast.ERROR");
		}
		// Category and FILENAME are added on every path, LOADED or ERROR alike.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FILENAME", filename);
		this.sendBroadcast(i);
	}
}
