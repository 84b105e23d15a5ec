/*
 * Tests Playlist's loader and expander directly, without a service. A loader built around a
 * playlist saves it to a private file, and a fresh loader reads the file back and builds a new
 * playlist. The expander turns parallel string arrays into tracks. The tests also check that a
 * cancelled loader or expander builds nothing.
 */
package com.cyvinex.akoncollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The loader's and expander's rules: round trip, parse failure, cancel, short arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void saveThenLoadGivesBackThePlaylist() throws Exception {
		Playlist playlist = new Playlist("id", "Title");
		playlist.artist = "Artist";
		playlist.likes.add("liked");
		AudioItem item = new AudioItem("http://localhost:8080/a.mp3", "A", "about A", "mp3");
		item.path = "/files/a.mp3";
		playlist.tracks.add(item);
		// Saving stamps the current time, so the timestamp read back must lie between this moment
		// and the assertion.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round.json");
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertEquals("Title", loaded.title);
		assertEquals("Artist", loaded.artist);
		assertEquals("liked", loaded.likes.get(0));
		AudioItem read = loaded.tracks.get(0);
		// Joining the fields checks that description, type and local path all survive the JSON
		// round trip.
		assertEquals("A|about A|mp3|/files/a.mp3", read.title + "|" + read.description + "|" + read.type + "|" + read.path);
	}

	@Test
	public void unparsableFileFailsAndCancelStopsTheLoad() throws Exception {
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not json".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		assertTrue(loader.isFailed());

		new Playlist.PlaylistLoader(new Playlist("id", "Title")).save(context, "good.json");
		loader = new Playlist.PlaylistLoader();
		// The loader is marked cancelled before loading, so even a readable file gives no
		// playlist.
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		loader.load(context, "good.json");
		assertNull(loader.createPlaylist(context));
	}

	@Test
	public void expanderFillsShortArraysAndBuildsNothingOnceCancelled() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
		expander.category = "category";
		// Two files but one title, no descriptions and no types: missing entries become "", and a
		// null array is accepted too.
		Playlist playlist = expander.addTracks(new String[] {"a", "b"}, new String[] {"A"}, new String[0], null).build();
		assertEquals("category", playlist.category);
		// build hands over the expander's own history object rather than a copy.
		assertSame(expander.history, playlist.history);
		assertEquals("A", playlist.tracks.get(0).title);
		assertEquals("", playlist.tracks.get(1).title);
		assertEquals("", playlist.tracks.get(1).type);

		expander = new Playlist.PlaylistExpander("id", "Title");
		expander.addTracks(new String[] {"a"}, null, null, null).cancel();
		assertNull(expander.build());
	}
}
