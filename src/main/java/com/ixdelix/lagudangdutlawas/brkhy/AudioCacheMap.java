/*
 * Each track URL maps to an entry and to a file name in the brkhy folder of the public music
 * directory. The entries are stored privately as a count followed by, for each entry, the key, the
 * state name, the keep flag, the extension and the progress. Setters create a READY entry on first
 * use, and get answers the shared UNAVAILABLE item for unknown keys. Status changes, and deletions
 * caused by un-keeping, are reported to the volatile callbacks after the lock is released.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: track URL to CacheItem. The saver writes a map on its own thread while the
 * main thread changes it, so every access holds the map's lock.
 */
public class AudioCacheMap {
	/**
	 * Receives the key, the file's path and the result of File.delete.
	 */
	interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** Marker for a map that is not available. */
	static final AudioCacheMap UNAVAILABLE = new AudioCacheMap(null);

	/**
	 * Read without the lock; each use copies it to a local first, so clearing it concurrently
	 * cannot null it between the check and the call.
	 */
	volatile AudioCacheCallback.StatusCallback statusCallback;
	volatile DeleteListener deleteListener;
	/**
	 * A plain HashMap, touched only while holding this map's lock.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	synchronized CacheItem get(String key) {
		CacheItem item = items.get(key);
		// Callers never get null: an unknown key yields the shared item with state UNAVAILABLE.
		return item != null ? item : CacheItem.getUnavailable();
	}

	private synchronized CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			// A new entry starts READY and unkept, with a null extension and progress 0.
			item = new CacheItem(CacheItem.CacheState.READY);
			items.put(key, item);
		}
		return item;
	}

	void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			entry(key).status = status;
		}
		// The callback runs after the lock is released.
		AudioCacheCallback.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatus(key, status);
		}
	}

	synchronized void setProgress2(String key, int progress) {
		entry(key).progress = progress;
	}

	/**
	 * Un-keeping an entry whose file still exists deletes the file and reports it.
	 */
	void setKeep(String key, boolean keep) {
		synchronized (this) {
			entry(key).keep = keep;
		}
		if (keep) {
			return;
		}
		// The path is derived from the key, so it is the same file that getPath names; a missing
		// file produces no report.
		File file = new File(getPath(key));
		if (file.exists()) {
			boolean success = file.delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleted(key, file.getPath(), success);
			}
		}
	}

	synchronized void setExtension(String key, String extension) {
		entry(key).extension = extension;
	}

	/** The entry's extension with its dot, else the one of the key's last path segment. */
	synchronized String getExtension(String key) {
		CacheItem item = items.get(key);
		if (item != null && item.extension != null && item.extension.length() > 0) {
			return item.extension;
		}
		// For example, a key ending in /song.mp3 with no stored extension gives ".mp3", and one
		// ending in /readme gives "". Because the dot must come after position 0, ".hidden" also
		// gives "".
		String name = Uri.parse(key).getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot) : "";
	}

	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "brkhy").getPath();
	}

	/**
	 * For example, a key ending in /song.mp3 whose stored extension is ".ogg" maps to song.ogg in
	 * getDirectory. A key with no last path segment uses the hex of its hashCode plus the
	 * extension.
	 */
	String getPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) {
			name = Integer.toHexString(key.hashCode());
		} else if (name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return new File(getDirectory(), name + getExtension(key)).getPath();
	}

	synchronized boolean isSaved(String key) {
		CacheItem item = items.get(key);
		return item != null && item.keep;
	}

	synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.status == CacheItem.CacheState.DOWNLOADED;
	}

	/**
	 * The other map's entries replace this map's for the same key; keys only here stay.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		// The other map is copied under its own lock and merged under this one, so the two locks
		// are never held together, even when two maps merge into each other at the same time.
		synchronized (other) {
			copy = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		// Entries are put directly, with no callbacks. A truncated file throws EOFException; an
		// unknown state name throws IllegalArgumentException, which is not an IOException.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem(CacheItem.CacheState.valueOf(in.readUTF()));
				item.keep = in.readBoolean();
				item.extension = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}

	void write(Context context, String filename) throws IOException {
		// The entries are serialized into memory under the lock, and the file is written
		// afterwards, so no file I/O happens while the lock is held.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		synchronized (this) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.keep);
				// A null extension is stored as "", which getExtension treats as absent.
				out.writeUTF(item.extension == null ? "" : item.extension);
				out.writeInt(item.progress);
			}
		}
		try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			bytes.writeTo(file);
		}
	}
}
