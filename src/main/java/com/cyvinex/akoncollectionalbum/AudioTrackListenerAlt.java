/*
 * Forwards download outcomes for one AudioItem to its Audio472452 activity: results go to
 * handleDownloadResult, while error codes -3 and -1 store the given path in the activity's
 * filePath and other codes are ignored.
 */
package com.cyvinex.akoncollectionalbum;

final class AudioTrackListenerAlt implements Downloader.DownloadListener {
	final Audio472452 audio;
	final AudioItem item;

	AudioTrackListenerAlt(final Audio472452 audio472452, 
					   final AudioItem audioItem) {
		super();
		this.audio = audio472452;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		this.audio.handleDownloadResult(this.item, result);	
	}

	@Override
	public final void onDownloadError(String filesPath, int downloadResult) {
		switch(downloadResult) {
		case -3:
		case -1:
			this.audio.filePath = filesPath;
			break;
		default:
			break;
		}
	}

}
