package com.cyvinex.akoncollectionalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: maps a track's uri to its CacheItem. A loader may fill it on a worker thread
 * while the main thread reads it, so the entries sit in a ConcurrentHashMap. Every setter creates
 * the entry it needs. It is stored as a JSON object, one member per uri, in the app's files dir.
 */
public class AudioCacheMap {

	/**
	 * Told when a merge deletes the other map's file for a uri.
	 */
	public interface DeleteListener {
		/**
		 * Called with the uri, the other map's path and whether that file is gone afterwards.
		 */
		void onDeleteResult(String from, String to, boolean success);
	}

	/**
	 * A map with no listeners that stands for "no cache".
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The fields are volatile so a listener set on one thread is seen on the loader's thread. Each
	 * is read once into a local before it is called.
	 */
	public volatile CacheListener.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * @return The entry for uri, created when missing
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			CacheItem created = CacheItem.createDefault();
			// If two threads create the same entry, putIfAbsent keeps the first, and both use that
			// one.
			item = items.putIfAbsent(uri, created);
			if (item == null) {
				item = created;
			}
		}
		return item;
	}

	public final boolean hasItem(String uri) {
		// ConcurrentHashMap rejects null keys, so a null uri is answered here.
		return (uri != null) && items.containsKey(uri);
	}

	/**
	 * @return The entry for uri, or a default entry (not stored) when there is none
	 */
	public final CacheItem getItem(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		// The default entry is not stored, so changing it changes nothing. Use the setters.
		return (item != null) ? item : CacheItem.createDefault();
	}

	/**
	 * @return true when the entry's file has been downloaded
	 */
	public final boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	public final String getPath(String uri) {
		return getItem(uri).path;
	}

	public final CacheItem.CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	public final void setPath(String uri, String path) {
		// A null path is stored as "", so merge's path comparison never meets null from here.
		obtain(uri).path = (path != null) ? path : "";
	}

	public final void setDownloaded(String uri, boolean downloaded) {
		obtain(uri).downloaded = downloaded;
	}

	public final void setProgress(String uri, int progress) {
		obtain(uri).progress = progress;
	}

	/**
	 * A status that differs from the entry's current one is passed on to statusListener, outside
	 * the lock.
	 */
	public final void setStatus(String uri, CacheItem.CacheStatus status) {
		boolean changed;

		// Compare and set happen as one step, so of two equal status changes only one is reported.
		// The listener runs outside the lock, so its own code can't hold this map locked.
		synchronized (this) {
			CacheItem item = obtain(uri);
			changed = (item.status != status);
			item.status = status;
		}
		CacheListener.StatusListener listener = statusListener;
		if (changed && (listener != null)) {
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * @return The app's folder in the shared Music directory, where downloaded tracks are stored
	 */
	public final String getDirectory() {
		// The result is e.g. "<shared storage>/Music/AkonCollectionAlbum".
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"AkonCollectionAlbum").getAbsolutePath();
	}

	/**
	 * @return A file in getDirectory named after the last segment of uri (a uri with no path
	 * 		segment gets a name from its hash)
	 */
	public final String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = Integer.toHexString(uri.hashCode());
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Adds the other map's entries that this one lacks (as copies). Where this entry has no file
	 * but the other's has, the other's file is taken over. Where both hold a downloaded file at
	 * different paths, this one's is kept: the other's file is deleted and deleteListener is told
	 * (uri, deleted path, whether the file is gone).
	 */
	public final void merge(AudioCacheMap other) {
		// A null map or this map itself gives nothing to merge.
		if ((other == null) || (other == this)) {
			return;
		}
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String uri = entry.getKey();
			CacheItem theirs = entry.getValue();
			// A copy is made so the two maps never share a CacheItem.
			CacheItem copy = CacheItem.createDefault();

			copy.path = theirs.path;
			copy.status = theirs.status;
			copy.downloaded = theirs.downloaded;
			copy.progress = theirs.progress;
			// The copy is added only when this map lacks the uri. Otherwise ours is the entry
			// already here.
			CacheItem ours = items.putIfAbsent(uri, copy);
			if ((ours != null) && theirs.downloaded) {
				if (!ours.downloaded) {
					// Only the path and the downloaded flag are taken over. Our status and
					// progress stay.
					ours.path = theirs.path;
					ours.downloaded = true;
				} else if (!ours.path.equals(theirs.path)) {
					File file = new File(theirs.path);
					// Success also covers a file that was already gone.
					boolean success = file.delete() || !file.exists();
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(uri, theirs.path, success);
					}
				}
			}
		}
	}

	/**
	 * @return The entries as a JSON object: uri -> {path, status, downloaded, progress}
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		// Iterating a ConcurrentHashMap never throws on concurrent changes, but entries added
		// meanwhile may be missing.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject value = new JSONObject();
			value.put("path", item.path);
			// The status is stored by constant name. Renaming a constant makes older files fail in
			// putJson.
			value.put("status", item.status.name());
			value.put("downloaded", item.downloaded);
			value.put("progress", item.progress);
			json.put(entry.getKey(), value);
		}
		return json;
	}

	/**
	 * Adds the entries of a JSON object written by toJson. An entry already in memory is newer
	 * than the stored one and is kept. No status listener is told.
	 */
	public final void putJson(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();

		while (keys.hasNext()) {
			String uri = keys.next();
			JSONObject value = json.getJSONObject(uri);
			CacheItem item = CacheItem.createDefault();
			// A missing member throws JSONException, so the loader reports ERROR.
			String status = value.getString("status");

			item.path = value.getString("path");
			try {
				item.status = CacheItem.CacheStatus.valueOf(status);
			} catch (IllegalArgumentException e) {
				// An unknown status becomes a JSONException too, for the same ERROR report.
				throw new JSONException("Unknown status " + status);
			}
			item.downloaded = value.getBoolean("downloaded");
			item.progress = value.getInt("progress");
			// The entry in memory wins over the stored one.
			items.putIfAbsent(uri, item);
		}
	}

	/**
	 * Reads the cache file filename of the app's files dir into this map.
	 *
	 * @throws java.io.FileNotFoundException When there is no such file
	 * @throws JSONException When the file does not hold a cache
	 */
	public final void readFile(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// openFileInput throws FileNotFoundException when the file does not exist.
		InputStream in = context.openFileInput(filename);

		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// The file is decoded as UTF-8, as writeFile encodes it.
		putJson(new JSONObject(bytes.toString("UTF-8")));
	}

	/**
	 * Writes this map to the file filename of the app's files dir. It is written to a temporary
	 * file first and then renamed, so a reader never sees half a file.
	 */
	public final void writeFile(Context context, String filename) throws IOException, JSONException {
		byte[] data = toJson().toString().getBytes("UTF-8");
		File target = context.getFileStreamPath(filename);
		// The temporary file sits in the target's directory, so the rename stays within one file
		// system.
		File temp = File.createTempFile("cache", ".tmp", target.getParentFile());

		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
		} finally {
			// After a successful rename the temporary file no longer exists. This only cleans up
			// after a failure.
			temp.delete();
		}
	}
}
