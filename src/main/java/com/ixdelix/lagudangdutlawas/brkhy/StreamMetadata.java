package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * What a radio stream's ICY metadata tells: the title it is playing now.
 */
public class StreamMetadata {
	/**
	 * Text between StreamTitle=' and '; in the block. It may be empty.
	 */
	final String streamTitle;

	StreamMetadata(String streamTitle) {
		this.streamTitle = streamTitle;
	}
}
