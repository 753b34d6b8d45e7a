/*
 * Each request opens an HTTP connection to FROM_URI, sending ACCEPT_HEADER as Accept. It rejects
 * any status other than 200 and any content type listed in UNACCEPTABLE_MIME_TYPES, then streams
 * the body into TO_PATH. Every broadcast echoes the request's extras so that receivers can tell
 * the downloads apart. Any IOException deletes the target file and reports ERROR together with the
 * exception's message.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into TO_PATH and answers DOWNLOADING, PROGRESS, DOWNLOADED, or ERROR with
 * ERROR_MESSAGE. A failed download leaves no partial file.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			// Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg"; a null
			// content type becomes the string "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			List<String> badTypes = intent.getStringArrayListExtra(AudioCacheSaver.EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (badTypes != null && badTypes.contains(type)) {
				throw new IOException("Unacceptable content type " + type);
			}
			broadcastManager.sendBroadcast(AudioCacheSaver.answer(intent, BROADCAST_PREFIX + "DOWNLOADING"));
			// This is -1 when the server gives no length, so TOTAL_BYTES can be -1.
			long total = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The loop stops when read returns -1 at the end of the stream.
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					done += count;
					// One PROGRESS broadcast is sent per read, each read being at most 8192 bytes.
					broadcastManager.sendBroadcast(AudioCacheSaver.answer(intent, BROADCAST_PREFIX + "PROGRESS")
							.putExtra(AudioCacheSaver.EXTRA_PREFIX + "PROGRESS_BYTES", done)
							.putExtra(AudioCacheSaver.EXTRA_PREFIX + "TOTAL_BYTES", total));
				}
			}
			broadcastManager.sendBroadcast(AudioCacheSaver.answer(intent, BROADCAST_PREFIX + "DOWNLOADED"));
		} catch (IOException e) {
			// The target is deleted even when the failure happened before it was opened.
			file.delete();
			broadcastManager.sendBroadcast(AudioCacheSaver.answer(intent, BROADCAST_PREFIX + "ERROR")
					.putExtra(AudioCacheSaver.EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
