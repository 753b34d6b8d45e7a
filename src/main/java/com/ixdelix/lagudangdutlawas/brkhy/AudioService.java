package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Keeps the playlist that the player works from. The player itself is not part of this code.
 */
public final class AudioService {
	/**
	 * Volatile so that a playlist set from a worker thread is seen by other threads; the last call
	 * wins.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
