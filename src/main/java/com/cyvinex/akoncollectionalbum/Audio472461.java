package com.cyvinex.akoncollectionalbum;

import android.content.Intent;

/**
 * Album screen listing the playlist of Audio472461_PlaylistManager. Its
 * listeners are Audio472461$16 to $19.
 */
public class Audio472461 extends AlbumActivity {
	/**
	 * The text stored by the download listener for a failed download
	 */
	String downloadErrorMessage;
	/**
	 * The details filled in by the track info listeners
	 */
	String trackName;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String trackNotes;
	String trackPath;
	/**
	 * Set once the details are filled in for dialog 2
	 */
	boolean trackInfoShown;

	/**
	 * Goes on to the track info on success, else shows the stored text
	 */
	static void access$3300(final Audio472461 audio, final AudioItem item, final DownloadResult result) {
		// The failure text is the one the listener stored in downloadErrorMessage.
		audio.downloadFinished(item, result, audio.downloadErrorMessage);
	}

	void hideLoadingIndicator() {
		// Ends the request so taps are taken again.
		endRequest();
	}

	void updateTrackInfo() {
		// trackComment is shown under the comment label. trackNotes is not shown.
		setDetails(R.string.track_comment, this.trackName, this.trackArtist, this.trackAlbum,
				this.trackComment, this.trackPath);
	}

	/**
	 * Refreshes the rows' check marks
	 */
	void refreshPlayerState() {
		// Re-checks the rows against the files that now exist.
		refreshChecks();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The playlist lives in the manager's static state.
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(final AudioItem item) {
		return new Audio472461$16(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio472461$17(this, item);
	}

	@Override
	Runnable createReadyRunnable(final AudioItem item) {
		return new Audio472461$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472461$19(this);
	}

	@Override
	boolean hasDetails() {
		// This stays false until the listeners set it, so dialog 2 isn't built before.
		return this.trackInfoShown;
	}
}
