package com.cyvinex.akoncollectionalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the album layout, the playlist from the
 * screen's own playlist manager, and a tap on a track that downloads it when
 * its file is missing and then shows its track info.
 * Each screen supplies its manager, its own listener objects and the fields
 * its listeners fill in.
 */
abstract class AlbumActivity extends Activity {
	/**
	 * The extras the playlist managers read and send
	 */
	static final String EXTRA_PREFIX = "com.cyvinex.akoncollectionalbum.PlaylistManager.extra.";

	private ListView trackList;
	/**
	 * The playlist whose tracks are listed, or null before one is loaded or expanded
	 */
	private Playlist playlist;
	/**
	 * The manager's action prefix, e.g. "com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager."
	 */
	private String actionPrefix;
	private ComponentName manager;
	private String playlistFilename;
	/**
	 * True from a tap until its download or track info request ends; taps are ignored meanwhile
	 */
	private boolean requestRunning;
	/**
	 * The text dialog 2 shows
	 */
	private String details = "";

	/**
	 * LocalBroadcastManager delivers on the main thread, so the handler may touch the views.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			onPlaylistBroadcast(intent);
		}
	};

	/**
	 * @return The manager's load intent for the given file (its createLoadIntent)
	 */
	abstract Intent createLoadIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

	abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	/**
	 * @return The runnable for a file that has no tag
	 */
	abstract Runnable createReadyRunnable(AudioItem item);

	/**
	 * @return The runnable for a file that can't be read
	 */
	abstract Runnable createErrorRunnable();

	/**
	 * @return True once the listeners have filled in the details dialog 2 shows
	 */
	abstract boolean hasDetails();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		this.trackList = (ListView) findViewById(R.id.track_list);
		this.trackList.setOnItemClickListener((parent, view, position, id) -> onTrackClick(position));

		// Audio471013, for example, loads "Audio471013_playlist.json". The expand request passes
		// the same name, so the expanded playlist is saved where the next load looks.
		this.playlistFilename = getClass().getSimpleName() + "_playlist.json";
		final Intent loadIntent = createLoadIntent(this.playlistFilename);
		final String loadAction = loadIntent.getAction();
		// The load action must end in "action.LOAD". For example,
		// "com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.action.LOAD" leaves the
		// prefix "com.cyvinex.akoncollectionalbum.Audio471013.PlaylistManager.".
		this.actionPrefix = loadAction.substring(0, loadAction.length() - "action.LOAD".length());
		// The expand request is sent to this same component.
		this.manager = loadIntent.getComponent();

		// The managers send their broadcasts with the default category.
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(this.actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(this.actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(this.actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(this.actionPrefix + "broadcast.ERROR");
		// The receiver is registered before the load starts, so the result broadcast can't arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, filter);
		startService(loadIntent);
	}

	@Override
	protected void onDestroy() {
		// This matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
		super.onDestroy();
	}

	/**
	 * A playlist that was not loaded is expanded from the shipped arrays and saved; a loaded or
	 * expanded one is listed.
	 */
	private void onPlaylistBroadcast(final Intent intent) {
		// The event is the action without the prefix, e.g. "broadcast.PLAYLIST_LOADED". Only the
		// four registered actions arrive here.
		final String event = intent.getAction().substring(this.actionPrefix.length());
		if ("broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
			// The empty playlist is named after the class and titled with the screen's title. It
			// becomes the manager's current playlist before the expand request goes out.
			setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
			final Intent expand = new Intent(this.actionPrefix + "action.EXPAND");
			expand.setComponent(this.manager);
			expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
			expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
			expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
			expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
			expand.putExtra(EXTRA_PREFIX + "FILENAME", this.playlistFilename);
			// The expanded playlist is saved under the file the load looked for.
			expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
			startService(expand);
		} else if ("broadcast.ERROR".equals(event)) {
			Toast.makeText(this, getString(R.string.playlist_error,
					intent.getStringExtra(EXTRA_PREFIX + "STATUS")), Toast.LENGTH_LONG).show();
		} else {
			// Both PLAYLIST_LOADED and PLAYLIST_EXPANDED list the manager's current playlist.
			showTracks(getCurrentPlaylist());
		}
	}

	/**
	 * Lists the titles of the playlist's tracks
	 */
	private void showTracks(final Playlist playlist) {
		this.playlist = playlist;
		final List<String> titles = new ArrayList<>();
		// A null playlist gives an empty list.
		if (null != playlist) {
			for (AudioItem item : playlist.tracks) {
				titles.add(item.title);
			}
		}
		// The multiple-choice rows carry the check marks that refreshChecks sets.
		this.trackList.setAdapter(new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_multiple_choice, titles));
		refreshChecks();
	}

	/**
	 * Sets the item's path to its file in the app's files dir, named after the last part of its
	 * address.
	 *
	 * @return The file
	 */
	private File localFile(final AudioItem item) {
		// A key "a/b/song.mp3" gives "song.mp3". A key with no '/' is used whole, since
		// lastIndexOf gives -1 and the substring starts at 0.
		final File file = new File(getFilesDir(), item.key.substring(item.key.lastIndexOf('/') + 1));
		// Every call sets the path, so the tag read later finds the file checked here.
		item.path = file.getPath();
		return file;
	}

	/**
	 * Checks the rows whose tracks are downloaded, and only those
	 */
	final void refreshChecks() {
		if (null != this.playlist) {
			for (int i = 0; i < this.playlist.tracks.size(); i++) {
				// Row i shows track i, in the order showTracks listed them.
				this.trackList.setItemChecked(i, localFile(this.playlist.tracks.get(i)).exists());
			}
		}
	}

	private void onTrackClick(final int position) {
		// A tap toggles the row's check mark, which only follows the file.
		refreshChecks();
		// While a request runs, a tap only restores the checks.
		if (this.requestRunning) {
			return;
		}
		// Rows exist only after showTracks has set the playlist, so it is not null here.
		final AudioItem item = this.playlist.tracks.get(position);
		// The flag is set before the dialog and the download start. downloadFinished on failure,
		// endRequest, or the error path clears it.
		this.requestRunning = true;
		showDialog(3);
		if (localFile(item).exists()) {
			requestTrackInfo(item);
		} else {
			// The request stays running until downloadFinished is called with the result.
			new Downloader(item, createDownloadListener(item)).start();
		}
	}

	/**
	 * Goes on from a finished download: to the track info on success, else to a toast with the
	 * text the listener stored.
	 */
	final void downloadFinished(final AudioItem item, final DownloadResult result,
			final String errorText) {
		if (result.success) {
			requestTrackInfo(item);
		} else {
			// On failure the progress dialog goes and taps are taken again.
			removeDialog(3);
			this.requestRunning = false;
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the item's tag on a worker thread, while dialog 3 shown by the tap stays up, and runs
	 * the screen's callback with it, its ready runnable when the file has no tag, or its error
	 * runnable when the file can't be read.
	 */
	private void requestTrackInfo(final AudioItem item) {
		final TrackInfoCallback callback = createTrackInfoCallback(item);
		final Runnable ready = createReadyRunnable(item);
		final Runnable error = createErrorRunnable();
		// Callbacks are posted to the main thread because they touch the views and dialogs.
		final Handler handler = new Handler(Looper.getMainLooper());
		// The tag is read off the main thread so the file read doesn't block the UI.
		new Thread(() -> {
			try {
				final TrackInfo trackInfo = TrackInfo.read(item.path);
				// A null TrackInfo means the file has no tag. Neither posted runnable ends the
				// request here, so the callback and ready runnable must call endRequest or taps
				// stay ignored.
				handler.post(null != trackInfo ? () -> callback.onTrackInfo(trackInfo) : ready);
			} catch (IOException ioex) {
				// The error runnables don't end the request themselves.
				handler.post(() -> {
					endRequest();
					error.run();
				});
			}
		}).start();
	}

	/**
	 * Ends the running request, so taps are taken again
	 */
	final void endRequest() {
		this.requestRunning = false;
	}

	/**
	 * Composes the text dialog 2 shows, and removes dialog 2 so its next showing is built from it
	 *
	 * @param fourthLabel
	 * 		The string id naming the fourth field (year, comment or genre)
	 */
	final void setDetails(final int fourthLabel, final String title, final String artist,
			final String album, final String fourth, final String file) {
		this.details = getString(R.string.track_details, title, artist, album,
				getString(fourthLabel), fourth, file);
		// A created dialog is reused by showDialog, so without removal the old text would stay.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			// Dialog 2 is not built until the details are filled in.
			if (!hasDetails()) {
				return null;
			}
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(this.details)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getText(R.string.loading_track));
			progress.setIndeterminate(true);
			// The dialog is not cancelable, so the back key can't dismiss it while the request
			// runs.
			progress.setCancelable(false);
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}
}
