/*
 * Download listener bound to one Audio472457 and AudioItem: results go with the item to
 * access$3300, and only error codes -3 and -1 store their message in downloadError.
 */
package com.cyvinex.akoncollectionalbum;

	final class Audio472457$16 implements Downloader.DownloadListener {
		final Audio472457 audio;
		final AudioItem item;

		Audio472457$16(Audio472457 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void onDownloadResult(DownloadResult downloadResult) {
			Audio472457.access$3300(this.audio, this.item, downloadResult);
		}

		@Override
		public final void onDownloadError(String str, int i) {
			if (i == -3 || i == -1) {
				this.audio.downloadError = str;
			}
		}
	}
