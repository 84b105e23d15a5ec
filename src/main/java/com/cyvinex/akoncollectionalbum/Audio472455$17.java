/*
 * Receives track info for one audio item and fills the owning Audio472455's info fields, using
 * empty artist, album and year when the info is null. It then dismisses dialog 3 and the spinner,
 * updates the layout, refreshes checks and shows dialog 2.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472455$17 implements TrackInfoCallback {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$17(Audio472455 audio472455, AudioItem audioItem) 

	{
		owner = audio472455;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		// Stop the spinner dialog.
		owner.stopSpinner();
		
		// The title and path always come from the item, never from trackInfo.
		owner.infoTitle = item.title;
		
		if (trackInfo != null) {
        	owner.infoArtist = trackInfo.artist;
        	owner.infoAlbum = trackInfo.album;
        	owner.infoYear = trackInfo.year;
		} else {
        	owner.infoArtist = "";
        	owner.infoAlbum = "";
        	owner.infoYear = "";
		}
    	owner.infoComment = "";
    	owner.infoPath = item.path;
    	owner.updateInfoLayout();
    	
    	owner.infoRequested = true;
		
		owner.refreshChecks();
		
		owner.showDialog(2);
	}
}
