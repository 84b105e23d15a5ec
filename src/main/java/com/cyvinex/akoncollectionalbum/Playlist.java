/*
 * Keeps a playlist's metadata and tracks in memory, and moves them to and from a JSON file in the
 * app's files directory. PlaylistLoader either parses a file into a new Playlist (load, then
 * createPlaylist) or serialises the Playlist it was given (save). Its volatile state is checked
 * between steps so that another thread can stop it. PlaylistExpander is itself a Playlist: callers
 * set its metadata fields, add tracks in batches, then build() copies everything into a fresh
 * Playlist unless it was cancelled first.
 */
package com.cyvinex.akoncollectionalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks.
 */
class Playlist {
	String id;
	String title;
	String description;
	String category;
	String source;
	String imageUri;
	String version;
	String creator;
	String image;
	String annotation;
	String info;
	String album;
	String artist;
	String artwork;
	String author;
	String imageUrl;
	List<String> history = new ArrayList<>();
	List<String> likes = new ArrayList<>();
	List<String> dislikes = new ArrayList<>();
	List<String> exclusions = new ArrayList<>();
	/**
	 * The tracks of the playlist, in order
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(final String id, final String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Copies the metadata (not the id, title or tracks) onto the given playlist
	 */
	void copyMetadata(final Playlist to) {
		to.description = description;
		to.category = category;
		to.source = source;
		to.imageUri = imageUri;
		to.version = version;
		to.creator = creator;
		to.image = image;
		to.annotation = annotation;
		to.info = info;
		to.album = album;
		to.artist = artist;
		to.artwork = artwork;
		to.author = author;
		to.imageUrl = imageUrl;
		// The four lists are assigned, not copied, so both playlists share the same list objects
		// and a change made through one shows in the other.
		to.history = history;
		to.likes = likes;
		to.dislikes = dislikes;
		to.exclusions = exclusions;
	}

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's files directory.
	 * Its state can be set to CANCELLED from another thread to stop it.
	 */
	static final class PlaylistLoader {

		enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the checks inside load
		 * and save.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * The time the playlist was saved, as stored in the file
		 */
		long timestamp;
		/**
		 * Null for a loader made without a playlist until load has parsed a file, so
		 * createPlaylist returns null before that.
		 */
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoadState.FAILED;
		}

		/**
		 * Reads the given playlist file; a file that does not parse leaves the loader failed.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(final Context context, final String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			// A missing or unreadable file throws out of the block below and leaves the state at
			// RUNNING, not FAILED.
			state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (FileInputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Cancellation is checked after each 8192-byte read, so reading stops within one
				// buffer of it.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// "id", "tracks", "timestamp" and each track's "key" are required, and a missing
				// one makes the JSONException that marks the loader FAILED. Every other field
				// falls back to null.
				Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
				read.description = json.optString("description", null);
				read.category = json.optString("category", null);
				read.source = json.optString("source", null);
				read.imageUri = json.optString("imageUri", null);
				read.version = json.optString("version", null);
				read.creator = json.optString("creator", null);
				read.image = json.optString("image", null);
				read.annotation = json.optString("annotation", null);
				read.info = json.optString("info", null);
				read.album = json.optString("album", null);
				read.artist = json.optString("artist", null);
				read.artwork = json.optString("artwork", null);
				read.author = json.optString("author", null);
				read.imageUrl = json.optString("imageUrl", null);
				read.history = readStrings(json, "history");
				read.likes = readStrings(json, "likes");
				read.dislikes = readStrings(json, "dislikes");
				read.exclusions = readStrings(json, "exclusions");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					if (isCancelled()) {
						// Returning here leaves playlist unset and the state CANCELLED.
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("key"), track.optString("title", null),
							track.optString("description", null), track.optString("type", null));
					item.path = track.optString("path", null);
					read.tracks.add(item);
				}
				timestamp = json.getLong("timestamp");
				// The playlist is kept even when a cancel arrives after the tracks are read; only
				// the state then stays CANCELLED.
				playlist = read;
				if (!isCancelled()) {
					state = LoadState.FINISHED;
				}
			} catch (JSONException ex) {
				state = LoadState.FAILED;
			}
		}

		/**
		 * @return the playlist read by {@link #load(Context, String)}
		 */
		Playlist createPlaylist(final Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist to the given file, with the current time as its timestamp.
		 */
		void save(final Context context, final String filename) throws IOException {
			if (isCancelled()) {
				// InterruptedIOException lets callers tell a cancelled save apart from other
				// IOExceptions.
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			state = LoadState.RUNNING;
			// Taken before serialising, so the loader's timestamp equals the one written to the
			// file.
			timestamp = System.currentTimeMillis();
			byte[] data;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				// org.json removes a key that is put with a null value, so null fields are left
				// out of the file and load's optString turns them back into null.
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("source", playlist.source);
				json.put("imageUri", playlist.imageUri);
				json.put("version", playlist.version);
				json.put("creator", playlist.creator);
				json.put("image", playlist.image);
				json.put("annotation", playlist.annotation);
				json.put("info", playlist.info);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("artwork", playlist.artwork);
				json.put("author", playlist.author);
				json.put("imageUrl", playlist.imageUrl);
				json.put("history", new JSONArray(playlist.history));
				json.put("likes", new JSONArray(playlist.likes));
				json.put("dislikes", new JSONArray(playlist.dislikes));
				json.put("exclusions", new JSONArray(playlist.exclusions));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("key", item.key).put("title", item.title)
							.put("description", item.description).put("type", item.type).put("path", item.path));
				}
				json.put("tracks", tracks);
				data = json.toString().getBytes("UTF-8");
			} catch (JSONException ex) {
				state = LoadState.FAILED;
				// The JSON error is wrapped so that save reports every failure as an IOException.
				throw new IOException(ex);
			}
			// Checked before openFileOutput, which truncates the existing file, so a cancel here
			// leaves the previous file intact.
			if (isCancelled()) {
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(data);
			}
			if (!isCancelled()) {
				state = LoadState.FINISHED;
			}
		}

		private static List<String> readStrings(final JSONObject json, final String name) throws JSONException {
			List<String> strings = new ArrayList<>();
			// An absent or non-array value gives an empty list, never null.
			JSONArray array = json.optJSONArray(name);
			for (int i = 0; array != null && i < array.length(); i++) {
				strings.add(array.getString(i));
			}
			return strings;
		}
	}

	/**
	 * Builds a new playlist from the metadata set on it and the tracks added to it.
	 */
	static final class PlaylistExpander extends Playlist {

		/**
		 * Kept apart from the loader's state but uses the same enum; only cancel() sets it to
		 * CANCELLED.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		PlaylistExpander(final String id, final String title) {
			super(id, title);
		}

		boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		/**
		 * Adds one track per file; missing entries of the shorter arrays are empty.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// Only PENDING moves to RUNNING, so a cancelled expander stays cancelled and later
			// batches add nothing.
			if (isPending()) {
				state = PlaylistLoader.LoadState.RUNNING;
			}
			// For example, with 3 files and titles {"A"}, the tracks get the titles "A", "" and
			// "". A null titles array gives "" for every track.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			}
			return this;
		}

		/**
		 * @return the new playlist, or null once cancelled
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// The new playlist gets the same AudioItem objects and the shared metadata lists, not
			// copies of them.
			Playlist playlist = new Playlist(id, title);
			copyMetadata(playlist);
			playlist.tracks.addAll(tracks);
			// Checked again because a cancel may arrive while the copy is being made; the partly
			// filled playlist is then dropped.
			if (isCancelled()) {
				return null;
			}
			state = PlaylistLoader.LoadState.FINISHED;
			return playlist;
		}

		private static String entry(final String[] strings, final int index) {
			// A null array, or an index past its end, gives "" rather than null.
			return strings != null && index < strings.length ? strings[index] : "";
		}
	}
}
