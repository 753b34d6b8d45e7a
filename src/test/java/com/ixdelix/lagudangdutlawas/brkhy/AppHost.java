package com.ixdelix.lagudangdutlawas.brkhy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Runs what the app starts as Android would, one service intent at a time, and records local broadcasts. */
final class AppHost {
	/**
	 * Prefix of the extra keys the services read and write.
	 */
	static final String EXTRA = "com.ixdelix.lagudangdutlawas.brkhy.extra.";
	static final String CACHE_BROADCAST = "com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.";

	/** Clears what outlives a test in static fields, runs AsyncTasks in place and starts the stub server. */
	static String setUp() throws Exception {
		// Both are static and would carry receivers and cache maps from one test into the next.
		// Setting them to null lets each test build fresh ones.
		for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("cacheMaps") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		Audio529451_PlaylistManager.setCurrentPlaylist(null);
		// Runs each AsyncTask's background work at once on the calling thread, so only
		// onPostExecute waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String url = context().getString(R.string.playlist_source_url);
		// Uses the port of the app's own playlist URL, so the URLs the app builds reach the stub.
		StubMusicServer.start(Uri.parse(url).getPort());
		return url;
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands each started service its intent until none is left; AudioCacheService's go to the given one. */
	@SuppressWarnings("unchecked")
	static void runServices(AudioCacheService cache) throws Exception {
		// Idles first so that services started by pending main-thread work are in the list.
		idle();
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Idles after each intent, because handling one intent can start further services.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioCacheService.class) {
				// Robolectric lists bindService's intent, which has no action, among the started ones.
				if (intent.getAction() != null) {
					// Goes to the test's own instance, so assertions see the cache the activity is
					// bound to.
					cache.onStartCommand(intent, 0, 1);
				}
			} else {
				ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) type, intent).create();
				// onHandleIntent is protected, so it is called by reflection. The work runs on
				// this thread, not on the IntentService worker thread.
				handle.invoke(service.get(), intent);
				service.destroy();
			}
		}
	}

	/** The local broadcasts of the given actions, from now on. */
	static List<Intent> record(String prefix, String... names) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// The list fills as broadcasts are delivered and is never cleared here.
		return received;
	}

	/** The last part of each action, in order. */
	static List<String> names(List<Intent> intents) {
		List<String> names = new ArrayList<>();
		for (Intent intent : intents) {
			// For example, ...AudioCache.broadcast.LOADED gives LOADED.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}
}
