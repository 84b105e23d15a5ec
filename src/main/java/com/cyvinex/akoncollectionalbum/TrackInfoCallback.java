package com.cyvinex.akoncollectionalbum;

/**
 * Receives the track info read from a track's file
 */
interface TrackInfoCallback {
	/**
	 * @param trackInfo
	 * 		The tag's fields, or null when the file has no tag
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
