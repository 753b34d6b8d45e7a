package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Told the metadata of a track, or null when the track has no tag.
 */
public interface TrackInfoCallback {
	/**
	 * TrackInfoTask calls this on the main thread, and never after a read failure.
	 */
	void onInfoLoaded(TrackMetadata metadata);
}
