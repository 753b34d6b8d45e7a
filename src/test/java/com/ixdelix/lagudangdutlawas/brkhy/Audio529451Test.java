/*
 * Drives Audio529451 through Robolectric against the music server started in AppHost.setUp, with a
 * real AudioCacheService bound in place and every service the activity starts run by
 * AppHost.runServices. Tests tap tracks and read the info dialog or toast, long-press tracks to
 * cache and drop them, and restart the activity to see the playlist saved on the first run come
 * back on the next.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio529451Test {
	private String base;
	private AudioCacheService cache;
	private Audio529451 activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		base = AppHost.setUp();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registering the binder before start() makes the activity's bindService reach this same
		// cache instance, which runServices also feeds its start intents.
		shadowOf(AppHost.context()).setComponentNameAndServiceForBindService(
				new ComponentName(AppHost.context(), AudioCacheService.class), cache.onBind(new Intent()));
		start();
	}

	private void start() throws Exception {
		activity = Robolectric.buildActivity(Audio529451.class).setup().get();
		AppHost.runServices(cache);
		list = activity.findViewById(R.id.track_list);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add((String) list.getItemAtPosition(i));
		}
		return titles;
	}

	/** Taps a track; the text of the track info dialog, or null when none shows. */
	private String tap(int position) {
		// Clicking starts the info lookup; idle lets its AsyncTask, run in place since
		// AppHost.setUp, deliver the result so the dialog can show.
		shadowOf(list).performItemClick(position);
		AppHost.idle();
		Dialog dialog = shadowOf(activity).getDialogById(2);
		if (dialog == null) {
			return null;
		}
		dialog.dismiss();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private AudioItem track(int position) {
		return Audio529451_PlaylistManager.getCurrentPlaylist().items.get(position);
	}

	@Test
	public void firstStartListsTheBundledTracksAndTheNextLoadsThem() throws Exception {
		System.out.println("Track list: " + titles());
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.track_titles)), titles());
		assertTrue(activity.getFileStreamPath(Audio529451.PLAYLIST_FILENAME).exists());
		assertEquals(Audio529451.AUDIO_CACHE_FILENAME, cache.currentFilename);
		List<String> played = new ArrayList<>();
		for (AudioItem item : AudioService.playlist.items) {
			played.add(item.title);
		}
		assertEquals(titles(), played);

		// Clearing the in-memory playlist means the second start has to get its four tracks from
		// what the first one left.
		Audio529451_PlaylistManager.setCurrentPlaylist(null);
		start();
		assertEquals(4, titles().size());
		assertEquals(PlaylistStatus.FRESH, Audio529451_PlaylistManager.getStatus(activity));
	}

	@Test
	public void longPressDownloadsAndDeletesTheTrack() throws Exception {
		File file = new File(cache.getCachePath(track(0).file));
		// Action 0 of the long-press menu downloads the track and action 1 deletes it, so the file
		// and its saved flag exist only after the first pass.
		for (int action = 0; action < 2; action++) {
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
			AppHost.runServices(cache);
			assertEquals(action == 0, file.exists());
			assertEquals(action == 0, cache.isSaved(track(0).file));
		}
	}

	@Test
	public void streamShowsWhatItPlaysAndAnHtmlAnswerFails() {
		assertTrue(tap(2).contains("Now playing: " + StubMusicServer.NOW_PLAYING));
		// Pointing the stream track at index.html makes the server answer with HTML, which the
		// activity keeps in lastBadHtml and answers with a toast instead of a dialog.
		track(2).file = base + "index.html";
		assertEquals(null, tap(2));
		assertTrue(activity.lastBadHtml.contains("Stream offline"));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void audioFileShowsItsTagOrEmptyFields() {
		String tagged = tap(0);
		assertTrue(tagged, tagged.contains("Artist: Orkes Melayu Lawas\nAlbum: Tembang Kenangan\nYear: 1975"));
		String untagged = tap(1);
		// A file with no ID3v1 tag still gets a dialog, with the title and empty fields.
		assertTrue(untagged, untagged.startsWith("Irama Melayu\nArtist: \nAlbum: \nYear: \n"));
	}

	@Test
	public void otherTrackShowsItsTitleAndDescription() {
		assertEquals("Tentang Lagu Lawas\nArtist: \nAlbum: \nYear: \nNow playing: \nAbout the songs in this playlist", tap(3));
	}

	@Test
	public void unreadableTagEndsInToast() {
		track(0).file = base + "songs/missing.mp3";
		assertEquals(null, tap(0));
		// Neither the info dialog nor dialog 3 shows when the tag cannot be read; only the toast
		// does.
		assertEquals(null, shadowOf(activity).getDialogById(3));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
