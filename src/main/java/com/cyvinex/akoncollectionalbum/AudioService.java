package com.cyvinex.akoncollectionalbum;

/**
 * Keeps the playlist that the playlist managers handed on last.
 */
final class AudioService {
	/**
	 * The playlist loaded or expanded last
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	/**
	 * Both callbacks write the same volatile field, so whichever ran last wins.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		AudioService.playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		AudioService.playlist = expanded;
	}
}
