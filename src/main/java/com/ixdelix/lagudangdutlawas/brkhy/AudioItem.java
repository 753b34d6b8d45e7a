package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * One track of a playlist: its URL, title, description and type from the track-types array.
 */
public class AudioItem {
	/**
	 * The track URL, which also serves as the audio cache key and the download source.
	 */
	String file;
	String title;
	String description;
	/**
	 * "shoutcast" and "audio" select how info is fetched; any other value shows only the title and
	 * description.
	 */
	String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
