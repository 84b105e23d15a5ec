/*
 * Tests AudioCacheService and AudioCacheMap against a loopback HttpServer with four routes. /ok/
 * serves 20000 patterned bytes as audio/mpeg and records each Accept header, /html/ and /fail/
 * answer with the wrong type or a 500, and /slow/ sends half of 32768 bytes and then waits on the
 * release latch. The service is created once per test, and a LocalBroadcastManager receiver
 * collects the cache, downloader and loader broadcasts into received. Tests call the service
 * directly, through onStartCommand or through its binder, and then await a broadcast. await runs
 * pump, which idles the main looper and hands each queued service intent to start, reusing one
 * controller per class.
 */
package com.cyvinex.akoncollectionalbum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's jobs as the app joins them: the service is created by Robolectric, and every
 * service it starts (downloader, saver, loader, updater) is run by the helper pump as the host
 * would, one instance per class, while main-looper broadcasts are delivered. A local HttpServer
 * serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {
	/**
	 * Prefixes that build full action and extra names, for example CACHE + "broadcast." + "SAVED".
	 */
	private static final String CACHE = "com.cyvinex.akoncollectionalbum.AudioCache.";
	private static final String EXTRA = "com.cyvinex.akoncollectionalbum.extra.";
	private static final String DOWNLOADER = "com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.";
	/**
	 * setUp fills it with i % 251. 251 is prime, so the pattern does not line up with power-of-two
	 * buffer sizes, and a misplaced chunk fails the byte comparison.
	 */
	private static final byte[] BODY = new byte[20000];

	/**
	 * Holds the /slow/ handler after its first 16384 bytes until it is counted down. This gives
	 * the cancel test a download that is known to be mid-transfer.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on server threads and read by tests, so a copy-on-write list is used.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	/**
	 * The receiver fills it on the main looper, and await takes entries off it.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Controllers keyed by class name, so a class that is started twice keeps one instance, as on
	 * a device.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Incremented before each startCommand, so the first id given is 1.
	 */
	private int startId;
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) (i % 251);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ok/", ex -> {
			accepts.add(ex.getRequestHeaders().getFirst("Accept"));
			send(ex, 200, "audio/mpeg", BODY);
		});
		// Returns 200 but with text/html, a type that the download must refuse.
		server.createContext("/html/", ex -> send(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/fail/", ex -> send(ex, 500, "text/plain", "failed".getBytes()));
		server.createContext("/slow/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The content length of 32768 is announced up front. The cancel test expects it as the
			// progress notification's maximum.
			ex.sendResponseHeaders(200, 32768);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[16384]);
			out.flush();
			try {
				// Waits at most 10 seconds for the latch and then sends the rest even if nothing
				// released it. An interrupt is ignored.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(new byte[16384]);
			ex.close();
		});
		server.start();

		app = RuntimeEnvironment.getApplication();
		// Only onCreate runs here. Tests start work through direct calls or onStartCommand.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addAction(DOWNLOADER + "PROGRESS");
		filter.addAction(DOWNLOADER + "CANCELLED");
		filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		// An intent that carries CATEGORY_DEFAULT matches only if the filter lists that category.
		// Intents without categories still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/**
	 * LocalBroadcastManager is a static singleton that outlives the test: every receiver goes.
	 */
	@After
	public void tearDown() {
		// Counted down first, so that a /slow/ handler still waiting can send its last bytes and
		// finish.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// Every service that pump started is destroyed too, not only AudioCacheService.
		for (ServiceController<? extends Service> started : running.values()) {
			started.destroy();
		}
		server.stop(0);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The body length is known, so the response is sent with a fixed Content-Length rather
		// than chunked.
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent action(String name) {
		return new Intent(CACHE + "action." + name);
	}

	/**
	 * Hands a started intent to its service, as the host would: one instance per class, created on
	 * its first start, then onStartCommand.
	 */
	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			// The first start of a class builds the service with this intent and runs onCreate.
			// Later starts only swap in the new intent.
			controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			running.put(name, controller);
		} else {
			controller.withIntent(intent);
		}
		// Flags are 0 and the start id is fresh each time, as the system would give them.
		controller.startCommand(0, ++startId);
	}

	/**
	 * Delivers main-looper work and runs the services the app starts until done holds (10 s at most).
	 */
	private void pump(BooleanSupplier done, String what) throws Exception {
		// A ten-second wall-clock deadline. Each round idles the looper and checks done before
		// starting another service, so nothing more is started once the condition holds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// One queued service is started per round, so the broadcasts it posts are delivered
			// and checked before the next one runs.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				start(next);
			} else {
				Thread.sleep(5);
			}
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * @return The first broadcast received with this action (taken off the list)
	 */
	private Intent await(String action) throws Exception {
		// A one-element array lets the lambda hand back the match, since captured locals must be
		// effectively final.
		Intent[] found = new Intent[1];
		pump(() -> {
			for (Intent intent : received) {
				if (intent.getAction().equals(action)) {
					found[0] = intent;
					// Removing the match lets a later await for the same action find the next
					// broadcast, not this one. Returning at once keeps the loop from touching the
					// list after the removal.
					received.remove(intent);
					return true;
				}
			}
			return false;
		}, action);
		return found[0];
	}

	private Notification foregroundNotification(Class<?> cls) {
		return shadowOf(running.get(cls.getName()).get()).getLastForegroundNotification();
	}

	@Test
	public void downloadIntentQueuesFetchesAndSavesTheCache() throws Exception {
		service.selectCache("download.json");
		String uri = url("/ok/track1.mp3");
		service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
		// The status is still QUEUED right after onStartCommand returns, because the downloader
		// only runs once pump starts it.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);

		Intent done = await(CACHE + "broadcast.DOWNLOADED");
		String path = done.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(new File(service.cacheMap.getDirectory(), "track1.mp3").getPath(), path);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertEquals(Collections.singletonList("audio/*"), accepts);
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
		assertEquals(path, service.getFilePath(uri));

		// The batch is over: the cache is saved to its file.
		assertEquals("download.json", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// A fresh map with a null listener reads the saved file back from disk, apart from the
		// service's own copy.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.readFile(app, "download.json");
		assertTrue(saved.isCached(uri));
		assertEquals(path, saved.getPath(uri));
	}

	@Test
	public void secondDownloadThroughBinderIsAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		String uri = url("/ok/track2.mp3");
		assertTrue(bound.enqueueDownload(uri));
		String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

		// A second enqueue of a cached URI still returns true but answers ALREADY_IN_CACHE. No
		// service is queued, foreground is stopped and the server saw only one request.
		assertTrue(bound.enqueueDownload(uri));
		assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, accepts.size());

		service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
		assertEquals(path, await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// Deleting returns the entry to READY instead of removing it.
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
	}

	@Test
	public void cancelDownloadStopsRunningDownloadAndRemovesPartialFile() throws Exception {
		String uri = url("/slow/track3.mp3");
		service.enqueueDownload(uri);
		// DOWNLOADING carries the final path. Data goes to path + ".part" until the download
		// completes.
		String path = await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");
		await(DOWNLOADER + "PROGRESS");
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		// The maximum is the announced Content-Length. Progress is above zero once the first 16384
		// bytes have arrived.
		assertEquals(32768, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertTrue(new File(path + ".part").exists());

		// cancelDownload queues a service intent. It is started by hand before the latch opens, so
		// the cancel is seen while the handler is still blocked.
		service.cancelDownload(uri);
		start(shadowOf(app).getNextStartedService());
		// Opening the latch lets the blocked transfer continue, after which the downloader reports
		// CANCELLED.
		release.countDown();
		await(DOWNLOADER + "CANCELLED");
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(path + ".part").exists());
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void failingOrUnreachableServerGivesError() throws Exception {
		String failing = url("/fail/track4.mp3");
		service.enqueueDownload(failing);
		assertTrue(await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("500"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(failing).status);
		// getFilePath still gives the planned path for a failed item, but no file is there.
		assertFalse(new File(service.getFilePath(failing)).exists());

		// Binding a port and closing it again gives a port that most likely has no listener, so
		// the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/track5.mp3";
		socket.close();
		service.enqueueDownload(unreachable);
		// The error message names the URL that could not be reached.
		assertTrue(await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(unreachable));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(unreachable).status);
	}

	@Test
	public void unacceptableMimeTypeIsRefused() throws Exception {
		String uri = url("/html/track6.mp3");
		service.enqueueDownload(uri);
		assertTrue(await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void selectedCacheIsSavedAndLoadedBack() throws Exception {
		String uri = url("/ok/track7.mp3");
		String early = url("/ok/early.mp3");
		service.setDownloaded(early, true); // before any cache is selected: the first one takes it
		service.selectCache("saved.json");
		await(CACHE + "broadcast.ERROR"); // no such file yet
		// The change made before any cache was selected survives the first select, even though its
		// load failed.
		assertTrue(service.isCached(early));
		service.setDownloaded(uri, true);
		service.onStartCommand(action("SAVE_CACHE"), 0, 1);
		assertEquals("saved.json", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The saver runs in the foreground on the audio_cache channel.
		assertEquals("audio_cache", foregroundNotification(AudioCacheSaver.class).getChannelId());

		// Only the file still says downloaded: LOAD_CACHE reads it into a newly registered map.
		service.setDownloaded(uri, false);
		// Putting null drops the registered map, so LOAD_CACHE has to register a new one.
		AudioCacheService.putCache("saved.json", null);
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"), 0, 2);
		assertEquals("saved.json", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(uri));
		assertTrue(AudioCacheService.getCache("saved.json").isCached(uri));

		// A file that does not hold a cache is an error and registers nothing.
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken.json"))) {
			// Truncated JSON, which cannot be read as a cache.
			out.write("{\"x\":".getBytes());
		}
		service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken.json"), 0, 3);
		await(CACHE + "broadcast.ERROR");
		assertNull(AudioCacheService.getCache("broken.json"));
	}

	@Test
	public void switchedCacheKeepsItsChangesAndEachFileGetsItsOwnMap() throws Exception {
		String first = url("/ok/first.mp3");
		String second = url("/ok/second.mp3");
		service.selectCache("a.json");
		await(CACHE + "broadcast.ERROR");
		service.setDownloaded(first, true);
		service.selectCache("b.json"); // starts saving a.json
		Thread.sleep(2); // the change is stamped after the save started
		service.setDownloaded(second, true); // while a.json is being saved
		// cacheMap is already b.json's map here, so this status belongs to b.json.
		service.cacheMap.setStatus(second, CacheItem.CacheStatus.DOWNLOADED);
		assertEquals("a.json", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

		// ONLY_IF_CHANGED still saves b.json, which has changes.
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertEquals("b.json", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// FILENAME names a cache other than the selected one. Reading a.json back shows that the
		// earlier save kept first and never took second.
		service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.json"), 0, 2);
		assertEquals("a.json", await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.readFile(app, "a.json");
		assertTrue(saved.isCached(first));
		// second was set after the switch, so a.json must not hold it.
		assertFalse(saved.isCached(second));
	}

	@Test
	public void mergeAndDeleteFoldsOtherCacheInOnce() throws Exception {
		String mine = url("/ok/mine.mp3");
		String theirs = url("/ok/theirs.mp3");
		service.selectCache("other.json");
		await(CACHE + "broadcast.ERROR");
		service.setDownloaded(theirs, true);
		service.selectCache("current.json"); // saves other.json
		// await searches the whole list, so the SAVED for other.json and the ERROR for the missing
		// current.json are found in either order.
		await(CACHE + "broadcast.SAVED");
		await(CACHE + "broadcast.ERROR");
		service.setDownloaded(mine, true);
		// Unregistering other.json makes mergeAndDelete load it from its file.
		AudioCacheService.putCache("other.json", null);

		service.mergeAndDelete("other.json");
		assertEquals("other.json", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(mine));
		assertTrue(service.isCached(theirs));
		assertTrue(AudioCacheService.getCache("current.json").isCached(theirs));
		// After the merge its map is no longer registered, and its entries live in current.json's
		// map.
		assertNull(AudioCacheService.getCache("other.json"));
		// The file is deleted by a later service, so pump waits for it.
		pump(() -> !app.getFileStreamPath("other.json").exists(), "other.json deleted");

		// A second merge of the same name starts no service.
		service.mergeAndDelete("other.json");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void notFoundFileIsSkippedByLaterMerges() throws Exception {
		service.mergeAndDelete("missing.json");
		// FILE_NOT_FOUND carries the MERGE_AND_DELETE flag, and no other broadcast arrives.
		assertTrue(await("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
				.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		assertTrue(received.isEmpty());

		// The name is remembered as missing, so no loader is started again.
		service.mergeAndDelete("missing.json");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
		String uri = url("/ok/track8.mp3");
		service.selectCache("first.json");
		await(CACHE + "broadcast.ERROR");
		service.enqueueDownload(uri);
		// The cache is switched before pump runs the downloader, so the result still has to reach
		// first.json.
		service.selectCache("second.json"); // before the download finishes

		Intent done = await(CACHE + "broadcast.DOWNLOADED");
		assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
		// AudioCacheUpdater writes the result into first.json, running in the foreground on the
		// audio_cache channel.
		assertEquals("audio_cache", foregroundNotification(AudioCacheUpdater.class).getChannelId());
		// The now-selected second.json map does not list the download as loaded.
		assertFalse(service.isLoaded(uri));
		AudioCacheMap first = new AudioCacheMap(null);
		first.readFile(app, "first.json");
		assertTrue(first.isCached(uri));
		assertEquals(done.getStringExtra(EXTRA + "TO_PATH"), first.getPath(uri));
	}

	@Test
	public void mergeKeepsOwnFileDeletesTheOtherCopyAndAddsMissingEntries() throws Exception {
		List<String> deletes = new ArrayList<>();
		// The listener records each delete as "key path success".
		AudioCacheMap ours = new AudioCacheMap((from, to, success) -> deletes.add(from + " " + to + " " + success));
		AudioCacheMap other = new AudioCacheMap(null);
		File kept = File.createTempFile("kept", ".mp3");
		File copy = File.createTempFile("copy", ".mp3");
		kept.deleteOnExit();
		ours.setPath("both", kept.getPath());
		ours.setDownloaded("both", true);
		other.setPath("both", copy.getPath());
		other.setDownloaded("both", true);
		// ours knows fileOnlyTheirs only as QUEUED, while other has it downloaded at another path.
		ours.setStatus("fileOnlyTheirs", CacheItem.CacheStatus.QUEUED);
		other.setPath("fileOnlyTheirs", "/elsewhere.mp3");
		other.setDownloaded("fileOnlyTheirs", true);
		other.setStatus("entryOnlyTheirs", CacheItem.CacheStatus.ERROR);

		ours.merge(other);
		assertEquals(kept.getPath(), ours.getPath("both"));
		assertTrue(kept.exists());
		assertFalse(copy.exists());
		// Only the duplicate copy is deleted, once, with success true. ours keeps its own file.
		assertEquals(Collections.singletonList("both " + copy.getPath() + " true"), deletes);
		assertTrue(ours.isCached("fileOnlyTheirs"));
		assertEquals("/elsewhere.mp3", ours.getPath("fileOnlyTheirs"));
		// ours keeps its own status, while the path and the downloaded flag come from other.
		assertEquals(CacheItem.CacheStatus.QUEUED, ours.getStatus("fileOnlyTheirs"));
		assertEquals(CacheItem.CacheStatus.ERROR, ours.getStatus("entryOnlyTheirs"));
		// Changing other afterwards leaves ours unchanged, so the merged entry is not shared
		// between the maps.
		other.setStatus("entryOnlyTheirs", CacheItem.CacheStatus.READY);
		assertEquals(CacheItem.CacheStatus.ERROR, ours.getStatus("entryOnlyTheirs"));
	}
}
