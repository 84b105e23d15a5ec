package com.cyvinex.akoncollectionalbum;

import android.content.Intent;

/**
 * Album screen listing the playlist of Audio472455_PlaylistManager. Its
 * listeners are AudioItemListener and Audio472455$17 to $19.
 */
public class Audio472455 extends AlbumActivity {
	/**
	 * The text stored by the download listener for a failed download
	 */
	String errorFilename;
	/**
	 * The details filled in by the track info listeners
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoPath;
	/**
	 * Set once the details are filled in for dialog 2
	 */
	boolean infoRequested;

	/**
	 * Goes on to the track info on success, else shows the stored text
	 */
	void downloadComplete(final AudioItem item, final DownloadResult result) {
		downloadFinished(item, result, this.errorFilename);
	}

	void stopSpinner() {
		// Ends the request so taps are taken again.
		endRequest();
	}

	void updateInfoLayout() {
		// Only this screen shows the year as the fourth field. infoComment is not shown.
		setDetails(R.string.track_year, this.infoTitle, this.infoArtist, this.infoAlbum,
				this.infoYear, this.infoPath);
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The playlist lives in the manager's static state.
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(final AudioItem item) {
		return new AudioItemListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio472455$17(this, item);
	}

	@Override
	Runnable createReadyRunnable(final AudioItem item) {
		return new Audio472455$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472455$19(this);
	}

	@Override
	boolean hasDetails() {
		// This stays false until the listeners set it, so dialog 2 isn't built before.
		return this.infoRequested;
	}
}
