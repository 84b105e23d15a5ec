/*
 * Used when no track info is available: closes dialog 3, ends the request and shows dialog 2 like
 * the loaded callback, but blanks every text field and refreshes the controls before hasTrackInfo
 * is set.
 */
package com.cyvinex.akoncollectionalbum;

final class TrackInfoReadyRunnableAlt implements Runnable {
	final Audio472452 audio;
	final AudioItem item;

	TrackInfoReadyRunnableAlt(final Audio472452 audio472452, 
					   	   final AudioItem audioItem) {
		super();
		this.audio = audio472452;
		this.item = audioItem;
	}

	@Override
	public final void run() {
    	this.audio.removeDialog(3);
		this.audio.finishTrackInfoRequest();
		this.audio.updateTrackControls();

    	
    	this.audio.itemPath = this.item.path;
    	this.audio.trackTitle = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
    	this.audio.trackComment = "";
    	this.audio.itemKey = this.item.key;
    	this.audio.updateTrackDetails();
    	
    	this.audio.hasTrackInfo = true;
    	this.audio.showDialog(2);
	}

}
