/*
 * The activity asks Audio529451_PlaylistManager to load the saved playlist and follows the outcome
 * through local broadcasts. A NOT_LOADED answer with status NOT_FOUND or STALE starts expanding
 * the bundled track arrays into a playlist; LOADED or EXPANDED refills the list from the manager's
 * current playlist. A tap gathers the track's info according to its type while the progress dialog
 * (id 3) shows. The answer lands in the trackInfo fields, which are formatted into trackInfoText
 * and shown in the info dialog (id 2). A long press sends a download or delete action for the
 * track's URL to AudioCacheService, which the activity also binds to so that the audio cache file
 * gets loaded.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the playlist's tracks, shows a track's info on a tap and offers
 * download and delete of its offline copy on a long press.
 */
public class Audio529451 extends Activity {
	static final String PLAYLIST_FILENAME = "playlist";
	static final String AUDIO_CACHE_FILENAME = "audio_cache";
	static final String PLAYLIST_ID = "lagu_dangdut_lawas";
	/**
	 * Extras are keyed by this prefix plus a suffix such as STATUS, FILENAME or one of the
	 * resource-id names used in createExpandBundledIntent.
	 */
	private static final String PLAYLIST_EXTRA = "com.ixdelix.lagudangdutlawas.brkhy.PlaylistManager.extra.";
	/**
	 * Cache actions are this prefix plus DOWNLOAD or DELETE, as offerCacheActions builds them.
	 */
	private static final String AUDIO_CACHE_ACTION = "com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.";

	/**
	 * Set by StreamInfoListener to the text that comes with status code -3 or -1.
	 */
	String lastBadHtml;
	/**
	 * The six trackInfo fields are passed in declaration order to the track_info_text format
	 * string by updateTrackInfoState; resetTrackInfo empties them all.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set once a callback has filled the fields; refreshTrackInfoView touches the dialog only
	 * while it is true, and dismissing the dialog clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Starts empty so that dialog 2, built from this text, never gets a null message.
	 */
	private String trackInfoText = "";
	private AlertDialog trackInfoDialog;
	/**
	 * Kept index for index with trackTitles, so a list position picks the same track in both.
	 */
	private List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the manager's action prefix, leaving for example
			// broadcast.PLAYLIST_NOT_LOADED.
			String broadcast = intent.getAction().substring(Audio529451_PlaylistManager.getActionPrefix().length());
			String status = intent.getStringExtra(PLAYLIST_EXTRA + "STATUS");
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				// Only a missing or stale file leads to expanding the bundled tracks; any other
				// NOT_LOADED status leaves the list as it is.
				if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status)) {
					expandBundledPlaylist();
				}
			} else {
				// The other two registered actions, PLAYLIST_LOADED and PLAYLIST_EXPANDED, both
				// mean the manager's current playlist can be shown.
				showTracks();
			}
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		// The binder is cast to ServiceBinder of AudioCacheService without a check; once
		// connected, the service loads the cache file named by AUDIO_CACHE_FILENAME.
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			((ServiceBinder<AudioCacheService>) binder).getService().loadCache(AUDIO_CACHE_FILENAME, false);
		}

		// The connection keeps no reference to the service, so there is nothing to clear here.
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio529451);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.track_list);
		list.setAdapter(trackTitles);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(tracks.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no item click follows it.
				offerCacheActions(tracks.get(position));
				return true;
			}
		});

		IntentFilter filter = new IntentFilter();
		// A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(Audio529451_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		}
		// The receiver is registered before the load is started, so the manager's answer cannot
		// arrive before anyone is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio529451_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Unregistering and unbinding here release the receiver and the connection along with the
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	/**
	 * First run or a stale file: the bundled tracks are expanded into a bare playlist and saved.
	 */
	private void expandBundledPlaylist() {
		startService(createExpandBundledIntent(this));
	}

	/**
	 * Makes the bare playlist current; the intent expands it with the bundled tracks and saves it.
	 */
	static Intent createExpandBundledIntent(Context context) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, context.getString(R.string.playlist_source_url));
		builder.title = context.getString(R.string.app_name);
		Audio529451_PlaylistManager.setCurrentPlaylist(builder.build());
		// Only resource ids travel in the intent; the FILENAME extra is the same PLAYLIST_FILENAME
		// that onCreate loads from.
		return new Intent(Audio529451_PlaylistManager.getActionPrefix() + "action.EXPAND", null, context,
				Audio529451_PlaylistManager.class)
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void showTracks() {
		// tracks becomes the playlist's own item list, and the titles are rebuilt from it in order
		// so that list positions line up.
		tracks = Audio529451_PlaylistManager.getCurrentPlaylist().items;
		trackTitles.clear();
		for (AudioItem item : tracks) {
			trackTitles.add(item.title);
		}
	}

	private void showTrackInfo(AudioItem item) {
		// "shoutcast" fetches the stream's current title and "audio" fetches the file's tags, both
		// behind the progress dialog; any other type shows only title and description at once.
		if ("shoutcast".equals(item.type)) {
			showDialog(3);
			new ShoutcastFetchTask(new StreamInfoListener(this, item)).execute(item.file);
		} else if ("audio".equals(item.type)) {
			showDialog(3);
			new TrackInfoTask(new TrackInfoDialogCallback(this, item), new TrackInfoFailedRunnable(this)).execute(item.file);
		} else {
			new ItemInfoRunnable(this, item).run();
		}
	}

	private void offerCacheActions(final AudioItem item) {
		new AlertDialog.Builder(this)
				.setTitle(item.title)
				.setItems(R.array.cache_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index in R.array.cache_actions: 0 downloads and any other
						// entry deletes.
						startService(new Intent(Audio529451.this, AudioCacheService.class)
								.setAction(AUDIO_CACHE_ACTION + (which == 0 ? "DOWNLOAD" : "DELETE"))
								.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI", item.file));
					}
				})
				.show();
	}

	/**
	 * A null result means the fetch failed and only a toast is shown. Otherwise
	 * TrackInfoDialogCallback fills the fields with null metadata and opens dialog 2. Because it
	 * blanks trackInfoShoutcast, the stream title is set after it, and then the text is
	 * reformatted and pushed into the open dialog.
	 */
	void showTrackInfoDialog(AudioItem item, StreamMetadata metadata) {
		if (metadata == null) {
			new TrackInfoFailedRunnable(this).run();
			return;
		}
		new TrackInfoDialogCallback(this, item).onInfoLoaded(null);
		trackInfoShoutcast = metadata.streamTitle;
		updateTrackInfoState();
		refreshTrackInfoView();
	}

	void resetTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	void updateTrackInfoState() {
		trackInfoText = getString(R.string.track_info_text, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
				trackInfoYear, trackInfoShoutcast, trackInfoDescription);
	}

	void refreshTrackInfoView() {
		// trackInfoDialog is null before dialog 2 is first created and after it is dismissed.
		if (showingTrackInfo && trackInfoDialog != null) {
			trackInfoDialog.setMessage(trackInfoText);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info. Removing it on dismiss makes the next showDialog(2) call
		// this method again, which rebuilds the dialog from the current trackInfoText and sets
		// trackInfoDialog once more.
		if (id == 2) {
			trackInfoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showingTrackInfo = false;
					trackInfoDialog = null;
					removeDialog(2);
				}
			});
			return trackInfoDialog;
		}
		// Dialog 3 is the loading indicator, which each answering callback removes.
		if (id == 3) {
			ProgressDialog loading = new ProgressDialog(this);
			loading.setMessage(getString(R.string.loading));
			return loading;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Passes the ShoutcastFetchTask result to showTrackInfoDialog and keeps the text of status -3
	 * or -1 in lastBadHtml; other status codes are ignored.
	 */
	static final class StreamInfoListener implements ShoutcastFetchTask.TrackLoadListener {
	    final Audio529451 activity;
	    final AudioItem item;
    
	    StreamInfoListener(
	    		final Audio529451 activity,
	    		final AudioItem item) {
		    this.activity = activity;
		    this.item = item;
	    }
    
	    @Override
	    public final void onTrackLoaded(StreamMetadata metadata) {
	    	activity.showTrackInfoDialog(item, metadata);
	    }

		@Override
		public final void onStatusChanged(String text, int statusCode) {
			switch (statusCode) {
				case -3 :
					activity.lastBadHtml = text;
					break;
				case -1 :
					activity.lastBadHtml = text;
					break;
			}
		
		}
    
	}

	/**
	 * Fills the fields from TrackMetadata, or blanks artist, album and year when it is null, and
	 * then shows dialog 2.
	 */
	static final class TrackInfoDialogCallback implements TrackInfoCallback {
	    final Audio529451 activity;
	    final AudioItem item;
    
	    TrackInfoDialogCallback(
	    		final Audio529451 activity,
	    		final AudioItem item) {
		    this.activity = activity;
		    this.item = item;
	    }
    
	    @Override
	    public final void onInfoLoaded(TrackMetadata metadata) {
	    	// The progress dialog is removed before the info dialog is shown.
	    	activity.removeDialog(3);
	    	activity.resetTrackInfo();
	    	activity.trackInfoTitle = item.title;
	    	if (metadata != null) {
	    		activity.trackInfoArtist = metadata.artist;
	    		activity.trackInfoAlbum = metadata.album;
	    		activity.trackInfoYear = metadata.year;
	    	} else {
	    		activity.trackInfoArtist = "";
	    		activity.trackInfoAlbum = "";
	    		activity.trackInfoYear = "";
	    	}
	    	activity.trackInfoShoutcast = "";
	    	activity.trackInfoDescription = item.description;
	    	activity.updateTrackInfoState();
	    	// The flag is set before the refresh so that a dialog 2 that is already open receives
	    	// the new text; otherwise showDialog creates it from trackInfoText.
	    	activity.showingTrackInfo = true;
	    	activity.refreshTrackInfoView();
    	
	    	activity.showDialog(2);
	    }
    
	}

	/**
	 * Used for types other than shoutcast and audio; it runs at once on the calling thread with no
	 * fetch.
	 */
	static final class ItemInfoRunnable implements Runnable {
	    final Audio529451 activity;
	    final AudioItem item;
    
	    ItemInfoRunnable(
	    		final Audio529451 activity,
	    		final AudioItem item) {
		    this.activity = activity;
		    this.item = item;
	    }
    
	    @Override
	    public final void run() {
	    	activity.removeDialog(3);
	    	activity.resetTrackInfo();
	    	activity.refreshTrackInfoView();
    	
	    	activity.trackInfoTitle = item.title;
	    	activity.trackInfoArtist = "";
	    	activity.trackInfoAlbum = "";
	    	activity.trackInfoYear = "";
	    	activity.trackInfoShoutcast = "";
	    	activity.trackInfoDescription = item.description;
	    	activity.updateTrackInfoState();
	    	activity.showingTrackInfo = true;
	    	activity.showDialog(2);
	    }
    
	}

	/**
	 * Removes the progress dialog and shows a long toast; the info fields stay as they were.
	 */
	static final class TrackInfoFailedRunnable implements Runnable {
	    final Audio529451 activity;
    
	    TrackInfoFailedRunnable(final Audio529451 activity) {
		    this.activity = activity;
	    }
    
	    @Override
	    public final void run() {
	    	activity.removeDialog(3);
	    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
    
	}
}
