package com.cyvinex.akoncollectionalbum;

/**
 * How a download ended
 */
final class DownloadResult {
	/**
	 * True when the track's file was written completely
	 */
	final boolean success;
	/**
	 * The local file the track was downloaded to
	 */
	final String path;

	/**
	 * The path is the intended file even when success is false.
	 */
	DownloadResult(final boolean success, final String path) {
		this.success = success;
		this.path = path;
	}
}
