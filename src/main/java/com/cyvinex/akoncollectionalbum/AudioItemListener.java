/*
 * Forwards download results for one item to the owning Audio472455. On error levels -3 or -1 it
 * stores the failing filename in the owner's errorFilename field; other levels are ignored.
 */
package com.cyvinex.akoncollectionalbum;

final class AudioItemListener implements Downloader.DownloadListener {
	final Audio472455 owner;

	final AudioItem item;
	
	AudioItemListener(Audio472455 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onDownloadResult(DownloadResult result) {
		owner.downloadComplete(item, result);
	}
	
	
	@Override
	public final void onDownloadError(String filename, int errorLevel) {
		switch (errorLevel) {
		case -3:
		case -1:
			owner.errorFilename = filename;
			break;
		}
	}
}
