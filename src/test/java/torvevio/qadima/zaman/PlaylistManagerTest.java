/*
 * Runs every playlist manager service under Robolectric, once per manager class, and checks what
 * its SAVE, LOAD, EXPAND and CANCEL intents do. Each test sets the manager's static current
 * playlist by reflection and queues intents through a service controller. It then idles the
 * service's worker looper so the intents are handled in order, and inspects the broadcasts the
 * application recorded, the status the manager stores in shared preferences and the current
 * playlist. The current playlist and saved files persist between runs within one test, while
 * recorded broadcasts are cleared after each run.
 */
package torvevio.qadima.zaman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every playlist manager, started through its intents as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra keys share this prefix for every manager, unlike actions and broadcasts, which carry
	 * the manager's name.
	 */
	private static final String EXTRA = "torvevio.qadima.zaman.PlaylistManager.extra.";
	/**
	 * Every name needs a matching getter on Playlist, since property() derives it, as "year" gives
	 * getYear.
	 */
	private static final List<String> PROPERTIES = Arrays.asList("settings", "order", "flags", "category", "language",
			"image", "artwork", "type", "version", "duration", "locale", "metadata", "details", "options", "author",
			"filter", "ordering", "limit", "artist", "year");

	/**
	 * Each manager with what its EXPAND keeps of the current playlist: "tracks" for its tracks,
	 * "description", and the properties it copies.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row lists, space separated, the manager numbers that share one keep list. The first
		// row gives Audio66822 and Audio66828, which must both keep the original tracks and the
		// settings, order and flags properties, and drop the description and every other property.
		String[][] keeps = {
				{ "66822 66828", "tracks settings order flags" },
				{ "66841 66846", "description category language image" },
				{ "66847 66850", "description artwork type version" },
				{ "66860 66890", "tracks duration description locale" },
				{ "66929 66931", "tracks settings metadata details" },
				{ "66934 66936", "description metadata flags options" },
				{ "66954 66956", "description author category image" },
				{ "66957 66963", "tracks filter ordering limit" },
				{ "66964 66978", "description artist year artwork" } };
		List<Object[]> managers = new ArrayList<Object[]>();
		for (String[] row : keeps) {
			for (String number : row[0].split(" ")) {
				managers.add(new Object[] { "Audio" + number, Arrays.asList(row[1].split(" ")) });
			}
		}
		return managers;
	}

	private final String name;
	private final List<String> keeps;
	private final Class<? extends IntentService> managerClass;
	private final Application application = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String name, List<String> keeps) throws ClassNotFoundException {
		this.name = name;
		this.keeps = keeps;
		// A number with no such class fails the constructor, and with it every test for that
		// parameter; the cast is unchecked, so it does not verify the class.
		this.managerClass = (Class<? extends IntentService>) Class.forName("torvevio.qadima.zaman." + name + "_PlaylistManager");
	}

	private Intent action(String action) {
		// For Audio66822 and SAVE this yields
		// torvevio.qadima.zaman.Audio66822.PlaylistManager.action.SAVE.
		return new Intent("torvevio.qadima.zaman." + name + ".PlaylistManager.action." + action);
	}

	/** Start one manager with these intents in turn, wait for its worker and return what it broadcast. */
	private List<Intent> run(Intent... intents) {
		// A new service instance is built for every run, so anything a test expects to survive
		// between runs must be held outside the instance, as the static current playlist and the
		// stored status are.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass).create();
		for (int i = 0; i < intents.length; i++) {
			// Start ids count from 1 in intent order, and each call only queues the intent for the
			// worker.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// IntentService handles intents on the looper kept in its private mServiceLooper field;
		// idling it runs every queued intent before the broadcasts are read.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		// Copying before clearing keeps this run's broadcasts, and clearing leaves the next run
		// only its own.
		List<Intent> broadcasts = new ArrayList<Intent>(shadowOf(application).getBroadcastIntents());
		shadowOf(application).clearBroadcastIntents();
		return broadcasts;
	}

	private void assertBroadcast(List<Intent> broadcasts, String event, String status) {
		// Only the last broadcast is checked, and an empty list throws; success events carry no
		// STATUS extra, so their expected status is null.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals("torvevio.qadima.zaman." + name + ".PlaylistManager.broadcast." + event, last.getAction());
		assertEquals(status, last.getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Calls, as static, the first declared method named either name or alias, without checking
	 * parameter types, so the arguments must fit whichever method matches; if none matches it
	 * throws NoSuchMethodException with the first name. This name parameter hides the field.
	 */
	private Object callStatic(String name, String alias, Object... args) throws Exception {
		for (Method method : managerClass.getDeclaredMethods()) {
			if (method.getName().equals(name) || method.getName().equals(alias)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Playlist current() throws Exception {
		return (Playlist) callStatic("getCurrentPlaylist", "getPlaylist");
	}

	private void setCurrent(Playlist playlist) throws Exception {
		callStatic("setCurrentPlaylist", "setPlaylist", playlist);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) callStatic("readStatus", "getStatus", (ContextWrapper) application);
	}

	private static Playlist source() {
		// One track and all twenty properties, each value derived from its own name, so a property
		// copied into the wrong slot fails the comparison.
		PlaylistExpander expander = new PlaylistExpander("pl-7", "Evening")
				.withDescription("Lessons to listen to")
				.withTracks(new String[] { "intro.mp3" }, new String[] { "Intro" }, new String[] { "Welcome" }, new String[] { "audio" });
		for (String property : PROPERTIES) {
			expander.with(new Playlist.Property(property, property + " of pl-7"));
		}
		return expander.build();
	}

	private static String property(Playlist playlist, String property) throws Exception {
		// For "category" this builds getCategory.
		String getter = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		Playlist.Property value = (Playlist.Property) Playlist.class.getMethod(getter).invoke(playlist);
		// The getter must return a Property carrying its own name even when the value is null,
		// since a null Property throws here.
		assertEquals(property, value.name);
		return value.value;
	}

	private static List<String> files(Playlist playlist) {
		List<String> files = new ArrayList<String>();
		for (Playlist.Track track : playlist.getTracks()) {
			// Each track becomes file|title|description|type, so track lists compare by value and
			// in order.
			files.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
		}
		return files;
	}

	@Test
	public void savedPlaylistLoadsBackWhole() throws Exception {
		Playlist saved = source();
		setCurrent(saved);
		assertBroadcast(run(action("SAVE").putExtra(EXTRA + "FILENAME", "evening.pl")), "PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist makes the assertions below read what came back from the
		// file.
		setCurrent(null);
		List<Intent> broadcasts = run(action("LOAD").putExtra(EXTRA + "FILENAME", "evening.pl"));
		assertBroadcast(broadcasts, "PLAYLIST_LOADED", null);
		assertEquals("evening.pl", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		// A successful load stores FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = current();
		assertEquals("pl-7", loaded.getId());
		assertEquals("Evening", loaded.getName());
		assertEquals("Lessons to listen to", loaded.getDescription());
		assertEquals(files(saved), files(loaded));
		for (String property : PROPERTIES) {
			assertEquals(property + " of pl-7", property(loaded, property));
		}
	}

	@Test
	public void loadTellsStaleMissingAndUnnamedFilesApart() throws Exception {
		setCurrent(source());
		run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.pl"));
		setCurrent(null);
		// The wait makes the file older than the 10 ms limit used next.
		Thread.sleep(20);

		assertBroadcast(run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)),
				"PLAYLIST_NOT_LOADED", "STALE");
		// A maximum age of zero must still load the file, however old it is.
		assertBroadcast(run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)),
				"PLAYLIST_LOADED", null);
		// The load above set a current playlist, which the final assertNull needs gone.
		setCurrent(null);
		// A missing file is a not-loaded event with NOT_FOUND, while an empty filename is an ERROR
		// event.
		assertBroadcast(run(action("LOAD").putExtra(EXTRA + "FILENAME", "never-saved.pl")), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
		assertBroadcast(run(action("LOAD").putExtra(EXTRA + "FILENAME", "")), "ERROR", "ERROR_LOADING");
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertNull(current());
	}

	@Test
	public void expandAddsTheResourceTracksAndSaves() throws Exception {
		Playlist before = source();
		setCurrent(before);
		List<Intent> broadcasts = run(action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.pl")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// The expand event comes first and carries the playlist id; the save requested by
		// SAVE_AFTER_EXPANDING comes last.
		assertEquals("torvevio.qadima.zaman." + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("pl-7", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast(broadcasts, "PLAYLIST_SAVED", null);

		Playlist expanded = current();
		assertEquals("pl-7", expanded.getId());
		assertEquals("Evening", expanded.getName());
		assertEquals(keeps.contains("description") ? "Lessons to listen to" : null, expanded.getDescription());
		// The original intro track is expected only when the manager keeps tracks, followed by the
		// three resource tracks in order, so Audio66822 should end with four tracks and Audio66841
		// with three.
		List<String> tracks = new ArrayList<String>(keeps.contains("tracks") ? files(before) : new ArrayList<String>());
		tracks.addAll(Arrays.asList("lesson01.mp3|Lesson 1|First lesson|audio", "lesson02.mp3|Lesson 2|Second lesson|audio",
				"lesson03.mp3|Lesson 3|Third lesson|audio"));
		assertEquals(tracks, files(expanded));
		for (String property : PROPERTIES) {
			// The property name is the failure message, so a mismatch names the property.
			assertEquals(property, keeps.contains(property) ? property + " of pl-7" : null, property(expanded, property));
		}
		assertTrue(application.getFileStreamPath("expanded.pl").exists());
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylist() throws Exception {
		setCurrent(null);
		// With no current playlist both EXPAND and SAVE end in ERROR, and SAVE writes no file.
		assertBroadcast(run(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)), "ERROR", "ERROR_EXPANDING");
		assertBroadcast(run(action("SAVE").putExtra(EXTRA + "FILENAME", "nothing.pl")), "ERROR", "ERROR_SAVING");
		assertFalse(application.getFileStreamPath("nothing.pl").exists());
		setCurrent(source());
		// An empty filename fails SAVE even when a playlist is present.
		assertBroadcast(run(action("SAVE").putExtra(EXTRA + "FILENAME", "")), "ERROR", "ERROR_SAVING");
	}

	@Test
	public void cancelEndsTheLoadAndExpandThatFollow() throws Exception {
		setCurrent(source());
		run(action("SAVE").putExtra(EXTRA + "FILENAME", "cancelled.pl"));
		// All three intents go to one service and are handled in order; CANCEL broadcasts nothing
		// itself, so only the two cancelled results appear.
		List<Intent> broadcasts = run(action("CANCEL"), action("LOAD").putExtra(EXTRA + "FILENAME", "cancelled.pl"),
				action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files));
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		// The cancelled load leaves the saved source as current, so the cancelled expand still
		// reports pl-7.
		assertEquals("pl-7", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(2, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals("pl-7", current().getId());
	}

	@Test
	public void expandWithoutEveryArrayFails() throws Exception {
		setCurrent(source());
		// TRACK_TYPES_RES_ID is left out, so expanding must fail.
		List<Intent> broadcasts = run(action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions));
		assertBroadcast(broadcasts, "ERROR", "ERROR_EXPANDING");
		assertEquals("pl-7", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		// A fresh source() has equal tracks, so this shows the failed expand left the current
		// tracks unchanged.
		assertEquals(files(source()), files(current()));
	}

	@Test
	public void statusHelpersReadTheStoredStatus() throws Exception {
		// The managers keep their status in shared preferences of this name, under key STATUS, as
		// the enum constant's name.
		String prefs = "torvevio.qadima.zaman." + name + ".PlaylistManager";
		// Nothing is stored yet in a new test, which reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		// Rows follow statuses and columns are isExpanding, isLoadingOrExpanding and
		// isSavingOrExpanding, so EXPANDING counts for all three, LOADING only for the second,
		// SAVING only for the third and EXPANDED for none.
		boolean[][] expected = { { true, true, true }, { false, true, false }, { false, false, true }, { false, false, false } };
		PlaylistStatus[] statuses = { PlaylistStatus.EXPANDING, PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDED };
		for (int i = 0; i < statuses.length; i++) {
			// commit writes synchronously, so the status read right after sees the new value.
			application.getSharedPreferences(prefs, 0).edit().putString("STATUS", statuses[i].name()).commit();
			assertEquals(statuses[i], status());
			assertEquals(expected[i][0], callStatic("isExpanding", "isExpanding", application));
			assertEquals(expected[i][1], callStatic("isLoadingOrExpanding", "isLoadingOrExpanding", application));
			assertEquals(expected[i][2], callStatic("isSavingOrExpanding", "isSavingOrExpanding", application));
		}
	}
}
