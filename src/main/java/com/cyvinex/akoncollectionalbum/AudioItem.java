package com.cyvinex.akoncollectionalbum;

/**
 * One track of a playlist.
 */
final class AudioItem {
	/**
	 * The address the track is downloaded from
	 */
	String key;
	/**
	 * The title of the track
	 */
	String title;
	/**
	 * The local file of the track, or null until it is known
	 */
	String path;
	/**
	 * The description of the track
	 */
	String description;
	/**
	 * The type of the track
	 */
	String type;

	/**
	 * The path is left null here; it is set separately, as the playlist loader does from the saved
	 * file.
	 */
	AudioItem(final String key, final String title, final String description, final String type) {
		this.key = key;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
