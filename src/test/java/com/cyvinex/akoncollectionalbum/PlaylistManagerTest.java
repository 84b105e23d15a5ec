/*
 * Runs every playlist manager through one suite, once per screen name, driving its LOAD, EXPAND,
 * SAVE and CANCEL intents and checking the broadcasts it sends back. The manager class is found by
 * name, and its static methods are called by reflection. setUp registers a local receiver that
 * records each broadcast in arrival order. It also clears the static current playlist, so no test
 * sees another's state. A test drives the service with run, which idles the main looper so that
 * queued broadcasts reach the list. It then checks the newest broadcast with last, and both the
 * broadcast status and the stored status with assertStatus.
 */
package com.cyvinex.akoncollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each playlist manager's LOAD, EXPAND, SAVE and CANCEL, through its own intents and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Unlike the actions and broadcasts, extra keys carry no screen name, so all six managers
	 * share them.
	 */
	private static final String EXTRA = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		List<Object[]> managers = new ArrayList<>();
		// Each name yields one test run; "Audio471013" loads
		// com.cyvinex.akoncollectionalbum.Audio471013_PlaylistManager in setUp.
		for (String screen : new String[] {"Audio471013", "Audio472452", "Audio472455", "Audio472457", "Audio472459", "Audio472461"}) {
			managers.add(new Object[] {screen});
		}
		return managers;
	}

	private final String screen;
	private Class<? extends IntentService> manager;
	private Application app;
	/**
	 * Filled by the receiver from setUp in delivery order, which the tests read as a history:
	 * get(0) is the first broadcast and last() the newest.
	 */
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Lets broadcasts that carry the default category still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The cast makes the varargs array hold one null; a bare null would pass a null array, and
		// call would fail on args.length.
		call("setCurrentPlaylist", (Object) null);
	}

	/**
	 * For "Audio472452" this gives "com.cyvinex.akoncollectionalbum.Audio472452.PlaylistManager.",
	 * followed by "action." or "broadcast." and a name.
	 */
	private String prefix() {
		return "com.cyvinex.akoncollectionalbum." + screen + ".PlaylistManager.";
	}

	private Object call(String name, Object... args) throws Exception {
		// Picks the first declared method whose name and argument count match, without checking
		// types, and invokes it with a null receiver, so only static methods work here.
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Intent intent(String action) {
		return new Intent(prefix() + "action." + action, null, app, manager);
	}

	/** Runs the intents through one service instance as the host does, CANCEL by onStartCommand first. */
	private void run(Intent... intents) throws Exception {
		// Each call builds a fresh service instance, so a CANCEL affects only the intents passed
		// in the same call.
		IntentService service = Robolectric.buildIntentService(manager).create().get();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (Intent intent : intents) {
			if (intent.getAction().endsWith("CANCEL")) {
				service.onStartCommand(intent, 0, 1);
			} else {
				handle.invoke(service, intent);
			}
		}
		// The intents are handled on the test thread, but local broadcasts reach receivers only
		// once the main looper runs, so received stays empty until this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast) {
		// Throws IndexOutOfBoundsException when nothing was broadcast, which also fails the test.
		Intent intent = received.get(received.size() - 1);
		assertEquals(prefix() + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private void assertStatus(PlaylistStatus status, Intent intent) throws Exception {
		assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
		// The status must match in both places: the broadcast extra and what the manager reads
		// back from storage for the application.
		assertEquals(status, call("readStatus", app));
	}

	private static Playlist playlist() {
		Playlist playlist = new Playlist("album-id", "Album");
		playlist.description = "described";
		playlist.tracks.add(new AudioItem("http://localhost:8080/a.mp3", "A", "first", "mp3"));
		return playlist;
	}

	private Intent expand(String filename) {
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void savedPlaylistLoads() throws Exception {
		call("setCurrentPlaylist", playlist());
		// The file is written from the static current playlist set on the line above.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
		assertEquals(PlaylistStatus.SAVED, call("readStatus", app));
		// Clearing the playlist makes the load below prove that the data came from the file and
		// not from memory.
		call("setCurrentPlaylist", (Object) null);

		run((Intent) call("createLoadIntent", app, "p.json"));
		assertEquals("album-id", last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals("Album", loaded.title);
		assertEquals("http://localhost:8080/a.mp3", loaded.tracks.get(0).key);
		// A file that was just saved and loaded without a maximum age reports FRESH.
		assertEquals(PlaylistStatus.FRESH, call("readStatus", app));
		assertFalse((Boolean) call("isExpanding", app));
	}

	@Test
	public void loadReportsMissingStaleUnreadableAndNamelessFiles() throws Exception {
		run((Intent) call("createLoadIntent", app, "missing.json"));
		assertStatus(PlaylistStatus.NOT_FOUND, last("PLAYLIST_NOT_LOADED"));

		try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
			// The timestamp is 1000 ms after the epoch; with a 60000 ms maximum age, the file is
			// far too old and the load reports STALE.
			out.write("{\"timestamp\":1000,\"id\":\"old\",\"tracks\":[]}".getBytes("UTF-8"));
		}
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertStatus(PlaylistStatus.STALE, last("PLAYLIST_NOT_LOADED"));

		try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		run((Intent) call("createLoadIntent", app, "bad.json"));
		assertStatus(PlaylistStatus.ERROR_LOADING, last("PLAYLIST_NOT_LOADED"));

		// An empty file name is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED, and
		// leaves no current playlist.
		run((Intent) call("createLoadIntent", app, ""));
		assertStatus(PlaylistStatus.ERROR_LOADING, last("ERROR"));
		assertNull(call("getCurrentPlaylist"));
	}

	@Test
	public void expandReplacesTheCurrentPlaylistAndSavesIt() throws Exception {
		call("setCurrentPlaylist", new Playlist(screen, screen));
		run(expand("expanded.json"));
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		// Expansion broadcasts first, with the ID of the playlist set above, and the save
		// requested by SAVE_AFTER_EXPANDING broadcasts last.
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(screen, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		last("PLAYLIST_SAVED");
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[0], expanded.tracks.get(0).title);
		// The expanded playlist is the same object that AudioService holds.
		assertSame(expanded, AudioService.playlist);
		assertTrue(new File(app.getFilesDir(), "expanded.json").isFile());
	}

	@Test
	public void expandAndSaveWithoutPlaylistFail() throws Exception {
		// setUp left no current playlist, so both EXPAND and SAVE end in ERROR.
		run(expand("x.json"));
		assertStatus(PlaylistStatus.ERROR_EXPANDING, last("ERROR"));
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
		assertStatus(PlaylistStatus.ERROR_SAVING, last("ERROR"));
	}

	@Test
	public void cancelEndsLoadAndExpansion() throws Exception {
		call("setCurrentPlaylist", playlist());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p.json"));
		// CANCEL reaches the service before the load in the same instance, so the load ends as
		// CANCELLED_LOADING.
		run(intent("CANCEL"), (Intent) call("createLoadIntent", app, "p.json"));
		assertStatus(PlaylistStatus.CANCELLED_LOADING, last("ERROR"));

		received.clear();
		// The empty file name is never used, because expansion is cancelled before it would save.
		// The current playlist keeps the ID from playlist().
		run(intent("CANCEL"), expand(""));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("album-id", ((Playlist) call("getCurrentPlaylist")).id);
	}
}
