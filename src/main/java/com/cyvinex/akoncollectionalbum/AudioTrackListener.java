package com.cyvinex.akoncollectionalbum;

/**
 * Forwards download results and reported file paths to the owning Audio471013 activity for one
 * item.
 */
final class AudioTrackListener implements Downloader.DownloadListener {
	/**
	 * The activity that owns this listener
	 */
	final Audio471013 audio;
	/**
	 * The item for which we are downloading the file
	 */
	final AudioItem item;

	/**
	 * @param audio471013
	 * 		The audio activity that owns this listener
	 * @param audioItem
	 * 		The audio item for which we are downloading the file
	 */
	AudioTrackListener(final Audio471013 audio471013, 
					   final AudioItem audioItem) {
		super();
		this.audio = audio471013;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		this.audio.handleDownloadResult(this.item, result);	
	}

	@Override
	public final void onDownloadError(String filesPath, int downloadResult) {
		// Only status codes -3 and -1 carry a path worth storing on the activity. Every other code
		// is ignored.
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
