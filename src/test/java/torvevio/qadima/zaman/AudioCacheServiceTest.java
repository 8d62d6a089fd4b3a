/*
 * Robolectric tests that drive AudioCacheService through start commands and its binder, then check
 * its broadcasts, cache state and files. Robolectric only records services started by other code.
 * runStartedServices therefore builds each recorded helper from its intent, and finish idles the
 * helper's worker looper and then the main looper, which delivers the helper's broadcasts back to
 * the service. A local HttpServer on a free port serves a good file, an HTML page, a 404 and a
 * slow file held back by two latches. Each test follows one order: send a command, run the started
 * services, then assert on recorded broadcasts and cache state.
 */
package torvevio.qadima.zaman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService as Android runs it: the test plays Android's part by running each service that
 * it starts and handing their broadcasts on. Audio comes from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String ACTION = "torvevio.qadima.zaman.AudioCache.action.";
	private static final String EXTRA = "torvevio.qadima.zaman.extra.";

	private final Application application = RuntimeEnvironment.getApplication();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/**
	 * Incremented by each command, the way the system numbers successive starts of one service.
	 */
	private int startId = 1;

	private HttpServer server;
	/**
	 * Not final: downloadFetchesTheFileThenFindsItInTheCache swaps it to show that an overwrite
	 * replaced the file.
	 */
	private byte[] audio = "ID3 first recording".getBytes();
	/**
	 * slowStarted opens once /slow.mp3 has sent its first chunk; slowGoOn holds back the rest
	 * until the test has sent its cancels, for at most 10 seconds.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowGoOn = new CountDownLatch(1);

	@Before
	public void start() throws IOException {
		// Created and started once with START, as a client's first start would do, so every test
		// begins with a running service.
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, startId);
		service = controller.get();

		// Port 0 lets the system pick a free port; uri reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lesson.mp3", exchange -> answer(exchange, 200, "audio/mpeg", audio));
		server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "not here".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 3 * 8192 bytes, sends one chunk, then waits, so the download stays
			// mid-transfer while the test sends its cancels.
			exchange.sendResponseHeaders(200, 3 * 8192);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[8192]);
				body.flush();
				slowStarted.countDown();
				slowGoOn.await(10, TimeUnit.SECONDS);
				body.write(new byte[2 * 8192]);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The exact body length is announced, so the client reads the whole body and then sees end
		// of stream.
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String uri(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(Intent intent) {
		// Redelivers the intent to the same service instance, as startService on a running service
		// does.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private static ServiceController<? extends IntentService> startHelper(Intent intent) throws ClassNotFoundException {
		// The system would resolve an explicit intent to its component class; here the class is
		// loaded by name and built as an IntentService.
		Class<? extends IntentService> helper = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		return Robolectric.buildService(helper, intent).create().startCommand(0, 1);
	}

	/** Wait for the helper's work and deliver its broadcasts. */
	private static void finish(ServiceController<? extends IntentService> helper) {
		// mServiceLooper is IntentService's worker looper; idling it runs the queued
		// onHandleIntent calls, then idling the main looper delivers their broadcasts and the
		// service's reactions.
		shadowOf((Looper) ReflectionHelpers.getField(helper.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play Android's part: run every service that was started, one after the other. */
	private void runStartedServices() throws ClassNotFoundException {
		// Loops until nothing is pending, so a helper started in reaction to another helper's
		// broadcast, such as a load after a save, also runs.
		for (Intent started = shadowOf(application).getNextStartedService(); started != null; started = shadowOf(application).getNextStartedService()) {
			finish(startHelper(started));
		}
	}

	/** What AudioCacheService broadcast as {@code event}. */
	private List<Intent> broadcasts(String event) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(application).getBroadcastIntents()) {
			// Only AudioCacheService's own broadcasts match; helper broadcasts use other action
			// prefixes.
			if (("torvevio.qadima.zaman.AudioCache.broadcast." + event).equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private static Intent command(String action, String extra, String value) {
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}

	private void download(String uri) throws ClassNotFoundException {
		// DOWNLOAD starts the downloader; runStartedServices runs it and delivers its result.
		command(command("DOWNLOAD", "FROM_URI", uri));
		runStartedServices();
	}

	// The cache: binding, status changes, saving, loading and switching.

	@Test
	public void aBoundClientQueriesTheCache() {
		// The binder's getService gives the service itself, used here as an AudioCacheStore.
		AudioCacheStore store = ((ServiceBinder) service.onBind(new Intent(application, AudioCacheService.class))).getService();
		store.setFilePath("u1", "/music/u1.mp3");
		store.setProgressAndStatus("u1", 40, eCacheStatus.DOWNLOADING);
		store.setDownloaded("u1", true);

		CacheItem item = store.getCacheItem("u1");
		assertEquals("/music/u1.mp3", item.getFilePath());
		assertEquals(40, item.getProgress());
		assertEquals(eCacheStatus.DOWNLOADING, store.getStatus("u1"));
		assertTrue(store.isCached("u1"));
		assertEquals("", store.getTitle("u1"));
		// The created path lies inside the cache directory, not just beside it, hence the
		// separator.
		assertTrue(store.createFilePath("http://host/a/u1.mp3").startsWith(store.getCacheDirectory() + File.separator));

		// Reading an unknown URI does not add it.
		assertEquals(eCacheStatus.NONE, store.getStatus("u2"));
		assertEquals("", store.getFilePath("u2"));
		assertFalse(store.isCached("u2"));
		assertFalse(store.containsItem("u2"));
		assertTrue(store.containsItem("u1"));
	}

	@Test
	public void statusChangesAreBroadcastAndHandedToTheListener() {
		List<String> heard = new ArrayList<String>();
		service.setListener((fromUri, status) -> heard.add(fromUri + " " + status));
		// The repeated QUEUED must not reach the listener or become a second broadcast.
		service.setStatus("u1", eCacheStatus.QUEUED);
		service.setStatus("u1", eCacheStatus.QUEUED);
		service.setProgress("u1", 10);
		service.setStatus("u1", eCacheStatus.DOWNLOADING);

		// Progress changes are not told; only the two distinct statuses are.
		assertEquals(List.of("u1 QUEUED", "u1 DOWNLOADING"), heard);
		List<Intent> changes = broadcasts("STATUS_CHANGE");
		assertEquals(2, changes.size());
		assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("u1", changes.get(0).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void saveCacheWritesTheDefaultFileOnce() throws Exception {
		service.setFilePath("u1", "/music/u1.mp3");
		command(new Intent(ACTION + "SAVE_CACHE"));
		// The second SAVE_CACHE comes while the first save is pending, so the test expects one
		// saver and the saving flag set.
		command(new Intent(ACTION + "SAVE_CACHE"));
		Intent saver = shadowOf(application).getNextStartedService();
		assertNull(shadowOf(application).getNextStartedService());
		assertTrue(service.saving);

		// Running the saver and delivering SAVED clears the flag again.
		finish(startHelper(saver));
		// Without a FILENAME extra the service uses its default file name.
		assertEquals("torvevio.qadima.zaman_cache.dat", broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(application.getFileStreamPath("torvevio.qadima.zaman_cache.dat").exists());
		assertFalse(service.saving);
	}

	@Test
	public void loadCacheTakesTheSavedMapAsTheCache() throws Exception {
		service.setFilePath("u1", "/music/u1.mp3");
		service.setDownloaded("u1", true);
		command(command("SAVE_CACHE", "FILENAME", "a.dat"));
		runStartedServices();
		// Set after the save, so the file does not hold it, and loading must drop it.
		service.setStatus("after-save", eCacheStatus.QUEUED);

		command(command("LOAD_CACHE", "FILENAME", "a.dat"));
		runStartedServices();
		assertEquals("a.dat", broadcasts("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("a.dat", service.cacheFileName);
		assertEquals("/music/u1.mp3", service.getFilePath("u1"));
		assertTrue(service.isCached("u1"));
		// The loaded map replaces the current one rather than merging into it.
		assertFalse(service.containsItem("after-save"));

		// The loaded map tells the service of its changes too.
		service.setStatus("u1", eCacheStatus.READY);
		// Index 1, since the first STATUS_CHANGE was the QUEUED of after-save.
		assertEquals("READY", broadcasts("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadRules() throws Exception {
		// A file that was never saved loads as an empty cache.
		service.setStatus("u1", eCacheStatus.READY);
		command(new Intent(ACTION + "LOAD_CACHE"));
		runStartedServices();
		assertEquals("torvevio.qadima.zaman_cache.dat", service.cacheFileName);
		assertFalse(service.containsItem("u1"));

		// A repeat request for the file that is loading is dropped.
		command(command("LOAD_CACHE", "FILENAME", "b.dat"));
		// The duplicate must start no second loader.
		command(command("LOAD_CACHE", "FILENAME", "b.dat"));
		Intent loader = shadowOf(application).getNextStartedService();
		assertNull(shadowOf(application).getNextStartedService());

		// A result for another file is ignored.
		AudioCacheMap other = new AudioCacheMap();
		other.setStatus("u9", eCacheStatus.READY);
		// LOADED for c.dat while b.dat is loading; the service must neither adopt the map nor
		// change cacheFileName.
		application.sendBroadcast(new Intent("torvevio.qadima.zaman.AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", "c.dat").putExtra(EXTRA + "AUDIO_CACHE", other));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.containsItem("u9"));
		assertEquals("torvevio.qadima.zaman_cache.dat", service.cacheFileName);

		// Only now does the b.dat loader run, and its LOADED is accepted.
		finish(startHelper(loader));
		assertEquals("b.dat", service.cacheFileName);
	}

	@Test
	public void switchCacheSavesTheCurrentFileThenLoadsTheOther() throws Exception {
		// The first switch and whatever it starts run to the end before an item is added to
		// first.dat's map.
		service.switchCache("first.dat");
		runStartedServices();
		service.setStatus("u1", eCacheStatus.READY);

		// Switching away first saves the current map under its own file name; the test checks the
		// save request before letting it run.
		service.switchCache("second.dat");
		Intent saver = shadowOf(application).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertEquals("first.dat", saver.getStringExtra(EXTRA + "FILENAME"));
		finish(startHelper(saver));
		// Delivering SAVED lets the service go on to load second.dat, which runStartedServices
		// then runs.
		runStartedServices();

		assertEquals("second.dat", service.cacheFileName);
		assertFalse(service.containsItem("u1"));
		// Switching back loads first.dat, which the earlier save wrote with u1 READY.
		service.switchCache("first.dat");
		runStartedServices();
		assertEquals(eCacheStatus.READY, service.getStatus("u1"));
	}

	@Test
	public void theMapSurvivesTheParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setFilePath("u1", "/music/u1.mp3");
		map.setProgressAndStatus("u1", 100, eCacheStatus.DOWNLOADED);
		map.setDownloaded("u1", true);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so CREATOR reads from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("/music/u1.mp3", copy.getFilePath("u1"));
		assertEquals(100, copy.getCacheItem("u1").getProgress());
		assertEquals(eCacheStatus.DOWNLOADED, copy.getStatus("u1"));
		assertTrue(copy.isCached("u1"));
	}

	// Downloads and deletes.

	@Test
	public void downloadFetchesTheFileThenFindsItInTheCache() throws Exception {
		String uri = uri("/lesson.mp3");
		command(command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
		// QUEUED is set as soon as the command arrives, before any helper runs.
		assertEquals(eCacheStatus.QUEUED, service.getStatus(uri));
		runStartedServices();

		assertEquals(uri, broadcasts("DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
		Intent downloaded = broadcasts("DOWNLOADED").get(0);
		assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		assertEquals(service.getFilePath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(eCacheStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));

		// A second request without overwrite starts nothing, answers ALREADY_IN_CACHE and marks
		// the item READY.
		assertTrue(service.download(uri, false, false));
		assertNull(shadowOf(application).getNextStartedService());
		assertEquals(service.getFilePath(uri), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(eCacheStatus.READY, service.getStatus(uri));

		// With overwrite the file is fetched again and replaced.
		audio = "ID3 second recording".getBytes();
		// Overwrite fetches again, so the file must now hold the second recording.
		assertTrue(service.download(uri, true, false));
		runStartedServices();
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
	}

	@Test
	public void cancelStopsARunningDownloadAndOneQueuedBehindIt() throws Exception {
		String uri = uri("/slow.mp3");
		service.download(uri, false, false);
		// One downloader instance gets every later intent, so they share its worker thread and its
		// cancel set.
		ServiceController<? extends IntentService> downloader = startHelper(shadowOf(application).getNextStartedService());
		// Waits until the server has sent the first chunk, so the transfer is mid-body.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		// Delivers DOWNLOADING, which moves the item's status.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(eCacheStatus.DOWNLOADING, service.getStatus(uri));

		String queued = uri("/lesson.mp3");
		service.download(queued, false, false);
		assertEquals(eCacheStatus.QUEUED, service.getStatus(queued));
		// Queued on the same worker, behind the slow transfer that is still blocked.
		downloader.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);

		// The cancels go through the downloader's startCommand, so its onStartCommand marks both
		// URIs before the worker reads further.
		service.cancelDownload(queued);
		service.cancelDownload(uri);
		for (int startId = 3; startId <= 4; startId++) {
			Intent cancel = shadowOf(application).getNextStartedService();
			assertEquals("torvevio.qadima.zaman.FileDownloader.action.CANCEL", cancel.getAction());
			downloader.withIntent(cancel).startCommand(0, startId);
		}
		// Releases the server; the next chunk read sees the mark, and the queued download finds
		// its mark before starting.
		slowGoOn.countDown();
		// Runs the rest of the queue, including the CANCEL intents that clear the marks, and
		// delivers every result.
		finish(downloader);

		assertEquals(eCacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		// The partial bytes of the cancelled transfer are deleted too.
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
		assertEquals(eCacheStatus.CANCELLED, service.getStatus(queued));
		assertFalse(new File(service.getFilePath(queued)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
		String uri = uri("/lesson.mp3");
		download(uri);
		File file = new File(service.getFilePath(uri));
		// DELETE hands the file to DeleteFileTask, so the test must wait for AsyncTask's executor.
		command(command("DELETE", "FROM_URI", uri));
		// AsyncTask runs its work on a serial executor; what follows it there runs once it is done.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		// Runs the onPostExecute posted to the main thread, which resets the item and broadcasts
		// DELETED.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(file.exists());
		assertEquals(file.getPath(), broadcasts("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(service.isCached(uri));
		assertEquals(eCacheStatus.READY, service.getStatus(uri));
	}

	@Test
	public void failedDownloadsReportTheirErrorAndLeaveNoFile() throws Exception {
		String page = uri("/page.mp3");
		// /page.mp3 answers text/html, which the test expects the service to list as unacceptable,
		// so the download fails.
		download(page);
		Intent error = broadcasts("ERROR").get(0);
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		// The message argument shows the actual ERROR_MESSAGE if the assertion fails.
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(eCacheStatus.ERROR, service.getStatus(page));
		assertFalse(new File(service.getFilePath(page)).exists());

		String missing = uri("/missing.mp3");
		// A 404 fails before any body is written, so no file and no cached flag.
		download(missing);
		assertTrue(broadcasts("ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(service.isCached(missing));
		assertSame(eCacheStatus.ERROR, service.getStatus(missing));
	}
}
