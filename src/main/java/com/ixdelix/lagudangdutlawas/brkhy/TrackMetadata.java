package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Artist, album and year from an audio file's ID3v1 tag.
 */
public class TrackMetadata {
	/**
	 * When parsed from a tag, each field is empty rather than null if the tag leaves it blank.
	 */
	final String artist;
	final String album;
	final String year;

	TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
