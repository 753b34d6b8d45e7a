/*
 * Exercises AudioCacheService through onStartCommand, its methods and its binder, runs what it
 * starts with AppHost.runServices and checks its local broadcasts. Map files are named by each
 * test and read back with AudioCacheMap.read; the maps the service keeps by filename in a static
 * field are cleared by AppHost.setUp before every test. Downloads come from the server
 * StubMusicServer runs, so cached bytes are compared with StubMusicServer.file.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Each action string is this prefix plus the name, such as DOWNLOAD or SAVE_CACHE.
	 */
	private static final String ACTION = "com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.";
	private String song;
	private AudioCacheService cache;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		song = AppHost.setUp() + "songs/kenangan.mp3";
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		broadcasts = AppHost.record(AppHost.CACHE_BROADCAST, "LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED",
				"ALREADY_IN_CACHE", "DELETED");
	}

	/**
	 * Calls onStartCommand itself, as runServices would for a started intent, then runs whatever
	 * it started, for instance AudioCacheLoader, until nothing is left.
	 */
	private void start(String action, Intent extras) throws Exception {
		cache.onStartCommand(extras.setAction(ACTION + action), 0, 1);
		AppHost.runServices(cache);
	}

	private Intent uri(String key) {
		return new Intent().putExtra(AppHost.EXTRA + "FROM_URI", key);
	}

	/**
	 * Writes a map file whose only entry is downloaded and kept, so after loading it both
	 * isDownloaded and isSaved hold for that key.
	 */
	private static AudioCacheMap savedMap(String filename, String key) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		map.setKeep(key, true);
		map.write(AppHost.context(), filename);
		return map;
	}

	@Test
	public void loadCacheMakesTheFileLiveAndKeepsLiveChanges() throws Exception {
		savedMap("saved", song);
		cache.loadCache("saved", false);
		// This change comes after loadCache but before its loader runs, and the assertions show it
		// outlasts the load.
		cache.setStatus("live", CacheItem.CacheState.QUEUED);
		AppHost.runServices(cache);
		assertEquals(Arrays.asList("LOADED"), AppHost.names(broadcasts));
		assertTrue(cache.isDownloaded(song) && cache.isSaved(song));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("live").status);

		cache.loadCache("missing", false);
		AppHost.runServices(cache);
		assertEquals(Arrays.asList("LOADED", "ERROR"), AppHost.names(broadcasts));

		savedMap("other", "other-song");
		// Loading another file through the LOAD_CACHE action replaces the live entries: the song
		// saved in "saved" is no longer saved.
		start("LOAD_CACHE", new Intent().putExtra(AppHost.EXTRA + "FILENAME", "other"));
		assertEquals(Arrays.asList("LOADED", "ERROR", "LOADED"), AppHost.names(broadcasts));
		assertTrue(cache.isSaved("other-song") && !cache.isSaved(song));
	}

	@Test
	public void saveCacheWritesTheLiveMapOnlyIfChanged() throws Exception {
		// No file "live" exists yet, which gives the first ERROR broadcast below.
		cache.loadCache("live", false);
		cache.setStatus(song, CacheItem.CacheState.DOWNLOADED);
		cache.setProgress2(song, 42);
		start("SAVE_CACHE", new Intent());
		assertEquals(Arrays.asList("ERROR", "SAVED"), AppHost.names(broadcasts));
		CacheItem read = AudioCacheMap.read(AppHost.context(), "live").get(song);
		assertEquals(CacheItem.CacheState.DOWNLOADED, read.status);
		assertEquals(42, read.progress);

		// The map was just written and has not changed since, so this request starts no service.
		cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(AppHost.EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(AppHost.context()).getNextStartedService());
	}

	@Test
	public void downloadFetchesIntoTheCacheAndDeleteRemovesIt() throws Exception {
		cache.loadCache("live", false);
		List<Intent> progress = AppHost.record("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.", "PROGRESS");
		// After the download the autoplay intent takes effect, which is why the next started
		// activity is Audio529451.
		PendingIntent autoplay = PendingIntent.getActivity(AppHost.context(), 0,
				new Intent(AppHost.context(), Audio529451.class), PendingIntent.FLAG_IMMUTABLE);
		start("DOWNLOAD", uri(song).putExtra(AppHost.EXTRA + "AUTOPLAY", true).putExtra(AppHost.EXTRA + "AUTOPLAY_INTENT", autoplay));

		byte[] served = StubMusicServer.file("/songs/kenangan.mp3");
		File file = new File(cache.getCachePath(song));
		assertArrayEquals(served, Files.readAllBytes(file.toPath()));
		// ERROR is from loading the missing "live"; SAVED follows DOWNLOADED as the finished
		// download is written to the map file, which the read-back below confirms.
		assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "DOWNLOADED", "SAVED"), AppHost.names(broadcasts));
		assertTrue(cache.isSaved(song) && cache.isDownloaded(song));
		Intent last = progress.get(progress.size() - 1);
		// The last PROGRESS broadcast reports the whole file, so done and total bytes both equal
		// the served length.
		assertEquals(served.length, last.getLongExtra(AppHost.EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(served.length, last.getLongExtra(AppHost.EXTRA + "TOTAL_BYTES", 0));
		assertEquals(Audio529451.class.getName(), shadowOf(AppHost.context()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheMap.read(AppHost.context(), "live").get(song).status);

		// Asking again for a downloaded key returns true, broadcasts ALREADY_IN_CACHE as the fifth
		// broadcast and leaves the foreground released.
		assertTrue(cache.downloadItem(song));
		AppHost.idle();
		assertEquals("ALREADY_IN_CACHE", AppHost.names(broadcasts).get(4));
		assertTrue(shadowOf(cache).isForegroundStopped());

		start("DELETE", uri(song));
		assertFalse(file.exists());
		assertEquals("DELETED", AppHost.names(broadcasts).get(5));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(song).status);
		assertFalse(cache.isSaved(song));
	}

	@Test
	public void deleteOfAFileAlreadyGoneOnlyResetsTheEntry() throws Exception {
		cache.setKeep(song, true);
		cache.setStatus(song, CacheItem.CacheState.DOWNLOADED);
		// The entry says downloaded and kept but no file exists, so delete only resets it to READY
		// and not saved and sends no DELETED broadcast.
		assertTrue(cache.delete(song));
		AppHost.idle();
		assertEquals(CacheItem.CacheState.READY, cache.getItem(song).status);
		assertFalse(cache.isSaved(song));
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void failedDownloadsLeaveNoFileAndReleaseTheForeground() throws Exception {
		// One URL answers with an HTML page, the other is missing on the server; each leaves the
		// entry in ERROR with no file at its cache path.
		for (String bad : new String[] { "index.html", "songs/missing.mp3" }) {
			String key = song.replace("songs/kenangan.mp3", bad);
			start("DOWNLOAD", uri(key));
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(key).status);
			assertFalse(new File(cache.getCachePath(key)).exists());
		}
		assertEquals(Arrays.asList("ERROR", "ERROR"), AppHost.names(broadcasts));
		assertTrue(shadowOf(cache).isForegroundStopped());

		ConnectivityManager connectivity = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, downloadItem returns false without starting any service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.downloadItem(song));
		assertNull(shadowOf(AppHost.context()).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		cache.loadCache("first", false);
		AppHost.runServices(cache);
		// The download is requested while "first" is live, and "second" is loaded before it runs.
		cache.downloadItem(song);
		cache.loadCache("second", false);
		AppHost.runServices(cache);
		assertTrue(AppHost.names(broadcasts).contains("DOWNLOADED"));
		// The result lands in "first", both on disk and in its map kept by filename, not in the
		// now live "second".
		assertFalse(cache.isSaved(song));
		assertTrue(AudioCacheMap.read(AppHost.context(), "first").isSaved(song));
		assertTrue(AudioCacheService.getCacheMap("first").isDownloaded(song));
	}

	@Test
	public void mergeFoldsAnotherFileInAndDeletesIt() throws Exception {
		savedMap("old", song);
		cache.loadCache("live", false);
		cache.setStatus("live", CacheItem.CacheState.QUEUED);
		// AudioCacheLoader with MERGE_AND_DELETE folds "old" into the live map, keeping the live
		// entry set above, then deletes the "old" file and drops its map.
		cache.startService(new Intent(AppHost.context(), AudioCacheLoader.class)
				.putExtra(AppHost.EXTRA + "FILENAME", "old").putExtra(AppHost.EXTRA + "MERGE_AND_DELETE", true));
		AppHost.runServices(cache);
		assertTrue(cache.isDownloaded(song));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("live").status);
		assertFalse(AppHost.context().getFileStreamPath("old").exists());
		assertTrue(AudioCacheService.isNotFound(AppHost.context(), "old"));
		assertTrue(AudioCacheService.getCacheMap("live").isDownloaded(song));
		assertNull(AudioCacheService.getCacheMap("old"));
		assertEquals(Arrays.asList("ERROR", "LOADED"), AppHost.names(broadcasts));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientWorksOnTheLiveMap() throws Exception {
		// onBind returns a ServiceBinder holding the service, so bound clients call the same
		// instance and its live map.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
		List<Intent> changes = AppHost.record(AppHost.CACHE_BROADCAST, "STATUS_CHANGE");
		bound.setStatus(song, CacheItem.CacheState.DOWNLOADING);
		bound.setProgress2(song, 7);
		AppHost.idle();
		assertEquals("DOWNLOADING", changes.get(0).getStringExtra(AppHost.EXTRA + "STATUS"));
		assertEquals(song, changes.get(0).getStringExtra(AppHost.EXTRA + "FILE"));
		assertEquals(7, bound.getItem(song).progress);
		assertEquals(CacheItem.CacheState.UNAVAILABLE, bound.getItem("unknown").status);
		assertTrue(bound.getCachePath(song).endsWith("/brkhy/kenangan.mp3"));

		// An empty file at the cache path gives setKeep(false) something to remove; clearing keep
		// deletes it and broadcasts DELETED.
		File file = new File(bound.getCachePath(song));
		file.getParentFile().mkdirs();
		file.createNewFile();
		bound.setKeep(song, true);
		assertTrue(bound.isSaved(song));
		bound.setKeep(song, false);
		AppHost.idle();
		assertFalse(file.exists());
		assertEquals(Arrays.asList("DELETED"), AppHost.names(broadcasts));
	}
}
