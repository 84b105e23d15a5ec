/*
 * Runs six album screens through the same tests, one parameterized run per screen. Each test
 * starts a screen with Robolectric, then pumps the intent services it starts and the main looper
 * until the three shipped tracks are listed and the playlist file is written. A loopback
 * HttpServer, set up before each test, serves a 200-byte file that ends in a 128-byte tag and a
 * 300-byte file of zeros, and counts every request in hits. Tests point a track's key at that
 * server, tap its row and wait for the details dialog or a toast. After each test every started
 * activity is destroyed, then the server stops.
 */
package com.cyvinex.akoncollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each album screen, started as the launcher starts it, with its playlist manager run for real
 * and its tracks served by a local HttpServer.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreensTest {
	/**
	 * The name pattern puts each screen's class into its test names. The second value is the line
	 * that the details dialog must show after the album line for that screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audio471013.class, "Comment: "}, {Audio472452.class, "Comment: "},
				{Audio472455.class, "Year: 2001"}, {Audio472457.class, "Comment: Tag note"},
				{Audio472459.class, "Genre: 17"}, {Audio472461.class, "Comment: Tag note"}});
	}

	private final Class<? extends AlbumActivity> screen;
	/** The line of dialog 2 that shows the screen's fourth field of the tag */
	private final String fourthLine;
	/**
	 * Every activity controller built in a test, so that stop can destroy each one.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();
	/**
	 * The action of each service intent that the await loop has run, in order. Tests clear it so
	 * that only later starts are counted.
	 */
	private final List<String> actions = new ArrayList<>();
	/**
	 * Incremented on the server's handler thread and read on the test thread, which is why the
	 * counter is atomic. It includes 404 answers.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;

	public AlbumScreensTest(Class<? extends AlbumActivity> screen, String fourthLine) {
		this.screen = screen;
		this.fourthLine = fourthLine;
	}

	@Before
	public void serve() throws Exception {
		// The fields follow the ID3v1 layout. "TAG" sits at 72, the 30-byte title at 75, the
		// artist at 105, the album at 135, the 4-byte year at 165, the comment from 169 and the
		// genre byte at 199. Bytes that are not set stay zero, so every text field is zero-padded.
		byte[] tagged = new byte[200]; // 72 bytes of audio, then the 128-byte tag
		put(tagged, 72, "TAG");
		put(tagged, 75, "Tag title");
		put(tagged, 105, "Tag artist");
		put(tagged, 135, "Tag album");
		put(tagged, 165, "2001");
		put(tagged, 169, "Tag note");
		tagged[199] = 17;
		Map<String, byte[]> files = new HashMap<>();
		files.put("/tagged.mp3", tagged);
		// Its last 128 bytes are all zero, so no tag marker is found where a tag would start.
		files.put("/notag.mp3", new byte[300]);
		// Port 0 lets the system pick a free port, which tap reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A path that is not in the map gets a 404 with no body (length -1). The missing-file
			// test relies on this.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		for (ActivityController<?> controller : started) {
			controller.destroy();
		}
		server.stop(0);
	}

	private static void put(byte[] data, int offset, String text) {
		// ISO-8859-1 maps each character to one byte, so the offsets above count characters one to
		// one.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, data, offset, bytes.length);
	}

	/** Starts the screen and waits until it lists its three tracks, saved in its playlist file */
	private AlbumActivity start() throws Exception {
		// setup drives the activity through create, start and resume, as a launch would.
		ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(screen).setup();
		started.add(controller);
		AlbumActivity activity = controller.get();
		// The file name is the screen's simple class name plus _playlist.json, for example
		// Audio472455_playlist.json.
		File playlistFile = new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json");
		// Waits for both three rows and a non-empty file. A test that starts a second screen then
		// finds the saved playlist.
		await(() -> list(activity).getCount() == 3 && playlistFile.length() > 0);
		return activity;
	}

	private static ListView list(AlbumActivity activity) {
		return activity.findViewById(R.id.track_list);
	}

	/** Points the track at the local server and taps its row */
	private void tap(AlbumActivity activity, int position, String path) {
		activity.getCurrentPlaylist().tracks.get(position).key =
				"http://127.0.0.1:" + server.getAddress().getPort() + path;
		// With a null view, performItemClick still fires the list's item click listener for that
		// position and id.
		list(activity).performItemClick(null, position, position);
	}

	/** The message of dialog 2 when it is the dialog showing last, else null */
	private static String details() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded explicitly. Only a showing
		// AlertDialog that is not a progress dialog counts as the details dialog.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
	}

	/** Runs the playlist managers the screens start, and the main looper, until done */
	private void await(BooleanSupplier done) throws Exception {
		// At most 500 rounds of about 10 ms each, so roughly five seconds plus work time, before
		// the final assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Intent next;
			// Drains every queued service start. Each intent runs synchronously on a freshly built
			// IntentService, and a service started during handleIntent is picked up by the same
			// loop.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				actions.add(next.getAction());
				Robolectric.buildIntentService(Class.forName(next.getComponent().getClassName())
						.asSubclass(IntentService.class), next).create().handleIntent();
			}
			// The sleep gives work on other threads, such as the server, time to progress. idle
			// then runs posted main-thread callbacks such as list updates and dialogs.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails if all rounds ran out before the condition held.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void firstStartListsAndSavesShippedTracksNextStartLoadsThem() throws Exception {
		AlbumActivity first = start();
		String[] titles = first.getResources().getStringArray(R.array.track_titles);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], list(first).getItemAtPosition(i));
		}
		// The last service action of the first start must end in action.EXPAND. The whole list is
		// printed if it does not.
		assertTrue(actions.toString(), actions.get(actions.size() - 1).endsWith("action.EXPAND"));
		actions.clear();
		AlbumActivity next = start();
		assertEquals(titles[2], list(next).getItemAtPosition(2));
		// The second start must send exactly one service intent, a LOAD that reads the file the
		// first start saved.
		assertEquals(1, actions.size());
		assertTrue(actions.get(0).endsWith("action.LOAD"));
	}

	@Test
	public void playlistErrorShowsToast() throws Exception {
		// The playlist can't be saved: a folder takes its file's name.
		File playlistFile = new File(RuntimeEnvironment.getApplication().getFilesDir(),
				screen.getSimpleName() + "_playlist.json");
		// The folder has to exist before the screen starts, so that the first save already fails.
		assertTrue(playlistFile.mkdirs());
		started.add(Robolectric.buildActivity(screen).setup());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast text is the playlist_error string formatted with ERROR_SAVING.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.playlist_error, "ERROR_SAVING"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapDownloadsTrackChecksItsRowAndShowsItsTagNextTapShowsNextTrack() throws Exception {
		AlbumActivity activity = start();
		tap(activity, 0, "/tagged.mp3");
		// A second tap on the same row while the download runs must not start another request,
		// which is why hits stays at 1.
		list(activity).performItemClick(null, 0, 0); // ignored while the request runs
		await(() -> details() != null);
		assertEquals(1, hits.get());
		assertTrue(list(activity).isItemChecked(0));
		assertFalse(list(activity).isItemChecked(1));
		String details = details();
		// For the tagged file, the artist and album from the tag are followed by the screen's
		// fourth line, each on its own line. The message ends with the track's path.
		assertTrue(details, details.contains("\nArtist: Tag artist\nAlbum: Tag album\n" + fourthLine + "\n"));
		assertTrue(details, details.endsWith("/tagged.mp3"));
		// OK closes it; the next track's dialog 2 shows that track's details, not these.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(activity, 1, "/notag.mp3");
		await(() -> details() != null);
		// All tag values start with "Tag ", so none of them may appear in the untagged file's
		// dialog.
		assertTrue(details(), details().endsWith("/notag.mp3") && !details().contains(": Tag "));
	}

	@Test
	public void failedDownloadShowsStoredText() throws Exception {
		AlbumActivity activity = start();
		tap(activity, 1, "/missing.mp3");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// A 404 shows the track's key, the server URL, as the toast text.
		assertEquals(activity.getCurrentPlaylist().tracks.get(1).key, ShadowToast.getTextOfLatestToast());
		// The failed download leaves no temporary .part file behind.
		assertFalse(new File(activity.getFilesDir(), "missing.mp3.part").exists());
		// A file that can't be written: its temporary file is taken by a folder.
		assertTrue(new File(activity.getFilesDir(), "tagged.mp3.part").mkdir());
		ShadowToast.reset();
		tap(activity, 1, "/tagged.mp3");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(new File(activity.getFilesDir(), "tagged.mp3").getPath(), ShadowToast.getTextOfLatestToast());
		// Row 1 stays unchecked after either failure.
		assertFalse(list(activity).isItemChecked(1));
	}

	@Test
	public void untaggedFileShowsTrackDetailsUnreadableFileShowsError() throws Exception {
		AlbumActivity activity = start();
		tap(activity, 0, "/notag.mp3");
		await(() -> details() != null);
		// A file with no tag shows empty artist and album fields, with nothing after the colon.
		assertTrue(details(), details().contains("\nArtist: \nAlbum: \n"));
		assertTrue(details(), details().endsWith("/notag.mp3"));
		// A file that can't be read: a folder stands in its place, so nothing is downloaded.
		assertTrue(new File(activity.getFilesDir(), "folder.mp3").mkdir());
		tap(activity, 2, "/folder.mp3");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Only the first tap reached the server. The folder tap made no request.
		assertEquals(1, hits.get());
		// The error ended the request: the next tap is taken.
		ShadowToast.reset();
		list(activity).performItemClick(null, 2, 2);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
	}
}
