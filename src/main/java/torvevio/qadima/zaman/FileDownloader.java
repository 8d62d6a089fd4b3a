/*
 * Downloads files for the audio cache on a single worker thread, one intent at a time in arrival
 * order. onStartCommand marks a URI as cancelled on the main thread. The download loop checks that
 * mark between chunks, and a download still queued checks it before starting. Each transfer writes
 * a ".part" file that is renamed onto the target only when complete. Every request ends with
 * exactly one result broadcast.
 */
package torvevio.qadima.zaman;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads a file over HTTP(S) from extra FROM_URI to extra TO_PATH, sending extra
 * ACCEPT_HEADER as its Accept header. It broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY),
 * CANCELLED, or ERROR with ERROR_MESSAGE; a response of a type listed in UNACCEPTABLE_MIME_TYPES is
 * an error. A cancelled or failed download leaves no file behind.
 * 
 * Action CANCEL with FROM_URI stops the download of that URI.
 */
public class FileDownloader extends IntentService {

	/**
	 * URIs whose queued or running download is to stop. CANCEL adds them on the main thread, and
	 * takes them out when it reaches the worker thread, after every download queued before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL acts here on the main thread, while the download runs on the worker thread. The
		// intent is still queued, and onHandleIntent then ends the cancel.
		if (intent != null && "torvevio.qadima.zaman.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Added before the intent is queued, so a download already running or queued earlier
			// sees the mark at its next check.
			cancelled.add(intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI"));
		}
		// IntentService queues the CANCEL intent too, and that ordering is what later removes the
		// mark.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			// A null intent ends here without any broadcast.
			return;
		}
		if ("torvevio.qadima.zaman.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Reached only after every earlier intent ran, so each download queued before the
			// CANCEL saw the mark; one requested after it runs normally.
			cancelled.remove(intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI"));
			return;
		}
		String fromUri = intent.getStringExtra("torvevio.qadima.zaman.extra.FROM_URI");
		String toPath = intent.getStringExtra("torvevio.qadima.zaman.extra.TO_PATH");
		File file = new File(toPath);
		String result = "DOWNLOADED";
		// Stays null unless result becomes ERROR.
		String errorMessage = null;
		// A download cancelled while it was queued is not started. Without OVERWRITE a file that
		// is already there is kept as the download.
		if (cancelled.contains(fromUri)) {
			result = "CANCELLED";
		} else if (intent.getBooleanExtra("torvevio.qadima.zaman.extra.OVERWRITE", false) || !file.exists()) {
			// DOWNLOADING is sent only when a transfer really starts, not for a cancelled or
			// already present file.
			this.sendBroadcast(broadcast("DOWNLOADING", fromUri, toPath));
			// Writing to a sibling file means the target path only appears complete, by rename.
			File part = new File(toPath + ".part");
			try {
				if (!download(fromUri, intent.getStringExtra("torvevio.qadima.zaman.extra.ACCEPT_HEADER"),
						intent.getStringArrayListExtra("torvevio.qadima.zaman.extra.UNACCEPTABLE_MIME_TYPES"), part)) {
					result = "CANCELLED";
				} else if (!part.renameTo(file)) {
					// A failed rename is reported as ERROR, the same as a failed transfer.
					throw new IOException("Cannot move the download to " + toPath);
				}
			} catch (IOException e) {
				result = "ERROR";
				// Some IOExceptions carry no message; toString then gives at least the exception
				// class.
				errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			} finally {
				// Runs on every path: after a rename the part file is gone, after a cancel or
				// error this removes the partial bytes.
				part.delete();
			}
		}
		Intent i = broadcast(result, fromUri, toPath);
		// AUTOPLAY is copied from the request for every result, CANCELLED and ERROR included.
		i.putExtra("torvevio.qadima.zaman.extra.AUTOPLAY", intent.getBooleanExtra("torvevio.qadima.zaman.extra.AUTOPLAY", false));
		i.putExtra("torvevio.qadima.zaman.extra.ERROR_MESSAGE", errorMessage);
		this.sendBroadcast(i);
	}

	/**
	 * Shared by the DOWNLOADING and result broadcasts, so both carry the same FROM_URI and TO_PATH
	 * for receivers to match.
	 */
	private Intent broadcast(String event, String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("torvevio.qadima.zaman.FileDownloader.broadcast." + event);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("torvevio.qadima.zaman.extra.FROM_URI", fromUri);
		i.putExtra("torvevio.qadima.zaman.extra.TO_PATH", toPath);
		return i;
	}

	/**
	 * Copy the response body to {@code part}.
	 * 
	 * @return {@code false} if the download was cancelled on the way.
	 * @throws IOException on an HTTP error status, an unacceptable MIME type or a failed transfer.
	 */
	private boolean download(String fromUri, String accept, ArrayList<String> unacceptableMimeTypes, File part) throws IOException {
		// openConnection does not send anything yet; getResponseCode sends the request, so the
		// Accept header must be set before it.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails before the body is read, e.g. 404 gives a
			// message starting "HTTP 404" that reaches ERROR_MESSAGE.
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				for (String unacceptable : unacceptableMimeTypes) {
					// Prefix match on the lowercased type, so parameters do not matter:
					// "text/html; charset=utf-8" starts with a listed "text/html".
					if (type.toLowerCase(Locale.ROOT).startsWith(unacceptable)) {
						throw new IOException("Unacceptable MIME type " + type);
					}
				}
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				// 8192-byte chunks; the mark is checked after each read and before writing it, so
				// at most one chunk arrives after a cancel and is never written.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					if (cancelled.contains(fromUri)) {
						// Returning closes both streams and disconnects; the caller then deletes
						// the part file.
						return false;
					}
					out.write(buffer, 0, n);
				}
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}
}
