package com.ixdelix.lagudangdutlawas.brkhy;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a radio stream for its ICY metadata and reads the title from the first metadata block.
 * An HTML answer is reported with code -3 and its text, an I/O error with code -1 and its
 * message; the listener always gets onTrackLoaded, with null when nothing was read.
 */
public class ShoutcastFetchTask extends AsyncTask<String, Void, StreamMetadata> {
	interface TrackLoadListener {
		void onTrackLoaded(StreamMetadata metadata);

		void onStatusChanged(String text, int code);
	}

	private final TrackLoadListener listener;
	private String statusText;
	/**
	 * Stays 0 unless an error is recorded; onPostExecute reports only non-zero codes.
	 */
	private int statusCode;

	ShoutcastFetchTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Without this header an ICY server sends no icy-metaint and no metadata blocks, so
			// there would be no title to read.
			connection.setRequestProperty("Icy-MetaData", "1");
			try (InputStream in = connection.getInputStream()) {
				String type = connection.getContentType();
				if (type != null && type.startsWith("text/html")) {
					ByteArrayOutputStream page = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Reads to the end of the stream, so the whole page becomes the status text.
					for (int count; (count = in.read(buffer)) > 0; ) {
						page.write(buffer, 0, count);
					}
					statusCode = -3;
					statusText = page.toString("UTF-8");
					return null;
				}
				// Audio bytes between metadata blocks; the default 0 also covers a missing or
				// non-numeric header.
				int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
				if (metaInt <= 0) {
					return null;
				}
				DataInputStream data = new DataInputStream(in);
				// The first metadata block comes right after the first metaInt audio bytes.
				data.readFully(new byte[metaInt]);
				// The length byte counts 16-byte units: 2 means 32 bytes, 0 an empty block (which
				// parses to null), and 255 at most 4080 bytes.
				byte[] block = new byte[data.readUnsignedByte() * 16];
				data.readFully(block);
				return parseStreamTitle(new String(block, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			statusCode = -1;
			statusText = e.getMessage();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The title in StreamTitle='...'; of a metadata block, or null when it has none. */
	static StreamMetadata parseStreamTitle(String block) {
		int start = block.indexOf("StreamTitle='");
		// 13 is the length of StreamTitle=' and the search starts after it, so an earlier "';"
		// from another field is skipped.
		int end = block.indexOf("';", start + 13);
		if (start < 0 || end < 0) {
			return null;
		}
		return new StreamMetadata(block.substring(start + 13, end));
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// The status comes before the track, so a listener hears the error first and the null
		// second.
		if (statusCode != 0) {
			listener.onStatusChanged(statusText, statusCode);
		}
		listener.onTrackLoaded(metadata);
	}
}
