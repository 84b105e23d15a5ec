/*
 * Shows dialog 2 for one item using only its title and path, with artist, album, genre and comment
 * blank.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472459$18 implements Runnable
{
	final Audio472459 this$0;
	final AudioItem item;
	
	Audio472459$18(Audio472459 audio472459, AudioItem audioitem)
	{
		this$0 = audio472459;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio472459.access$5300(this$0);
		// access$5500 runs here before the fields are filled, whereas Audio472459$17 calls it
		// after setting showingTrackInfo.
		Audio472459.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audio472459.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
