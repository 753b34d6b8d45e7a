package com.ixdelix.lagudangdutlawas.brkhy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted; any further paths are ignored, and a call with no path
		// throws.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
