/*
 * Closes dialog 3, hides the loading indicator, fills an Audio472461's track-details fields from
 * one item and its fetched track info, then refreshes player state and shows dialog 2.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472461$17 implements TrackInfoCallback {
	final Audio472461 audio;
	final AudioItem item;

	Audio472461$17(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideLoadingIndicator();
		
	    audio.trackName = item.title;
		// A null trackInfo leaves artist, album and comment empty; name and path come from the
		// item in both cases.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackComment = trackInfo.comment;
		} else {
			audio.trackArtist = ""; 
			audio.trackAlbum = ""; 
			audio.trackComment = "";
		}
		audio.trackNotes = "";
		audio.trackPath = item.path;
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.refreshPlayerState();
		audio.showDialog(2);
	}

}
