package com.cyvinex.akoncollectionalbum;

import android.content.Intent;

/**
 * Album screen listing the playlist of Audio471013_PlaylistManager. Its
 * listeners are AudioTrackListener, TrackInfoLoadedCallback,
 * TrackInfoReadyRunnable and TrackInfoErrorRunnable.
 */
public class Audio471013 extends AlbumActivity {
	/**
	 * The text stored by the download listener for a failed download
	 */
	String filePath;
	/**
	 * The details filled in by the track info listeners
	 */
	String itemPath;
	String itemKey;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	/**
	 * Set once the details are filled in for dialog 2
	 */
	boolean hasTrackInfo;

	/**
	 * Goes on to the track info on success, else shows the stored text
	 */
	void handleDownloadResult(final AudioItem item, final DownloadResult result) {
		downloadFinished(item, result, this.filePath);
	}

	void finishTrackInfoRequest() {
		// Lets the track info listeners end the request so taps are taken again.
		endRequest();
	}

	void updateTrackDetails() {
		// The fourth field is the comment, and itemPath is shown as the file.
		setDetails(R.string.track_comment, this.trackTitle, this.trackArtist, this.trackAlbum,
				this.trackComment, this.itemPath);
	}

	void updateTrackControls() {
		// Re-checks the rows against the files that now exist.
		refreshChecks();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The playlist lives in the manager's static state.
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(final AudioItem item) {
		return new AudioTrackListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable createReadyRunnable(final AudioItem item) {
		return new TrackInfoReadyRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	boolean hasDetails() {
		// This stays false until the listeners set it, so dialog 2 isn't built before.
		return this.hasTrackInfo;
	}
}
