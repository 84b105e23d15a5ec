package com.cyvinex.akoncollectionalbum;

/**
 * Shows the details dialog with only the item title and path, with every other field empty.
 */
final class Audio472461$18 implements Runnable {
	final Audio472461 audio;
	final AudioItem item;
	Audio472461$18(Audio472461 audio, AudioItem item) { 
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void run() {
		audio.removeDialog(3);
		audio.hideLoadingIndicator();
		
		audio.refreshPlayerState();
		
	    audio.trackName = item.title;
		audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackComment = ""; audio.trackNotes = "";
		audio.trackPath = item.path;
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(2);
    }
}
