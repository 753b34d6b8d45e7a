/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts whose actions share
 * ACTION_PREFIX. setStatus records progress both in a volatile field and under "STATUS" in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving can answer
 * without an instance. The playlist from a load or expand is kept in the static currentPlaylist,
 * which later expand and save requests read. Cancel requests are acted on in onStartCommand on the
 * main thread, so they reach work already running in onHandleIntent.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio529451_PlaylistManager extends IntentService {
	/**
	 * Prefixes both request actions and broadcast actions; getActionPrefix exposes it so receivers
	 * can match the broadcasts.
	 */
	private final static String ACTION_PREFIX = "com.ixdelix.lagudangdutlawas.brkhy.Audio529451.PlaylistManager.";
	// Extras use a different prefix than the actions and broadcasts
	private final static String EXTRA_PREFIX = "com.ixdelix.lagudangdutlawas.brkhy.PlaylistManager.";
	/**
	 * Preferences file that holds only the persisted status string.
	 */
	private final static String PREFS_NAME = "com.ixdelix.lagudangdutlawas.brkhy.Audio529451.PlaylistManager";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared with callers of the static accessors and outlives a service
	 * instance; onHandleIntent replaces it after each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy, or the other way round.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This class only ever sets it to true, so once a cancel arrives it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

    public Audio529451_PlaylistManager() {
        super("Audio529451_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
     * saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio529451_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the last status written by setStatus, or UNKNOWN if none was written; valueOf throws
	 * IllegalArgumentException for a string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an unfinished loader as cancelled when the service is destroyed, but not while
		// status is SAVING, so a save in progress keeps its loader state.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING 
				|| playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING
				)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// Only a queued or active expander is cancelled; a finished one is left alone.
		if (playlistExpander != null &&
			((playlistExpander.state == Playlist.PlaylistBuilder.BuilderSource.ACTIVE
			|| playlistExpander.state == Playlist.PlaylistBuilder.BuilderSource.QUEUED
			))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind running work; the intent still
			// reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressWarnings("deprecation")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only if the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {

        			Playlist playList = loadPlaylist(filename, maxAge);
        			// A cancel flag, a loader that reports finished or a cancelled expander ends
        			// the request as CANCELLED_LOADING, even if a playlist was built.
        			if (cancelled || (playlistLoader != null && playlistLoader.isFinished()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (playList != null) {
        				Intent bcastIntent = new Intent();
        				bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = playList;
        				bcastIntent.putExtra(EXTRA_FILENAME, filename);
        				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.playlistId);
        				broadcastManager.sendBroadcast(bcastIntent);
                	} else {
                		// loadPlaylist returned null: the broadcast carries the status it left,
                		// such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                		// failed without an exception.
                		Intent bcastIntent = new Intent();
                		bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					bcastIntent.putExtra(EXTRA_STATUS, status.name());
    					bcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(bcastIntent);
                	}
                } else {
                	// A missing or empty filename is reported as ERROR_LOADING without touching
                	// storage.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename,  null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = null;
            	// Expanding builds on the playlist left by an earlier load or expand; without one
            	// the request ends in ERROR_EXPANDING.
            	Playlist pl = currentPlaylist;
            	if (pl != null) {
            		String name = pl.playlistId;
            		// Each resource id is 0 when its extra is absent.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving also needs the boolean extra; a null filename passes the empty check,
            		// and savePlaylist then ends in ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, pl.playlistId);
            		} else {
            			Resources res = getResources();
            			if (res != null) {
            				// Builds a new playlist with the current one's id, source URL, title,
            				// description, folder and image, with tracks from the four
            				// string-array resources.
            				playlistExpander = new Playlist.PlaylistBuilder(pl.playlistId, pl.sourceUrl);
            				String[] files = res.getStringArray(filesResId);
            				String[] titles = res.getStringArray(titlesResId);
            				String[] descriptions = res.getStringArray(descriptionsResId);
            				String[] types = res.getStringArray(typeResId);
            				playlistExpander.title = pl.title;
            				playlistExpander.description = pl.description;
            				playlistExpander.folder = pl.folder;
            				playlistExpander.imageUrl = pl.imageUrl;
            				p = playlistExpander
            						.addTracks(files, titles, descriptions, types)
            						.build();
            			}
            		}
            		// Checked after build, so a cancel that arrives from the main thread during
            		// addTracks or build wins over the built playlist.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, name);
            		} else if (p != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// The service, the broadcast and currentPlaylist all get the expanded playlist.
            			AudioService.onPlaylistExpanded(p);
            			Intent bcastIntent = new Intent();
            			bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = p;
            			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
            			broadcastManager.sendBroadcast(bcastIntent);
            			// The save runs in the same worker call, so the status moves from EXPANDED
            			// to SAVING, then to SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
            				savePlaylist(p, saveFilename);
            			}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, name);
                	}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null,  null);
                }
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or filename ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Writes the playlist to an app-private file through a PlaylistLoader that wraps it;
	 * openFileOutput in MODE_PRIVATE replaces any existing file of that name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
		try {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;
    		DataOutputStream os = null;
    		try {
    			os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
    			playlistLoader.write(os);
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.SAVED;
    		} catch (IOException e) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
    			// Rethrown to the outer catch, so the status becomes ERROR_SAVING.
    			throw e;
    		} finally {
    			// close runs even if flush throws, and an IOException from either one also reaches
    			// the outer catch.
    			if (os != null) {
    				try {
    					os.flush();
    				} finally {
    					os.close();
    				}
    			}
    		}
    		setStatus(PlaylistStatus.SAVED);
			Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bcastIntent);
			// Returning here means the error path below runs only after an IOException.
			return;
    	} catch (IOException e) {
        	e.printStackTrace();
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private Playlist loadPlaylist(String filename, long maxAge) {
	Playlist playList = null;
	// A new loader replaces the field, so onStartCommand and onDestroy act on this load.
	playlistLoader = new Playlist.PlaylistLoader();
  	try {
  		// The clock is read before loading, so the age measures the file's timestamp against the
  		// start of the request.
  		long now = System.currentTimeMillis(); 
  		playlistLoader.load(this, filename);
	  	// If the loader finished early or failed without throwing, nothing is built, null is
	  	// returned and the status stays LOADING.
	  	if (!playlistLoader.isFinished() &&
	  			!(playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
	  		long age = now - playlistLoader.lastModified;
	  		// Only a positive maxAge checks freshness. Example: with a maxAge of one day
	  		// (86,400,000 ms), a file modified two days ago has an age of 172,800,000 ms, so it is
	  		// STALE; a timestamp in the future gives a negative age and is also STALE.
	  		if (maxAge > 0) {
		  		if (age < 0 || age > maxAge) {
		  			setStatus(PlaylistStatus.STALE);
		  			return null;
		  		}
	  		}
	  		playList = new Playlist(playlistLoader, this);
	      setStatus(PlaylistStatus.FRESH);
		     // AudioService gets the playlist before onHandleIntent broadcasts the result.
		     AudioService.onPlaylistLoaded(playList);
	  	}
		} catch (FileNotFoundException err) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException err) {
			err.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	return playList;
}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
				editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}

}
