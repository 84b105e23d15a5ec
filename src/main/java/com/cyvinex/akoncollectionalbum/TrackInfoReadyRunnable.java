package com.cyvinex.akoncollectionalbum;

/**
 * Updates activity when the track info is not available
 *
 */
final class TrackInfoReadyRunnable implements Runnable {
	/**
	 * The activity that owns this runnable
	 */
	final Audio471013 audio;
	/**
	 * The item for which the file was downloaded
	 */
	final AudioItem item;

	/**
	 * @param audio471013
	 * 		The audio activity that owns this listener
	 * @param audioItem
	 * 		The audio item for which we are playing the track
	 */
	TrackInfoReadyRunnable(final Audio471013 audio471013, 
					   	   final AudioItem audioItem) {
		super();
		this.audio = audio471013;
		this.item = audioItem;
	}

	@Override
	public final void run() {
    	// Unlike the callback, this runnable updates the controls before hasTrackInfo is set.
    	this.audio.removeDialog(3);
		this.audio.finishTrackInfoRequest();
		this.audio.updateTrackControls();

    	
    	// All details are cleared to empty strings, but the item's path and key are still
    	// recorded.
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
