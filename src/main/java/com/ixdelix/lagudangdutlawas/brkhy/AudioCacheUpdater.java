package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the live one: marks KEY kept and
 * DOWNLOADED in the map of AUDIO_CACHE_FILENAME, writes it and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "KEY");
		String result = "ERROR";
		try {
			// The registered live map if there is one, else the file, else an empty map when the
			// file does not exist.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// Keep is set to true first; true never deletes a file, whereas false would.
			map.setKeep(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// Any read or write IOException other than a missing file ends as ERROR.
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.answer(intent,
				"com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast." + result));
	}
}
