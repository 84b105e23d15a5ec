package com.cyvinex.akoncollectionalbum;

import android.content.Intent;

/**
 * Album screen listing the playlist of Audio472457_PlaylistManager. Its
 * listeners are Audio472457$16 to $19; they call the screen through its
 * static access methods.
 */
public class Audio472457 extends AlbumActivity {
	/**
	 * The text stored by the download listener for a failed download
	 */
	String downloadError;
	/**
	 * The details filled in by the track info listeners
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackDescription;
	String trackComment;
	String trackUrl;
	/**
	 * Set once the details are filled in for dialog 2
	 */
	boolean trackInfoShown;

	/**
	 * Goes on to the track info on success, else shows the stored text
	 */
	static void access$3300(final Audio472457 audio, final AudioItem item, final DownloadResult result) {
		// The failure text is the one the listener stored in downloadError.
		audio.downloadFinished(item, result, audio.downloadError);
	}

	/**
	 * Composes the details dialog 2 shows
	 */
	static void access$5100(final Audio472457 audio) {
		// trackDescription is shown under the comment label, and trackUrl is shown as the file.
		audio.setDetails(R.string.track_comment, audio.trackTitle, audio.trackArtist, audio.trackAlbum,
				audio.trackDescription, audio.trackUrl);
	}

	/**
	 * Ends the track info request
	 */
	static void access$5300(final Audio472457 audio) {
		// Until this runs after the tag read, taps on the rows are ignored.
		audio.endRequest();
	}

	/**
	 * Refreshes the rows' check marks
	 */
	static void access$5500(final Audio472457 audio) {
		// Re-checks the rows against the files that now exist.
		audio.refreshChecks();
	}

	@Override
	Intent createLoadIntent(final String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The playlist lives in the manager's static state.
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(final AudioItem item) {
		return new Audio472457$16(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
		return new Audio472457$17(this, item);
	}

	@Override
	Runnable createReadyRunnable(final AudioItem item) {
		return new Audio472457$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio472457$19(this);
	}

	@Override
	boolean hasDetails() {
		// This stays false until the listeners set it, so dialog 2 isn't built before.
		return this.trackInfoShown;
	}
}
