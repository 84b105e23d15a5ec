package com.cyvinex.akoncollectionalbum;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one track's address (its key) to its local file (its path) on a
 * worker thread, and reports to its listener on the main thread.
 */
final class Downloader {
	/**
	 * Told on the main thread how a download ended
	 */
	interface DownloadListener {
		/**
		 * Called last, once per download
		 */
		void onDownloadResult(DownloadResult result);

		/**
		 * Called before a failed result: level -1 when the file can't be written (text: the
		 * path), -3 when the address can't be fetched (text: the address)
		 */
		void onDownloadError(String text, int level);
	}

	private final String key;
	private final String path;
	private final DownloadListener listener;
	/**
	 * Bound to the main looper, so listener calls run on the main thread whichever thread reports.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	Downloader(final AudioItem item, final DownloadListener listener) {
		this.key = item.key;
		this.path = item.path;
		this.listener = listener;
	}

	/**
	 * Starts the download on a new thread
	 */
	void start() {
		new Thread(this::download).start();
	}

	/**
	 * Writes the response to a temporary file, moved onto the path once complete, so a failed
	 * download leaves no file behind.
	 */
	private void download() {
		// Written beside the path, so renameTo moves it within the same directory.
		final File partFile = new File(this.path + ".part");
		final OutputStream out;
		try {
			// Opened before connecting, so a path that can't be written fails without any network
			// use.
			out = new FileOutputStream(partFile);
		} catch (IOException ioex) {
			report(this.path, -1);
			return;
		}
		// Records which side a failure belongs to: -3 while fetching or reading, -1 during each
		// write and from the close on, so the catch reports the path or the address.
		int level = -3;
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(this.key).openConnection();
			try {
				// Any code outside 200 to 299 is a fetch error, e.g. 404 / 100 = 4.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException(this.key + ": HTTP " + connection.getResponseCode());
				}
				final InputStream in = connection.getInputStream();
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					level = -1;
					out.write(buffer, 0, count);
					level = -3;
				}
			} finally {
				connection.disconnect();
			}
			level = -1;
			out.close();
			if (!partFile.renameTo(new File(this.path))) {
				throw new IOException("Unable to move " + partFile + " to " + this.path);
			}
			report(null, 0);
		} catch (IOException ioex) {
			try {
				out.close();
			} catch (IOException closeex) {
				// The part file is deleted all the same.
			}
			// Removed on every failure; a file already at the path is left as it was.
			partFile.delete();
			report(-1 == level ? this.path : this.key, level);
		}
	}

	/**
	 * Posts the error, when there is one, then the result to the main thread
	 *
	 * @param level
	 * 		0 on success, else the error level
	 */
	private void report(final String text, final int level) {
		// The error and the result go in one posted task, so the listener sees them together and
		// in that order.
		this.handler.post(() -> {
			if (0 != level) {
				this.listener.onDownloadError(text, level);
			}
			this.listener.onDownloadResult(new DownloadResult(0 == level, this.path));
		});
	}
}
