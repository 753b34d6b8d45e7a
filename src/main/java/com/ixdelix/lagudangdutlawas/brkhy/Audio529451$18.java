package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio529451$18 implements Runnable {
    final Audio529451 val$activity;
    final AudioItem val$item;
    
    Audio529451$18(
    		final Audio529451 activity,
    		final AudioItem item) {
	    val$activity = activity;
	    val$item = item;
    }
    
    @Override
    public final void run() {
    	val$activity.removeDialog(3);
    	val$activity.resetTrackInfo();
    	// Here the view is refreshed before the new fields are set, unlike the metadata callback.
    	val$activity.refreshTrackInfoView();
    	
    	val$activity.trackInfoTitle = val$item.title;
    	val$activity.trackInfoArtist = "";
    	val$activity.trackInfoAlbum = "";
    	val$activity.trackInfoYear = "";
    	val$activity.trackInfoShoutcast = "";
    	val$activity.trackInfoDescription = val$item.description;
    	val$activity.updateTrackInfoState();
    	val$activity.showingTrackInfo = true;
    	val$activity.showDialog(2);
    }
    
}
