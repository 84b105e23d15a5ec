/*
 * Passes the outcome of one audio item's download back to the enclosing Audio472459: a result goes
 * to a static method along with the item, and only some error codes store their message.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472459$16 implements Downloader.DownloadListener
{
	final Audio472459 this$0;
	final AudioItem item;
	
	Audio472459$16(Audio472459 audio472459, AudioItem audioitem)
	{
		this$0 = audio472459;
		item = audioitem;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult downloadresult)
	{
		Audio472459.access$3300(this$0, item, downloadresult);
	}
	
	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only the codes -3 and -1 are remembered
		if(i != -3 && i != -1)
			return;
		// Any other code leaves the message already held in downloadMessage unchanged.
		this$0.downloadMessage = s;
	}
}
