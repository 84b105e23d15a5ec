package com.cyvinex.akoncollectionalbum;

import android.content.Intent;

/**
 * Album screen listing the playlist of Audio472459_PlaylistManager. Its
 * listeners are Audio472459$16 to $19; they call the screen through its
 * static access methods.
 */
public class Audio472459 extends AlbumActivity {
	/**
	 * The text stored by the download listener for a failed download
	 */
	String downloadMessage;
	/**
	 * The details filled in by the track info listeners
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	/**
	 * Set once the details are filled in for dialog 2
	 */
	boolean showingTrackInfo;

	/**
	 * Goes on to the track info on success, else shows the stored text
	 */
	static void access$3300(final Audio472459 audio, final AudioItem item, final DownloadResult result) {
		// The failure text is the one the listener stored in downloadMessage.
		audio.downloadFinished(item, result, audio.downloadMessage);
	}

	/**
	 * Composes the details dialog 2 shows
	 */
	static void access$5100(final Audio472459 audio) {
		// Only this screen shows the genre as the fourth field. trackComment is not shown.
		audio.setDetails(R.string.track_genre, audio.trackTitle, audio.trackArtist, audio.trackAlbum,
				audio.trackGenre, audio.trackPath);
	}

	/**
	 * Ends the track info request
	 */
	static void access$5300(final Audio472459 audio) {
		// Until this runs after the tag read, taps on the rows are ignored.
		audio.endRequest();
	}

	/**
	 * Refreshes the rows' check marks
	 */
	static void access$5500(final Audio472459 audio) {
		// Re-checks the rows against the files that now exist.
		audio.refreshChecks();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The playlist lives in the manager's static state.
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(final AudioItem item) {
		return new Audio472459$16(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio472459$17(this, item);
	}

	@Override
	Runnable createReadyRunnable(final AudioItem item) {
		return new Audio472459$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472459$19(this);
	}

	@Override
	boolean hasDetails() {
		// This stays false until the listeners set it, so dialog 2 isn't built before.
		return this.showingTrackInfo;
	}
}
