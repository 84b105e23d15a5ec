package com.cyvinex.akoncollectionalbum;

/**
 * Implemented by whatever holds audio caches; its nested listener hears about status changes.
 */
public interface CacheListener {

	/**
	 * Told each time an entry of an AudioCacheMap changes its status.
	 */
	interface StatusListener {
		/**
		 * Called once for each status change of the entry named by uri.
		 */
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}
}
