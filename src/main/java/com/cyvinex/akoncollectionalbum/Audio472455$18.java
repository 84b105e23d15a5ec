/*
 * Shows the info dialog for one item without track details: it dismisses dialog 3 and the spinner,
 * blanks artist, album, year and comment, and takes the title and path from the item before
 * showing dialog 2.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472455$18 implements Runnable {
	final Audio472455 owner;
	final AudioItem item;

	Audio472455$18(Audio472455 audio472455, AudioItem audioItem) 

	{
		owner = audio472455;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// Stop the spinner dialog.
		owner.stopSpinner();
		
		owner.refreshChecks();
		
    	owner.infoArtist = "";
    	owner.infoAlbum = "";
    	owner.infoYear = "";
    	owner.infoComment = "";

    	owner.infoTitle = item.title;
    	owner.infoPath = item.path;
    	
    	owner.updateInfoLayout();
		owner.infoRequested = true;
		
		owner.showDialog(2);
	}
}
