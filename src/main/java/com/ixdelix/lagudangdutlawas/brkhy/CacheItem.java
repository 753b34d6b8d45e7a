package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * One entry of the audio cache: its download status, whether its file is kept, the file's
 * extension and the download progress.
 */
public class CacheItem {
	/**
	 * States are stored in the cache file by name, so renaming one makes older files fail to read.
	 */
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, UNAVAILABLE }

	/**
	 * One instance shared by every missing key.
	 */
	private static final CacheItem UNAVAILABLE = new CacheItem(CacheState.UNAVAILABLE);

	CacheState status;
	boolean keep;
	String extension;
	int progress;

	CacheItem(CacheState status) {
		this.status = status;
	}

	/** The shared item answered for a key that the cache does not hold. */
	static CacheItem getUnavailable() {
		return UNAVAILABLE;
	}
}
