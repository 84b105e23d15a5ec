package com.cyvinex.akoncollectionalbum;

/**
 * One entry of an AudioCacheMap: where the track is stored, what is happening to it, whether its
 * file has been downloaded and how far a download has got.
 * The fields are volatile because a worker thread may fill the map that the main thread reads.
 */
public class CacheItem {
	/**
	 * Every state the cache service gives an entry.
	 */
	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Empty rather than null until a path is known.
	 */
	public volatile String path = "";
	public volatile CacheStatus status = CacheStatus.READY;
	public volatile boolean downloaded;
	public volatile int progress;

	/**
	 * @return An entry with no path, READY, not downloaded and no progress
	 */
	public static CacheItem createDefault() {
		// Each call returns a new entry, so no two entries share state.
		return new CacheItem();
	}
}
