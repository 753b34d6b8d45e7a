/*
 * Tests Audio529451_PlaylistManager by handing each request to a fresh service's onHandleIntent
 * and reading the local broadcasts it sends, along with the static current playlist, the files it
 * writes and the status kept in shared preferences. Expanding the activity's bundled playlist
 * feeds the load, staleness, failure and cancel tests.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = Audio529451_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.ixdelix.lagudangdutlawas.brkhy.PlaylistManager.extra.";
	private String sourceUrl;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		sourceUrl = AppHost.setUp();
		broadcasts = AppHost.record(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR");
	}

	/**
	 * Each call uses a new service; idle then delivers the broadcasts it queued.
	 */
	private Audio529451_PlaylistManager handle(String action, Intent intent) {
		Audio529451_PlaylistManager manager = Robolectric.buildService(Audio529451_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent.setAction(PREFIX + "action." + action));
		AppHost.idle();
		return manager;
	}

	/**
	 * Renders the latest broadcast as its name and STATUS extra, e.g. "PLAYLIST_LOADED null" when
	 * no status is attached.
	 */
	private String lastBroadcast() {
		Intent last = broadcasts.get(broadcasts.size() - 1);
		return AppHost.names(broadcasts.subList(broadcasts.size() - 1, broadcasts.size())).get(0) + " "
				+ last.getStringExtra(EXTRA + "STATUS");
	}

	/**
	 * Uses the activity's intent for its bundled playlist, with a FILENAME so the expansion is
	 * also saved.
	 */
	private void expandBundled(String filename) {
		handle("EXPAND", Audio529451.createExpandBundledIntent(AppHost.context()).putExtra(EXTRA + "FILENAME", filename));
	}

	@Test
	public void expandSavesAndLoadBringsBackEveryTrack() {
		expandBundled("list");
		// Expand then save gives EXPANDED then SAVED, and item files resolve against the playlist
		// source URL.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppHost.names(broadcasts));
		Playlist expanded = Audio529451_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.items.size());
		assertEquals(sourceUrl + "songs/kenangan.mp3", expanded.items.get(0).file);

		Audio529451_PlaylistManager.setCurrentPlaylist(null);
		handle("LOAD", Audio529451_PlaylistManager.createLoadIntent(AppHost.context(), "list"));
		// The two expand broadcasts come first, so the load's is the third, carrying the
		// activity's playlist id.
		assertEquals("PLAYLIST_LOADED", AppHost.names(broadcasts).get(2));
		assertEquals(Audio529451.PLAYLIST_ID, broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio529451_PlaylistManager.getCurrentPlaylist();
		assertEquals(AppHost.context().getString(R.string.app_name), loaded.title);
		assertEquals("", loaded.description);
		assertEquals(sourceUrl, loaded.sourceUrl);
		// The saved file keeps each item's file, title, description and type.
		for (int i = 0; i < 4; i++) {
			AudioItem was = expanded.items.get(i);
			AudioItem is = loaded.items.get(i);
			assertEquals(Arrays.asList(was.file, was.title, was.description, was.type),
					Arrays.asList(is.file, is.title, is.description, is.type));
		}
		assertEquals(PlaylistStatus.FRESH, Audio529451_PlaylistManager.getStatus(AppHost.context()));
	}

	@Test
	public void loadTellsNotFoundStaleAndBadName() {
		handle("LOAD", Audio529451_PlaylistManager.createLoadIntent(AppHost.context(), "none"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

		expandBundled("old");
		// A max age of 60000 ms accepts a file just written; backdating it by 120000 ms makes the
		// same load report STALE.
		Intent withMaxAge = Audio529451_PlaylistManager.createLoadIntent(AppHost.context(), "old")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		handle("LOAD", withMaxAge);
		assertEquals("PLAYLIST_LOADED null", lastBroadcast());
		AppHost.context().getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 120000L);
		handle("LOAD", withMaxAge);
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

		// An empty name cannot be loaded and ends in ERROR_LOADING rather than NOT_FOUND.
		handle("LOAD", Audio529451_PlaylistManager.createLoadIntent(AppHost.context(), ""));
		assertEquals("ERROR ERROR_LOADING", lastBroadcast());
	}

	@Test
	public void expandAndSaveFailWithoutPlaylistOrName() {
		// A bare intent gives nothing to expand.
		handle("EXPAND", new Intent());
		assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
		// After an expand to "", a SAVE with no filename fails and no file is written under the
		// empty name.
		expandBundled("");
		handle("SAVE", new Intent());
		assertEquals("ERROR ERROR_SAVING", lastBroadcast());
		assertFalse(AppHost.context().getFileStreamPath("").isFile());
	}

	@Test
	public void cancelStopsLoadAndExpand() {
		expandBundled("list");
		for (String action : new String[] { "LOAD", "EXPAND" }) {
			broadcasts.clear();
			Audio529451_PlaylistManager manager = Robolectric.buildService(Audio529451_PlaylistManager.class).create().get();
			// CANCEL goes through onStartCommand before the request is handled, so the LOAD or
			// EXPAND ends in ERROR with CANCELLED_LOADING or CANCELLED_EXPANDING and never in its
			// success broadcast.
			manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
			manager.onHandleIntent(Audio529451_PlaylistManager.createLoadIntent(AppHost.context(), "list")
					.setAction(PREFIX + "action." + action));
			AppHost.idle();
			assertEquals("ERROR", AppHost.names(broadcasts).get(0));
			assertEquals("CANCELLED_" + action + "ING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertFalse(AppHost.names(broadcasts).contains("PLAYLIST_" + action + "ED"));
		}
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// Stored status EXPANDING counts as loading, expanding and saving at once.
		AppHost.context().getSharedPreferences("com.ixdelix.lagudangdutlawas.brkhy.Audio529451.PlaylistManager", 0)
				.edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio529451_PlaylistManager.isLoading(AppHost.context()));
		assertTrue(Audio529451_PlaylistManager.isExpanding(AppHost.context()));
		assertTrue(Audio529451_PlaylistManager.isSaving(AppHost.context()));
		// With no current playlist the save fails, and storing ERROR_SAVING clears both the
		// loading and saving flags.
		handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "x"));
		assertNull(Audio529451_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio529451_PlaylistManager.getStatus(AppHost.context()));
		assertFalse(Audio529451_PlaylistManager.isLoading(AppHost.context()));
		assertFalse(Audio529451_PlaylistManager.isSaving(AppHost.context()));
	}
}
