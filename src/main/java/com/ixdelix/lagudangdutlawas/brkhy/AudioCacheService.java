/*
 * Runs a bound and started service that keeps one AudioCacheMap as the live cache for the cache
 * file named by currentFilename, and turns requests into work for helper services: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results return as local
 * broadcasts to four inner receivers, which update the map and re-broadcast AudioCache.* events to
 * the rest of the app. Maps are handed between the service and those helpers by filename through
 * the static cacheMaps registry. savingFilename and loadingFilename keep one save and one load in
 * flight. pendingDownloads and activeDownloads decide when the foreground download notification is
 * removed and the map is saved. lastChangeTime versus lastSaveTime decides whether a save is
 * needed at all.
 */
package com.ixdelix.lagudangdutlawas.brkhy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheCallback and is used both through the binder returned by onBind and through
 * started intents whose action picks the work in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Optional second receiver of status changes; statusListener calls it after sending its
     * broadcast, and only when it is non-null.
     */
    private AudioCacheCallback.StatusCallback externalListener;
    /**
     * Keys of downloads this service counts as in flight. It is created lazily by
     * addPendingDownload and set back to null whenever it becomes empty, so null simply means none
     * pending; isPending treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver field is null while unregistered: onCreate registers one only when its field
     * is null, and onDestroy unregisters it and nulls the field, so a receiver is registered at
     * most once per service lifetime.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for both the foreground notification and
     * later progress updates, so setContentText and setProgress calls change the same builder for
     * every later build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented once per download started by download() and decremented on each terminal
     * download or updater event for a pending key. It is clamped at 0, and reaching 0 triggers
     * saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * Set only when the saver reports SAVED for the file being saved. It is compared with
     * lastChangeTime, e.g. a change at 1000 ms and a save at 900 ms makes hasChangedSinceSave
     * true.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusListener on every status change and by the loader receiver after a load or
     * merge, marking the map as needing a save.
     */
    private long lastChangeTime;
    /**
     * Static and shared by every instance, created lazily as a ConcurrentHashMap keyed by cache
     * filename, so a map registered under a name can be fetched from static code through
     * getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file a save was started for, or "" when none is in flight. saveFile skips
     * a second request for the same name, and the saver receiver ignores results whose filename
     * differs.
     */
    private String savingFilename;
    /**
     * Same guard for loads: loadFile skips a name already loading, and the loader's CANCELLED,
     * FILE_NOT_FOUND and ERROR results are accepted only for this name.
     */
    private String loadingFilename;
    /**
     * A load deferred until the running save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";

    /**
     * Name of the cache file whose map is cacheMap. It defaults missing filenames in SAVE_CACHE
     * and LOAD_CACHE and is stamped on each download so the downloader's results can be matched
     * back to this file.
     */
    String currentFilename = "";

    /**
     * Given to every AudioCacheMap the service creates or adopts, so that a deletion done by the
     * map becomes a DELETED broadcast on success or an ERROR broadcast with the
     * unable_to_delete_file text on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener above is already assigned
     * here; statusListener is declared at the end of the class and is still null now, which is why
     * onCreate attaches it later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it and
     * stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients call the
        // public methods such as download, delete and getItem directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker gets the application context here, before download or delete can call
        // checkNetworkConnectivity.
        NetworkChecker.setContext(getApplicationContext());
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // "audio_cache" channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the one in getNotificationBuilder. Low importance,
            // secret lock-screen visibility and no badge, lights or vibration keep the frequent
            // progress updates quiet.
            NotificationChannel androidChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            androidChannel.setShowBadge(false);
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);

            notificationManager.createNotificationChannel(androidChannel);
        }

        // cacheMap already holds a map from its field initializer, so this only replaces a null
        // map or the AudioCacheMap.UNAVAILABLE sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.UNAVAILABLE) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // By the time onCreate runs, every field initializer has run, so statusListener is
        // non-null here, unlike at the cacheMap initializer.
        cacheMap.statusCallback = statusListener;

        // One filter covers all five FileDownloader result actions, all handled by
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        // savingFilename starts as "" so the first saveFile call is not mistaken for a save
        // already in flight; loadingFilename below is set the same way.
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFilename = "";
        }

        // The updater reports on downloads that were recorded into a cache file other than the
        // current one, as started from FileDownloaderReceiver.
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveCurrent, so a final save is still started but its
        // SAVED result no longer reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveCurrent means the name guard in saveFile cannot
            // block the final save even if a save of the same file was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only if something changed after the last confirmed save.
        saveCurrent();

        // Maps stay in the static cacheMaps registry after the service is gone, so their callbacks
        // are detached to stop them calling into this destroyed instance; loadCache and the loader
        // receiver attach them again when a map is adopted.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without a null check; START_NOT_STICKY below means
        // the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond bringing the service up, which runs onCreate on
        // first start.
        if (action.equals("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.START")) {
        } else if (action.equals("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; when both are empty the
            // value stays empty or null and saveFile ignores it.
            String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save runs only when hasChangedSinceSave is true; without it
            // the save always runs, subject to saveFile's own guards.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }

        } else if (action.equals("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.LOAD_CACHE")) {
            // Trace: current "a", LOAD "b" with no map registered for "b": loadCache makes an
            // empty map, registers it and starts the loader, setting loadingFilename to "b"; the
            // loadFile below then returns early. If "b" was registered, loadCache adopts it
            // without loading and this loadFile starts the loader.
            String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Another file becomes current first, so its LOADED result is taken and made live.
            if (filename != null && !filename.equals(currentFilename)) {
                loadCache(filename, false);
            }
            loadFile(filename);

        } else if (action.equals("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes the URI as the cache key; download's boolean result is not used
            // here.
            String fromUri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.action.DELETE")) {
            // DELETE uses the same FROM_URI key as DOWNLOAD.
            String fromUri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Strictly greater: equal timestamps count as saved, and since both start at 0 nothing counts
     * as changed until a status change or load stamps lastChangeTime.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Lazily built once. Ongoing and alert-once mean the user cannot swipe it away while downloads
     * run and repeated progress updates do not alert again; title and icon stay fixed while text
     * and progress change per use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a key that is already there changes nothing, so a
     * key added by download() and again on DOWNLOADING is held once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Ignores an empty name, a null map and a name whose save is already in flight. The saver
     * intent carries only the filename, so the map is placed in the static registry under that
     * name before the saver starts.
     */
    private void saveFile(String filename, AudioCacheMap source_map) {
        if (filename != null && filename.length() > 0) {
            if (source_map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCacheMap(filename, source_map);

                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME", filename);

                    // Set before the saver starts so a repeated request for this name arriving
                    // meanwhile is skipped; the saver receiver clears it on any outcome.
                    savingFilename = filename;

                    // ContextCompat uses startForegroundService on API 26 and later and plain
                    // startService below it.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Called on destroy and whenever activeDownloads drains to 0; saves the current map under
     * currentFilename only when it changed since the last confirmed save.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            saveFile(currentFilename, cacheMap);
        }
    }

    /**
     * An empty or null filename is ignored; a null map removes the name's entry, any other map
     * replaces it.
     */
    public static void registerCacheMap(String filename, AudioCacheMap container_map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (container_map != null) {
                cacheMaps.put(filename, container_map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for an unknown name;
     * loadCache relies on that null to decide between creating a map and adopting one.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Records a "notfound_" + filename flag as true in private preferences named after this class;
     * apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must be non-null, since its length is read without a check; an empty name returns
     * false without touching preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                            MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename; saveFile also
     * registers the current map under that name.
     */
    final void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * Without a registered map, an empty map becomes current, is registered, and the loader is
     * started; its LOADED result later returns here with from_loader true. With one, that map is
     * adopted and its callbacks re-attached; when called from the loader and the registry holds a
     * different object, the current entries are merged into it first so status set meanwhile
     * carries over.
     */
    final void loadCache(String filename, boolean from_loader) {
        AudioCacheMap new_map = getCacheMap(filename);
        if (new_map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusCallback = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            new_map.deleteListener = deleteListener;
            new_map.statusCallback = statusListener;

            if (from_loader) {
                if (cacheMap != null && new_map != cacheMap) {
                    new_map.merge(cacheMap);
                }
            }

            cacheMap = new_map;
        }
        // Set in both paths, after the map switch, so a LOADED result naming this file is accepted
        // by the loader receiver.
        currentFilename = filename;
    }

    /**
     * Null-safe: a null key or no pending set both give false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Like setProgress2 and setKeep below, forwards to the current map and does nothing when it is
     * null, as after onDestroy.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress2(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress2(key, progress);
        }
    }

    public final void setKeep(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    /**
     * Returns true when the key is already pending, already cached on disk (after an
     * ALREADY_IN_CACHE broadcast), or when a download was started. Returns false with no map, an
     * empty key, or no network. overwrite only skips the cache check here.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                     PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (!overwrite) {
                    if (cacheMap.isSaved(key)) {
                        String cache_path = cacheMap.getPath(key);
                        // isSaved alone is not enough; if the file is gone from disk, the request
                        // falls through and downloads it again.
                        if (new File(cache_path).exists()) {
                            // Setting READY goes through statusListener, so it also stamps
                            // lastChangeTime and sends a STATUS_CHANGE broadcast.
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);

                            Intent intent = new Intent();
                            intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI", key);
                            intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH", cache_path);
                            localBroadcastManager.sendBroadcast(intent);

                            return true;
                        }
                    }
                }
                // The connectivity check comes after the cache check, so items already on disk are
                // still served with no network.
                if (!NetworkChecker.checkNetworkConnectivity()) {
                    return false;
                } else {
                    // Marked QUEUED before anything starts, so listeners see the request at once
                    // through STATUS_CHANGE.
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                    // mkdirs makes the cache directory and any parents; its result is not checked,
                    // and an existing directory is fine.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The extension is written back to the entry before getPath is read for
                    // TO_PATH below.
                    String extension = cacheMap.getExtension(key);
                    cacheMap.setExtension(key, extension);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI", key);
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that is current when it starts; if
                    // currentFilename changes before the result arrives, FileDownloaderReceiver
                    // treats it as belonging to another file.
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always gets OVERWRITE false, whatever the overwrite argument
                    // was.
                    intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.OVERWRITE", false);
                    ArrayList<String> bad_types = new ArrayList<>();
                    bad_types.add("text/html");
                    intent.putStringArrayListExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.UNACCEPTABLE_MIME_TYPES", bad_types);
                    Notification notification = getNotificationBuilder().setContentText("").build();

                    // Counted before startForeground; every terminal event for a pending key takes
                    // it back off.
                    activeDownloads++;

                    // Each call with the same id updates one foreground notification instead of
                    // adding another.
                    startForeground(R.id.audio_download_notification, notification);

                    startService(intent);

                    // Added after the downloader is started; its DOWNLOADING broadcast adds the
                    // key again, which changes nothing.
                    addPendingDownload(key);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Needs a map, a non-empty key, network connectivity and a saved entry, or it returns false.
     * It returns true once the entry is saved, even when the path is empty and nothing is done,
     * and before an asynchronous delete has finished.
     */
    public final boolean delete(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkChecker.checkNetworkConnectivity()) {
                    if (cacheMap.isSaved(key)) {
                        final String cache_path = cacheMap.getPath(key);
                        if (cache_path != null && cache_path.length() > 0) {
                            if (new File(cache_path).exists()) {
                                // The callback runs after the file deletion completes and reads
                                // the cacheMap field at that moment, not the map checked here. On
                                // success it clears keep, sets READY and broadcasts DELETED;
                                // otherwise it sends an ERROR with the path.
                                AsyncFileDeleter deleter = new AsyncFileDeleter(
                                        new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                                if (success) {
                                                    //... success, send broadcast
                                                    cacheMap.setKeep(key, false);
                                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                                    broadcastDeleted(key, cache_path);
                                                } else {
                                                    broadcastErrorMessage(key,
                                                            getString(R.string.unable_to_delete_file, cache_path));
                                                }
                                            }
                                        });
                                deleter.execute(cache_path);
                            } else {
                                // When the file is already gone, only the entry is reset; no
                                // DELETED broadcast is sent.
                                cacheMap.setKeep(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts AudioCacheLoader with a plain startService, one name at a time; a request for the
     * name already loading is dropped, and loadingFilename stays set until a loader result for
     * that name arrives.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(intent);

                // A deferred load for this same name is now running, so it is cleared to stop the
                // saver receiver starting it again.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Falls back to CacheItem.getUnavailable() rather than null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.get(key);
        }
        return CacheItem.getUnavailable();
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean isSaved(String key) {
        if (cacheMap != null) {
            return cacheMap.isSaved(key);
        }
        return false;
    }

    /**
     * Returns "" when there is no map, so callers get a non-null path string.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * An ERROR broadcast with FILE set to "" and no ERROR_MESSAGE, used when no key or message is
     * at hand.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, with the key in FILE and text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads, from both the downloader and updater receivers, with the key as
     * FROM_URI and the file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI", key);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load and after a merge-and-delete load; in the second case the filename
     * is the merged-away file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for cancelled saves and loads.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by delete() and by deleteListener once a cached file is removed.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI", key);
        intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on results for savingFilename. All three outcomes clear savingFilename and then
     * start any deferred load, but only SAVED updates lastSaveTime, so after a cancelled or failed
     * save the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives: with a change at 110 ms during a save
                    // started at 105 ms that reports at 120 ms, lastSaveTime 120 exceeds 110, so
                    // that change counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent new_intent = new Intent();
                    new_intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.SAVED");
                    new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(new_intent);

                    // Cleared before the deferred load so a later saveFile for the same name is
                    // not skipped.
                    savingFilename = "";

                    // The deferred load is started only after the save has ended, whatever its
                    // outcome.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * belonging to another cache file; the key arrives in KEY and the file in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.KEY");
                // An empty or missing key ends handling, before autoplay and bookkeeping.
                if (from_uri == null || from_uri.length() == 0) return;

                String path = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY", false);
                // The autoplay intent is fired before bookkeeping; a cancelled PendingIntent is
                // silently ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A pending key is removed and counted against activeDownloads; a key not pending
                // only gets the DOWNLOADED broadcast.
                if (isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from_uri, path);

                    activeDownloads--;
                    // Clamping at 0 keeps extra terminal events from driving the count negative;
                    // at 0 the map is saved if changed and the foreground notification is removed
                    // (true removes it).
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(from_uri, path);
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no broadcast of their own; they only
                // release a pending key.
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.KEY");
                if (from_uri == null || from_uri.length() == 0) return;

                if (isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.KEY");
                if (from_uri == null || from_uri.length() == 0) return;

                if (isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes: a merge-and-delete load that folds another file's map into the current
     * one, and a normal load accepted only for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;

                // MERGE_AND_DELETE marks a loader run whose file is to be absorbed and removed
                // rather than made current.
                boolean deleting = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.MERGE_AND_DELETE", false);
                if (deleting) {
                    boolean merged = false;

                    // merge the loaded map into the current one, then drop the loaded file
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        // The map for the loaded file is taken from the registry; if it is absent,
                        // nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap other_map = AudioCacheService.getCacheMap(filename);

                        if (other_map != null) {
                            other_map.deleteListener = deleteListener;
                            other_map.statusCallback = statusListener;

                            // The current entries are merged into the other file's map, which then
                            // replaces cacheMap.
                            if (other_map != cacheMap && cacheMap != null) {
                                other_map.merge(cacheMap);
                            }

                            cacheMap = other_map;

                            // currentFilename is not changed; the absorbed map object is
                            // re-registered under the current name so later saves use it.
                            AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion runs asynchronously and its outcome is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                AsyncFileDeleter deleter = new AsyncFileDeleter(
                                        new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        });
                                deleter.execute(path);
                            }

                            // Flags the absorbed file so isNotFound reports true for it, and the
                            // registry entry is dropped so getCacheMap returns null for that name.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            merged = true;
                        }
                    }
                    // Only a completed merge stamps a change and broadcasts LOADED, so the merged
                    // map is saved by the next saveCurrent.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    // from_loader true makes loadCache merge entries set while loading into the
                    // loaded map before it becomes current.
                    loadCache(filename, true);

                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    // Stamped so the loaded and merged map counts as changed and is written on the
                    // next saveCurrent.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Cleared last, so another load of this name can start after listeners got
                    // LOADED.
                    loadingFilename = "";
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");

                // A cancel for any name other than the one loading is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");

                // In merge mode a missing file is only flagged as not found, with no broadcast and
                // loadingFilename left as it is; otherwise an ERROR broadcast goes out for the
                // loading name.
                boolean deleting = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.MERGE_AND_DELETE", false);
                if (deleting) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILENAME");

                boolean deleting = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are ignored entirely.
                if (!deleting) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each downloader event is acted on when it was tagged with the current cache file or when the
     * current map reports the key as downloaded; DOWNLOADED also forwards other-file results to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audiocache_filename =
                    intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUDIO_CACHE_FILENAME");
            // A missing tag or one naming another file gives false.
            boolean is_for_current_file =
                    audiocache_filename != null && audiocache_filename.equals(currentFilename);
            // DOWNLOADING marks the entry, adds the key to pendingDownloads without touching
            // activeDownloads, and re-broadcasts as AudioCache DOWNLOADING.
            if ("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_for_current_file || cacheMap.isDownloaded(from_uri)) {
                        String path = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH");
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(from_uri);

                        Intent new_intent = new Intent();
                        new_intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.DOWNLOADING");
                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI", from_uri);
                        new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(new_intent);
                    }
                }
            }
            // A separate if rather than else-if, but the actions differ, so at most one branch
            // runs per event.
            if ("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
                // An empty key returns before both the current-file handling and the forwarding to
                // the updater.
                if (from_uri == null || from_uri.length() == 0) {
                    return;
                }

                if (is_for_current_file || cacheMap.isDownloaded(from_uri)) {
                    String path = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH");

                    // keep is set before the DOWNLOADED status, whose STATUS_CHANGE broadcast
                    // stamps lastChangeTime.
                    cacheMap.setKeep(from_uri, true);
                    cacheMap.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed below. A key tagged with the current file
                    // counts as downloading even if not pending, and the clamp stops an extra
                    // decrement going below 0.
                    boolean is_pending_download = isPending(from_uri);
                    boolean was_downloading = is_pending_download || is_for_current_file;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // The broadcast goes out before the count drops, and saveCurrent then stores
                    // the DOWNLOADED state.
                    broadcastDownloaded(from_uri, path);

                    if (was_downloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // Runs for any result not tagged with the current file, including one also handled
                // above because isDownloaded was true, so both paths can run for one event.
                if (!is_for_current_file) {
                    String path = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH");

                    // the download belongs to another cache file: let the updater record it there
                    if (audiocache_filename != null && !audiocache_filename.isEmpty() &&
                            from_uri != null && !from_uri.isEmpty() &&
                            path != null && !path.isEmpty()) {
                        // Asks AudioCacheUpdater to record the download into the cache file named
                        // in the tag; its result returns to AudioCacheUpdaterReceiver.
                        Intent new_intent = new Intent(
                                "com.ixdelix.lagudangdutlawas.brkhy.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        // All of the downloader's extras are copied, so AUTOPLAY and its
                        // PendingIntent travel along; the next three puts then set the file tag,
                        // KEY and PATH.
                        Bundle extras = intent.getExtras();
                        new_intent.putExtras(extras);

                        new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.AUDIO_CACHE_FILENAME", audiocache_filename);
                        new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.KEY", from_uri);
                        new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this,
                                new_intent);
                    }
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS updates only the notification; the map's status is not changed.
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_for_current_file || cacheMap.isDownloaded(from_uri)) {
                        long progress = intent.getLongExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.TO_PATH");

                        // Takes the part after the last '/', else after the last '\\':
                        // "/music/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", and a path
                        // with neither is used whole.
                        String filename = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = path.substring(pos + 1);
                            } else {
                                filename = path;
                            }
                        }

                        // Byte counts are cast to int, so they are shown exactly only up to
                        // 2,147,483,647; a determinate bar is drawn from total and progress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Same id as startForeground, so this replaces the content of the existing
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_for_current_file || cacheMap.isDownloaded(from_uri)) {
                        // CANCELLED sets the entry's status, then releases the download exactly as
                        // the DOWNLOADED path does.
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.CANCELLED);

                        boolean was_downloading = is_for_current_file || isPending(from_uri);
                        if (was_downloading) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixdelix.lagudangdutlawas.brkhy.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_for_current_file || cacheMap.isDownloaded(from_uri)) {
                        cacheMap.setStatus(from_uri, CacheItem.CacheState.ERROR);

                        // A non-empty downloader message is sent in the FILE extra; without one,
                        // broadcastError sends FILE as "".
                        String errormsg = intent.getStringExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.ERROR_MESSAGE");
                        if (errormsg != null && errormsg.length() > 0) {
                            Intent new_intent = new Intent();
                            new_intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.ERROR");
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            new_intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILE", errormsg);
                            localBroadcastManager.sendBroadcast(new_intent);
                        } else {
                            broadcastError();
                        }

                        // Same release as for CANCELLED: a current-file tag or a pending key frees
                        // the slot and may end the foreground state.
                        boolean was_downloading = is_for_current_file || isPending(from_uri);
                        if (was_downloading) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map the service creates or adopts. Each status change stamps
     * lastChangeTime, broadcasts STATUS_CHANGE with the enum name and the key, and then calls
     * externalListener.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatus(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixdelix.lagudangdutlawas.brkhy.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.STATUS", status.name());
            intent.putExtra("com.ixdelix.lagudangdutlawas.brkhy.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Called after the broadcast, only when a listener is set.
            if (externalListener != null) {
                externalListener.onStatus(key, status);
            }
        }
    };
}
