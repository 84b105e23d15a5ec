/*
 * Forwards each download result, with its item, to Audio472461.access$3300; on error it stores the
 * message in downloadErrorMessage only for codes -3 and -1, ignoring other codes.
 */
package com.cyvinex.akoncollectionalbum;

final class Audio472461$16 implements Downloader.DownloadListener {
	final Audio472461 audio;
	final AudioItem item;
	
	Audio472461$16(Audio472461 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void onDownloadResult(DownloadResult result) {
    	Audio472461.access$3300(audio, item, result);
    }
    @Override
    public final void onDownloadError(String str, int code) {
    	switch(code) {
    		case -3:
    		case -1:
    			audio.downloadErrorMessage = str;
    			break;
    	}
    }
}
