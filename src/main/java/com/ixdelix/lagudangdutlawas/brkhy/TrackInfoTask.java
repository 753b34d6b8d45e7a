package com.ixdelix.lagudangdutlawas.brkhy;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag in the last 128 bytes of an audio file. A server that ignores the Range
 * request is read to the end. The callback gets null when the file has no tag; failure runs when
 * the file could not be read.
 */
public class TrackInfoTask extends AsyncTask<String, Void, TrackMetadata> {
	private final TrackInfoCallback callback;
	private final Runnable failure;
	private boolean failed;

	TrackInfoTask(TrackInfoCallback callback, Runnable failure) {
		this.callback = callback;
		this.failure = failure;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Asks for only the last 128 bytes. A server that ignores this sends the whole file,
			// and the ring below still keeps just the tail.
			connection.setRequestProperty("Range", "bytes=-128");
			// Holds the last 128 bytes read, whatever the body size.
			byte[] ring = new byte[128];
			long count = 0;
			try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
				for (int b; (b = in.read()) >= 0; count++) {
					ring[(int) (count % 128)] = (byte) b;
				}
			}
			byte[] tag = new byte[128];
			for (int i = 0; i < 128; i++) {
				// Unrolls the ring oldest first. After 300 bytes, count % 128 = 44, so tag[0] is
				// ring[44], which holds byte 172.
				tag[i] = ring[(int) ((count + i) % 128)];
			}
			// Fewer than 128 bytes cannot hold a tag.
			return count < 128 ? null : parseId3v1(tag);
		} catch (IOException e) {
			failed = true;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Null unless the 128 bytes start with "TAG". */
	static TrackMetadata parseId3v1(byte[] tag) {
		if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}
		// ID3v1 puts artist at 33, album at 63 and year at 93. The title at 3 is not kept.
		return new TrackMetadata(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
	}

	private static String text(byte[] tag, int offset, int length) {
		String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
		int end = text.indexOf('\0');
		// Cut at the first NUL, then trimmed, so both NUL and space padding are dropped.
		return (end < 0 ? text : text.substring(0, end)).trim();
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Exactly one of failure and callback runs.
		if (failed) {
			failure.run();
		} else {
			callback.onInfoLoaded(metadata);
		}
	}
}
