package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_PREFIX = "com.ixdelix.lagudangdutlawas.brkhy.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Services that AudioCacheService starts with startForegroundService call this when created.
	 */
	static void startForeground(Service service, int id) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		service.startForeground(id, notification);
	}

	/**
	 * A broadcast of the action that echoes every extra of the request.
	 */
	static Intent answer(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so for example FILENAME or KEY comes back with the answer.
		return intent.putExtras(request);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Id 1 here and 2 in the updater keep the two notifications apart.
		startForeground(this, 1);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		// Null when no map is registered under that name; this gives ERROR and leaves the file
		// untouched.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				answer(intent, "com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast." + result));
	}
}
