/*
 * When track info arrives for one item, closes dialog 3, ends the pending request, copies the
 * item's path and key plus title, artist and album into the activity, refreshes its details and
 * controls, then shows dialog 2.
 */
package com.cyvinex.akoncollectionalbum;

final class TrackInfoLoadedCallbackAlt implements TrackInfoCallback {
	final Audio472452 audio;
	final AudioItem item;

	TrackInfoLoadedCallbackAlt(final Audio472452 audio472452, final AudioItem audioItem) {
		super();
		this.audio = audio472452;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.finishTrackInfoRequest();

    	
    	this.audio.itemPath = this.item.path;
    	
    	// A null result still completes the flow, with blank text fields.
    	if( null != trackInfo ) {
        	this.audio.trackTitle = trackInfo.title;
    		this.audio.trackArtist = trackInfo.artist;
    		this.audio.trackAlbum = trackInfo.album;
    	} else {
        	this.audio.trackTitle = "";
    		this.audio.trackArtist = "";
    		this.audio.trackAlbum = "";
    	}
    	this.audio.trackComment = "";
    	this.audio.itemKey = this.item.key;
    	
    	this.audio.updateTrackDetails();
    	
    	
    	this.audio.hasTrackInfo = true;
    	this.audio.updateTrackControls();
    	this.audio.showDialog(2);

	}

}
