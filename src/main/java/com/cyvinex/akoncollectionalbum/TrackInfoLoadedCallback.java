package com.cyvinex.akoncollectionalbum;

/**
 * Updates the track information once it becomes available.
 *
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	/**
	 * The activity that owns this listener
	 */
	final Audio471013 audio;
	/**
	 * The item for which we are getting the track info
	 */
	final AudioItem item;

	/**
	 * @param audio471013
	 * 		The audio activity that owns this listener
	 * @param audioItem
	 * 		The audio item for which we are getting the track info
	 */
	TrackInfoLoadedCallback(final Audio471013 audio471013, 
						   final AudioItem audioItem) {
		super();
		this.audio = audio471013;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	// The dialog is removed and the request marked finished before the fields are set. This
    	// holds whether or not track info arrived.
    	this.audio.removeDialog(3);
		this.audio.finishTrackInfoRequest();

    	
    	this.audio.itemPath = this.item.path;
    	
    	// A null trackInfo still completes the flow, with empty strings in place of the details.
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
    	
    	
    	// hasTrackInfo is set before updateTrackControls so the controls see the new state. Dialog
    	// 2 is shown last, once the details are filled in.
    	this.audio.hasTrackInfo = true;
    	this.audio.updateTrackControls();
    	this.audio.showDialog(2);

	}

}
