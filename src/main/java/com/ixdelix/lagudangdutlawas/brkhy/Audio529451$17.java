package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Fills the activity's track info fields from fetched metadata and opens the info dialog.
 */
final class Audio529451$17 implements TrackInfoCallback {
    final Audio529451 val$activity;
    final AudioItem val$item;
    
    Audio529451$17(
    		final Audio529451 activity,
    		final AudioItem item) {
	    val$activity = activity;
	    val$item = item;
    }
    
    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
    	// Dialog 3 is closed before dialog 2 opens; the same ids are used by the other callbacks.
    	val$activity.removeDialog(3);
    	val$activity.resetTrackInfo();
    	val$activity.trackInfoTitle = val$item.title;
    	// Null metadata still shows the dialog, with empty artist, album and year.
    	if (metadata != null) {
    		val$activity.trackInfoArtist = metadata.artist;
    		val$activity.trackInfoAlbum = metadata.album;
    		val$activity.trackInfoYear = metadata.year;
    	} else {
    		val$activity.trackInfoArtist = "";
    		val$activity.trackInfoAlbum = "";
    		val$activity.trackInfoYear = "";
    	}
    	val$activity.trackInfoShoutcast = "";
    	val$activity.trackInfoDescription = val$item.description;
    	// The state update and flag come before the view refresh, so the view reads the new
    	// values.
    	val$activity.updateTrackInfoState();
    	val$activity.showingTrackInfo = true;
    	val$activity.refreshTrackInfoView();
    	
    	val$activity.showDialog(2);
    }
    
}
