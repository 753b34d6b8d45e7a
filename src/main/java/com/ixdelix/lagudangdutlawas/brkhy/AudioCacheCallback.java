package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Callbacks of the audio cache.
 */
public interface AudioCacheCallback {
	/**
	 * Called after a status change, outside the map's lock.
	 */
	interface StatusCallback {
		void onStatus(String key, CacheItem.CacheState status);
	}
}
