package com.ixdelix.lagudangdutlawas.brkhy;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user that track info could not be loaded.
 */
final class Audio529451$19 implements Runnable {
    final Audio529451 val$activity;
    
    Audio529451$19(final Audio529451 activity) {
	    val$activity = activity;
    }
    
    @Override
    public final void run() {
    	val$activity.removeDialog(3);
    	Toast.makeText(val$activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
