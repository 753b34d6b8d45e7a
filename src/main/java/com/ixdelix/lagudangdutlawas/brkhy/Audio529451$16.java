package com.ixdelix.lagudangdutlawas.brkhy;

/**
 * Handles the result of a track info fetch for one item on behalf of the activity.
 */
final class Audio529451$16 implements ShoutcastFetchTask.TrackLoadListener {
    final Audio529451 val$activity;
    final AudioItem val$item;
    
    Audio529451$16(
    		final Audio529451 activity,
    		final AudioItem item) {
	    val$activity = activity;
	    val$item = item;
    }
    
    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
    	val$activity.showTrackInfoDialog(val$item, metadata);
    }

	@Override
	public final void onStatusChanged(String code, int statusCode) {
		// Only status codes -3 and -1 keep the returned text; other codes are ignored.
		switch (statusCode) {
			case -3 :
				val$activity.lastBadHtml = code;
				break;
			case -1 :
				val$activity.lastBadHtml = code;
				break;
		}
		
	}
    
}
