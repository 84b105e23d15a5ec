/*
 * Fills the enclosing Audio472459's track fields for one item when track info arrives, then shows
 * dialog 2 after removing dialog 3.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472459$17 implements TrackInfoCallback
{
	final Audio472459 this$0;
	final AudioItem item;
	
	Audio472459$17(Audio472459 audio472459, AudioItem audioitem)
	{
		this$0 = audio472459;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio472459.access$5300(this$0);
		this$0.trackTitle = item.title;
		// Without track info, artist, album and genre become empty strings, so values from an
		// earlier track never carry over.
		if(trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		// The comment is always cleared, whether or not info arrived.
		this$0.trackComment = "";
		this$0.trackPath = item.path;
		Audio472459.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio472459.access$5500(this$0);
		this$0.showDialog(2);
	}
}
