/*
 * Checks the two metadata parsers on hand-built input and the order in which ShoutcastFetchTask
 * reports stream errors to its listener.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest {

	@Test
	public void id3v1FieldsAreCutAtNulAndTrimmed() {
		// Bytes 3 to 7 hold the title; the artist field, bytes 33 to 62, is spaces after "Rhoma"
		// and trims to it, the album is all NUL and comes out empty, and the year takes bytes 93
		// to 96, so "XYZ" falls outside it.
		byte[] tag = Arrays.copyOf("TAGtitle".getBytes(StandardCharsets.ISO_8859_1), 128);
		Arrays.fill(tag, 33, 63, (byte) ' ');
		System.arraycopy("Rhoma".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 5);
		System.arraycopy("1977XYZ".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, 7);
		TrackMetadata metadata = TrackInfoTask.parseId3v1(tag);
		assertEquals(Arrays.asList("Rhoma", "", "1977"), Arrays.asList(metadata.artist, metadata.album, metadata.year));
		tag[0] = 'X';
		assertNull(TrackInfoTask.parseId3v1(tag));
	}

	@Test
	public void icyTitleIsFoundAmongOtherFields() {
		// indexOf skips the StreamUrl field, and the text stops at the first "';" after the title
		// opens.
		assertEquals("A - B", ShoutcastFetchTask.parseStreamTitle("StreamUrl='x';StreamTitle='A - B';\0\0").streamTitle);
		assertNull(ShoutcastFetchTask.parseStreamTitle("StreamUrl='x';\0"));
	}

	@Test
	public void streamErrorsAreReportedThenNullIsLoaded() throws Exception {
		String base = AppHost.setUp();
		final List<Object> heard = new ArrayList<>();
		ShoutcastFetchTask.TrackLoadListener listener = new ShoutcastFetchTask.TrackLoadListener() {
			@Override
			public void onTrackLoaded(StreamMetadata metadata) {
				heard.add(metadata);
			}

			@Override
			public void onStatusChanged(String text, int code) {
				heard.add(code);
			}
		};
		// A 404 is an I/O error; a server sending no icy-metaint gives nothing to read.
		new ShoutcastFetchTask(listener).execute(base + "radio-missing");
		new ShoutcastFetchTask(listener).execute(base + "songs/irama.mp3");
		AppHost.idle();
		// The -1 from onStatusChanged comes before the first task's null; the second only adds
		// null since its status code stays 0.
		assertEquals(Arrays.asList(-1, null, null), heard);
	}
}
