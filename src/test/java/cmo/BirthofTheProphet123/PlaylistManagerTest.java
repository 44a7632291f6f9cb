/*
 * Runs the same checks against both playlist manager IntentServices through the parameterized
 * runner. Each test sends action intents and inspects the broadcasts recorded since setUp. The
 * manager's static methods are reached by reflection, by name, so one test body serves both
 * classes. Action and broadcast names come from the prefix that each manager reports, while extra
 * keys share the fixed EXTRA prefix.
 */
package cmo.BirthofTheProphet123;

import static cmo.BirthofTheProphet123.AndroidHost.app;
import static cmo.BirthofTheProphet123.AndroidHost.handle;
import static cmo.BirthofTheProphet123.AndroidHost.last;
import static cmo.BirthofTheProphet123.AndroidHost.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers, each driven through its own intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest extends AndroidHost {

	/**
	 * Fixed for both managers, unlike the action and broadcast names, which depend on the
	 * manager's own prefix.
	 */
	private static final String EXTRA = "cmo.BirthofTheProphet123.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.class},
			{Audioplayer_1603436088_26379727d8_PlaylistManager.class}});
	}

	private final Class<? extends IntentService> manager;
	private String prefix;
	private List<Intent> received;

	public PlaylistManagerTest(Class<? extends IntentService> manager) {
		this.manager = manager;
	}

	/**
	 * Takes the first declared method with that name whatever its parameters, so overloads are not
	 * told apart, and invokes it statically. Passing (Playlist) null makes args a one-element
	 * array holding null, not a null array.
	 */
	private Object call(String name, Object... args) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Extras come as key, value pairs, and the value's type picks the putExtra overload. For
	 * example, ("FILENAME", "list", "MAX_AGE_MILLISECS", 0L) adds a String "list" and a long 0.
	 * Any other type is cast to String, and an odd count runs past the array.
	 */
	private Intent intent(String action, Object... extras) {
		Intent intent = new Intent(prefix + "action." + action, null, app(), manager);
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Integer)
				intent.putExtra(EXTRA + extras[i], (int) value);
			else if (value instanceof Long)
				intent.putExtra(EXTRA + extras[i], (long) value);
			else if (value instanceof Boolean)
				intent.putExtra(EXTRA + extras[i], (boolean) value);
			else
				intent.putExtra(EXTRA + extras[i], (String) value);
		}
		return intent;
	}

	/** Runs the intent in a new manager and returns the last broadcast of the given kind. */
	private Intent send(String broadcast, String action, Object... extras) throws Exception {
		Intent intent = intent(action, extras);
		// A fresh service is built for every send, so only static state carries over between
		// sends.
		handle(Robolectric.buildService(manager, intent).create().get(), intent);
		return last(received, prefix + "broadcast." + broadcast);
	}

	@Before
	public void setUp() throws Exception {
		// The prefix must be known before recording, because every broadcast name is built from
		// it.
		prefix = (String) call("getActionPrefix");
		received = record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
			prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		call("setCurrentPlaylist", (Playlist) null);
	}

	@Test
	public void expandsFromResourcesSavesAndLoadsBack() throws Exception {
		call("setCurrentPlaylist", new Playlist("prophet", "Birth of the Prophet"));
		Intent expanded = send("PLAYLIST_EXPANDED", "EXPAND", "FILES_RES_ID", R.array.track_files,
			"TITLES_RES_ID", R.array.track_titles, "DESCRIPTIONS_RES_ID", R.array.track_descriptions,
			"TRACK_TYPES_RES_ID", R.array.track_types, "FILENAME", "list", "SAVE_AFTER_EXPANDING", true);
		assertEquals("prophet", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// The saved broadcast must also have been recorded.
		last(received, prefix + "broadcast.PLAYLIST_SAVED");
		Playlist built = (Playlist) call("getCurrentPlaylist");
		assertArrayEquals(app().getResources().getStringArray(R.array.track_titles), built.titles);
		assertEquals(3, built.fileNames.length);
		// The expanded playlist is the very object AudioService.playlist holds.
		assertSame(built, AudioService.playlist);

		call("setCurrentPlaylist", (Playlist) null);
		// The test expects a max age of 0 not to reject the file that was just saved.
		Intent loaded = send("PLAYLIST_LOADED", "LOAD", "FILENAME", "list", "MAX_AGE_MILLISECS", 0L);

		assertEquals("prophet", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = (Playlist) call("getCurrentPlaylist");
		assertArrayEquals(built.fileNames, playlist.fileNames);
		assertArrayEquals(built.titles, playlist.titles);
		assertArrayEquals(built.descriptions, playlist.descriptions);
		assertArrayEquals(built.trackTypes, playlist.trackTypes);
		assertEquals(PlaylistStatus.FRESH, call("readStatus", app()));
	}

	@Test
	public void loadTellsWhyNoPlaylistCame() throws Exception {
		new Playlist.PlaylistFile(new Playlist("old", "Old")).save(app(), "old");
		// The file ages at least 30 ms before a 10 ms limit is applied, so the expected status is
		// STALE.
		Thread.sleep(30);
		assertEquals("STALE", send("PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "old",
			"MAX_AGE_MILLISECS", 10L).getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", send("PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "none")
			.getStringExtra(EXTRA + "STATUS"));
		try (FileOutputStream out = app().openFileOutput("bad", 0)) {
			out.write("not a playlist".getBytes());
		}
		assertEquals("ERROR_LOADING", send("PLAYLIST_NOT_LOADED", "LOAD", "FILENAME", "bad")
			.getStringExtra(EXTRA + "STATUS"));
		// An empty file name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertEquals("ERROR_LOADING", send("ERROR", "LOAD", "FILENAME", "")
			.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandAndSaveReportTheirErrors() throws Exception {
		// setUp left no current playlist, and no resource ids are sent, so both calls must fail.
		assertEquals("ERROR_EXPANDING", send("ERROR", "EXPAND").getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", send("ERROR", "SAVE", "FILENAME", "list")
			.getStringExtra(EXTRA + "STATUS"));

		call("setCurrentPlaylist", new Playlist("prophet", "Birth of the Prophet"));
		// The same instance gets CANCEL first and then EXPAND, so a cancel held by that service
		// applies to the expand.
		ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
		service.withIntent(intent("CANCEL")).startCommand(0, 1);
		handle(service.get(), intent("EXPAND", "FILES_RES_ID", R.array.track_files));
		// Any broadcast kind counts, as long as its status is CANCELLED_EXPANDING.
		assertTrue(received.stream().anyMatch(broadcast ->
			"CANCELLED_EXPANDING".equals(broadcast.getStringExtra(EXTRA + "STATUS"))));
	}

	@Test
	public void statusChecksReadTheStoredStatus() throws Exception {
		// The preferences file name is the prefix without its last character. The status is stored
		// under STATUS as the enum name.
		SharedPreferences prefs = app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0);
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// commit writes synchronously, so the checks below read the value just stored.
			prefs.edit().putString("STATUS", status.name()).commit();
			// EXPANDING also counts as loading and as saving. LOADING and SAVING each count only
			// for their own check.
			boolean expanding = status == PlaylistStatus.EXPANDING;
			assertEquals(expanding, call("isExpanding", app()));
			assertEquals(expanding || status == PlaylistStatus.LOADING, call("isLoading", app()));
			assertEquals(expanding || status == PlaylistStatus.SAVING, call("isSaving", app()));
		}
	}
}
