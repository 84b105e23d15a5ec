package com.cyvinex.akoncollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent (an intent with no action) on its worker thread: FROM_URI is
 * fetched with ACCEPT_HEADER, a response whose type is in UNACCEPTABLE_MIME_TYPES is refused, and
 * the body is written to a temporary file beside TO_PATH that is moved onto TO_PATH once complete.
 * It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR (ERROR_MESSAGE), each carrying the request's extras back.
 * The CANCEL action (FROM_URI, TIMESTAMP) stops every download of that uri requested up to then.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.cyvinex.akoncollectionalbum.FileDownloader.action.CANCEL";

	/**
	 * Progress is broadcast at most this often, and once more when the body is complete.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * Applied to the connect and to each read separately.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * uri -> TIMESTAMP of its last CANCEL. Written on the main thread by onStartCommand and read on
	 * the worker thread, so a running download sees it between two reads.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is recorded here on the main thread, so it reaches a download that is already running
	 * on the worker thread. onHandleIntent receives it later and ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");
			if (uri != null) {
				// Without a TIMESTAMP the current time is used, so every request made before this
				// CANCEL is stopped. A later CANCEL for the same uri replaces the stored time.
				cancelTimes.put(uri, intent.getLongExtra("com.cyvinex.akoncollectionalbum.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only intents without an action are downloads; CANCEL and anything else end here.
		if ((intent != null) && (intent.getAction() == null)) {
			download(intent);
		}
	}

	/**
	 * A request is cancelled by a CANCEL for its uri sent at or after the request's TIMESTAMP.
	 */
	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// For example, a request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1500, but
		// not by one stamped 900.
		return (cancelTime != null) && (cancelTime >= timestamp);
	}

	/**
	 * @return true when the type, without its parameters, is one of the refused ones
	 */
	private static boolean isRefused(String contentType, ArrayList<String> refusedTypes) {
		if ((contentType != null) && (refusedTypes != null)) {
			// The parameters are dropped and case is ignored, e.g. "Text/HTML; charset=utf-8" is
			// compared as "text/html".
			String type = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			for (String refused : refusedTypes) {
				if (type.equals(refused.toLowerCase(Locale.ROOT))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends exactly one of CANCELLED, ERROR or DOWNLOADED per request. DOWNLOADING and PROGRESS
	 * come only once the response has been accepted.
	 */
	private void download(Intent request) {
		String fromUri = request.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");
		String toPath = request.getStringExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH");
		String accept = request.getStringExtra("com.cyvinex.akoncollectionalbum.extra.ACCEPT_HEADER");
		ArrayList<String> refusedTypes = request.getStringArrayListExtra("com.cyvinex.akoncollectionalbum.extra.UNACCEPTABLE_MIME_TYPES");
		// A request without a TIMESTAMP gets 0, so any CANCEL recorded for its uri, earlier or
		// later, stops it.
		long timestamp = request.getLongExtra("com.cyvinex.akoncollectionalbum.extra.TIMESTAMP", 0);
		File target = new File(toPath);
		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;

		// Checked before connecting, so a CANCEL that arrived while the request waited in the
		// queue produces CANCELLED and nothing else.
		if (isCancelled(fromUri, timestamp)) {
			broadcast("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.CANCELLED", request);
			return;
		}
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 200 is accepted; any other code, 206 included, is an error here.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(request, getString(R.string.download_failed, fromUri, code + " " + connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			if (isRefused(contentType, refusedTypes)) {
				broadcastError(request, getString(R.string.download_refused, fromUri, contentType));
				return;
			}
			// This is -1 when the server sends no length; the size check below is then skipped.
			long total = connection.getContentLength();
			long bytes = 0;
			long lastProgress = 0;
			boolean cancelled = false;

			// Sent only after the response code and content type have been accepted.
			broadcast("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.DOWNLOADING", request);
			File dir = target.getParentFile();
			if (dir != null) {
				// The result is not checked; a directory that can't be made shows up as the
				// FileOutputStream failing.
				dir.mkdirs();
			}
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// Checked once per buffer, so a cancel takes effect after at most one more
						// read.
						if (isCancelled(fromUri, timestamp)) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, count);
						bytes += count;
						long now = System.currentTimeMillis();
						// lastProgress starts at 0, so the first buffer always reports.
						if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
							broadcastProgress(request, bytes, total);
							lastProgress = now;
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (cancelled) {
				temp.delete();
				broadcast("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.CANCELLED", request);
				return;
			}
			// Sent even if the last timed update carried the same count, so listeners always see
			// the final byte count.
			broadcastProgress(request, bytes, total);
			// A short body, e.g. 4000 of 5000 bytes, fails here instead of being moved onto
			// TO_PATH.
			if ((total >= 0) && (bytes != total)) {
				throw new IOException(bytes + " of " + total + " bytes received");
			}
			// Only a complete body ever reaches TO_PATH.
			if (!temp.renameTo(target)) {
				throw new IOException("unable to write " + toPath);
			}
			broadcast("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.DOWNLOADED", request);
		} catch (IOException e) {
			broadcastError(request, getString(R.string.download_failed, fromUri, e.toString()));
		} finally {
			// Gone already after a complete download; a partial file is removed.
			temp.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastProgress(Intent request, long bytes, long total) {
		Intent intent = createBroadcast("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.PROGRESS", request);
		intent.putExtra("com.cyvinex.akoncollectionalbum.extra.PROGRESS_BYTES", bytes);
		// An unknown length (-1) is sent as 0.
		intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TOTAL_BYTES", Math.max(total, 0));
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = createBroadcast("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.ERROR", request);
		intent.putExtra("com.cyvinex.akoncollectionalbum.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String action, Intent request) {
		broadcastManager.sendBroadcast(createBroadcast(action, request));
	}

	/**
	 * @return A broadcast that carries every extra of the request
	 */
	static Intent createBroadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so a receiver can match a broadcast to its request
		// by FROM_URI, TO_PATH or TIMESTAMP.
		intent.putExtras(request);
		return intent;
	}
}
