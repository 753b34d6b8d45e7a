/*
 * A Playlist holds an id, a source URL, descriptive strings and AudioItems. PlaylistLoader reads a
 * private file in the order its write uses: six strings, then a count, then four strings per item.
 * Null strings are written as "", so they come back empty. PlaylistBuilder makes a playlist from
 * parallel arrays and resolves each file against sourceUrl. Both keep their state in volatile
 * fields so that another thread can see a cancel.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of songs and radio streams. PlaylistLoader reads and writes it in app-private
 * storage; PlaylistBuilder makes one from the track arrays.
 */
public class Playlist {
	String playlistId;
	String sourceUrl;
	String title;
	String description;
	String folder;
	String imageUrl;
	final List<AudioItem> items = new ArrayList<>();

	private Playlist(String playlistId, String sourceUrl) {
		this.playlistId = playlistId;
		this.sourceUrl = sourceUrl;
	}

	/**
	 * Makes a playlist from a finished load.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Takes the fields of the loader's playlist; the new list shares the same AudioItem
		// objects.
		this(loader.playlist.playlistId, loader.playlist.sourceUrl);
		title = loader.playlist.title;
		description = loader.playlist.description;
		folder = loader.playlist.folder;
		imageUrl = loader.playlist.imageUrl;
		items.addAll(loader.playlist.items);
	}

	static class PlaylistLoader {
		enum LoadState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		/**
		 * Checked inside the item loop, so setting CANCELLED from another thread ends the read.
		 */
		volatile LoadState state;
		/** When the loaded file was written, in wall-clock millis. */
		long lastModified;
		/**
		 * Null until a load succeeds, unless it was passed to the constructor; write requires it
		 * to be set.
		 */
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist that write stored, stopping early once state turns CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoadState.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.title = in.readUTF();
				read.description = in.readUTF();
				read.folder = in.readUTF();
				read.imageUrl = in.readUTF();
				// After a cancel the items read so far are still kept as the playlist, and state
				// stays CANCELLED.
				for (int count = in.readInt(); count > 0 && state != LoadState.CANCELLED; count--) {
					read.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = read;
				// This is the file's own timestamp, not the time of reading.
				lastModified = context.getFileStreamPath(filename).lastModified();
				if (state == LoadState.LOADING) {
					state = LoadState.LOADED;
				}
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * The stream is not closed here and stays with the caller; the field order must match
		 * load.
		 */
		void write(DataOutputStream out) throws IOException {
			for (String text : new String[] { playlist.playlistId, playlist.sourceUrl, playlist.title,
					playlist.description, playlist.folder, playlist.imageUrl }) {
				writeText(out, text);
			}
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				writeText(out, item.file);
				writeText(out, item.title);
				writeText(out, item.description);
				writeText(out, item.type);
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			out.writeUTF(text == null ? "" : text);
		}

		/** True when the load was stopped before it ended. */
		boolean isFinished() {
			return state == LoadState.CANCELLED;
		}
	}

	static class PlaylistBuilder {
		enum BuilderSource { QUEUED, ACTIVE, BUILT, CANCELLED }

		String title;
		String description;
		String folder;
		String imageUrl;
		volatile BuilderSource state = BuilderSource.QUEUED;
		private final Playlist playlist;

		PlaylistBuilder(String playlistId, String sourceUrl) {
			playlist = new Playlist(playlistId, sourceUrl);
		}

		void cancel() {
			state = BuilderSource.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuilderSource.CANCELLED;
		}

		/**
		 * Adds one track per entry of the arrays; a file name is resolved against the source URL.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The first addTracks moves QUEUED to ACTIVE; a cancelled builder stays CANCELLED and
			// adds nothing.
			if (state == BuilderSource.QUEUED) {
				state = BuilderSource.ACTIVE;
			}
			// titles, descriptions and types must be at least as long as files, or indexing throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.items.add(new AudioItem(resolve(files[i]), titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		private String resolve(String file) {
			try {
				// A relative name is resolved under the source's path, for example "a.mp3" against
				// a source ending in /list/ becomes .../list/a.mp3; an absolute URL replaces the
				// source. If either URL is malformed, the name is kept as given.
				return new URL(new URL(playlist.sourceUrl), file).toString();
			} catch (MalformedURLException e) {
				return file;
			}
		}

		Playlist build() {
			playlist.title = title;
			playlist.description = description;
			playlist.folder = folder;
			playlist.imageUrl = imageUrl;
			// Only an ACTIVE builder becomes BUILT; one never given tracks stays QUEUED. Each call
			// returns the same Playlist object.
			if (state == BuilderSource.ACTIVE) {
				state = BuilderSource.BUILT;
			}
			return playlist;
		}
	}
}
