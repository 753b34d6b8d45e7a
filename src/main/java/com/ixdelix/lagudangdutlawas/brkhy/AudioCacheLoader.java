/*
 * Each request names a cache file in FILENAME. The file is read into a map that is registered with
 * AudioCacheService under that name, and a broadcast echoing the request's extras reports LOADED,
 * FILE_NOT_FOUND when the file is missing (nothing is registered then), or ERROR for other read
 * failures.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME into a map registered under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.answer(intent,
				"com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast." + result));
	}
}
