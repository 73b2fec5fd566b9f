package com.cydevia.lagucoldplay;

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
 * Service with file caching capability.
 */

public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Constants.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Audio cache items.
     */
    private static Map<String, AudioCacheMap> cacheByKey;

    /**
     * Audio cache map.
     */
    AudioCacheMap currentMap;

    /**
     * Filename used by file I/O.
     */
    String currentFilename = "";

    /**
     * Saving cache filename.
     */
    private String savingFilename;

    /**
     * Loading cache filename.
     */
    private String loadingFilename;

    /**
     * Pending cache filename.
     */
    private String pendingFilename = "";

    /**
     * Receiver for file downloader events.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver for cache saver events.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for cache loader events.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for cache updater events.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache delete callback.
     */
    private AudioCacheMap.MapDeleteCallback mapCallback = new AudioCacheMap.MapDeleteCallback() {
        // Called by the map when it deletes an entry's file. A failure becomes an ERROR broadcast
        // whose message includes the path.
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
     * Status listener.
     */
    private CacheStatusListener.StatusCallback statusListener;

    /**
     * Cache status listener.
     */
    private CacheStatusListener.StatusCallback mapStatusListener = new CacheStatusListener.StatusCallback() {

        // Every status change counts as a cache change for hasChanged. It is rebroadcast locally
        // with the status name and key, then passed to statusListener when one is set.
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Mark cache as changed.
            lastChangeTime = System.currentTimeMillis();

            // Emit broadcast.
            Intent intent = new Intent();
            intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cydevia.lagucoldplay.extra.STATUS", status.name());
            intent.putExtra("com.cydevia.lagucoldplay.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // Invoke callback.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Last cache change time.
     */
    private long lastChangeTime;

    /**
     * Last cache save time.
     */
    private long lastSaveTime;

    /**
     * Start time of the save in progress.
     */
    private long savingStartTime;

    /**
     * Notification handler.
     */
    private NotificationManager notificationManager;

    /**
     * Notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Num of active downloads.
     */
    private int activeDownloads;

    /**
     * List of pending download.
     */
    private Set<String> pendingDownloads;

    /**
     * Ctor.
     */
    public AudioCacheService() {
        // Create cache.
        currentMap = new AudioCacheMap(CACHE_SIZE, mapCallback);
    }

    /**
     * Cache size.
     *
     * @return Size used for new cache maps.
     */
    static int getCacheSize() {
        return CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Set notification channel and style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id given to the notification builder.
            // Low importance keeps the download notification silent, and creating a channel that
            // already exists does not reset its settings.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Map must be initialized.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            // Create cache.
            currentMap = new AudioCacheMap(CACHE_SIZE, mapCallback);
        }

        // Register cache status listener.
        currentMap.statusListener = mapStatusListener;

        // Setup receiver for file download broadcast.
        if (downloaderReceiver == null) {
            // Register receiver for completion ops.
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagucoldplay.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagucoldplay.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagucoldplay.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagucoldplay.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Setup receiver for saver broadcast.
        if (saverReceiver == null) {
            // Register receiver for completion ops.
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty, so no saver broadcast matches until a save begins.
                savingFilename = "";
            }
        }

        // Setup receiver for loader broadcast.
        if (loaderReceiver == null) {
            // Register receiver for completion ops.
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        
        // Setup receiver for updater broadcast.
        if (updaterReceiver == null) {
            // Register receiver for completion ops.
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister download receiver.
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no broadcast reaches this service after currentMap
            // is set to null below.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister saver receiver.
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Unregister loader receiver.
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        
        // Unregister updater receiver.
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if changed.
        saveIfChanged();

        // Unregister from current cache.
        if (currentMap != null) {
            // saveIfChanged has already run, because save passes currentMap and does nothing once
            // it is null. The map can stay in the static registry, so its callbacks are cleared to
            // stop it calling into this instance.
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process intent.
        String action = intent.getAction();
        // intent is used without a null check. Because START_NOT_STICKY is returned, the system
        // does not restart the service with a null intent. Unknown actions are ignored.
        if (action.equals("com.cydevia.lagucoldplay.AudioCache.action.START")) {
            // No op - create service.
        } else if (action.equals("com.cydevia.lagucoldplay.AudioCache.action.LOAD_CACHE")) {
            // Load cache.
            String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. When both are empty,
            // startLoader ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.cydevia.lagucoldplay.AudioCache.action.SAVE_CACHE")) {
            // Save cache.
            String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // acknowledged save.
            if (intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    save(filename);
                }
            } else {
                save(filename);
            }
        } else if (action.equals("com.cydevia.lagucoldplay.AudioCache.action.SET_ITEM")) {
            // No op.
        } else if (action.equals("com.cydevia.lagucoldplay.AudioCache.action.DOWNLOAD")) {
            // Download file.
            String key = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cydevia.lagucoldplay.AudioCache.action.DELETE")) {
            // Delete file.
            String key = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
            deleteCached(key);
        }

        // After being killed, the service is recreated only if start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Set notification.
     *
     * @param notification Notification.
     */
    private void showNotification(Notification notification) {
        // Switch to foreground service.
        activeDownloads++;
        // activeDownloads counts every call that reaches this point. The downloader and updater
        // receivers count it down and leave the foreground at zero. PROGRESS posts with this same
        // notification id, so progress replaces this notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register map with key.
     *
     * @param key Key.
     * @param map Map.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        // Null or empty keys are ignored, and a null map removes the entry. The registry is
        // static, so it outlives any one service instance and is shared by all of them.
        if (key != null) {
            if (key.length() > 0) {
                // Must not be null.
                if (cacheByKey == null) {
                    cacheByKey = new ConcurrentHashMap<String, AudioCacheMap>();
                }

                // Update registry.
                if (cacheByKey != null) {
                    if (map != null) {
                        // Add map.
                        cacheByKey.put(key, map);
                    } else {
                        // Remove map.
                        cacheByKey.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Retrieve map with key.
     *
     * @param key Key.
     * @return Map, or null if not found.
     */
    public static AudioCacheMap getMap(String key) {
        // Returns null for a null or empty key, and before anything has been registered.
        if (key != null) {
            if (key.length() > 0) {
                if (cacheByKey != null) {
                    return cacheByKey.get(key);
                }
            }
        }

        return null;
    }

    /**
     * Check if file has been marked as "not found".
     *
     * @param context Context
     * @param filename Filename
     * @return true if not found, otherwise false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        // filename must not be null here. An empty name is never reported as not found.
        int length = filename.length();
        if (length > 0) {
            // Entries are stored as "notfound_" followed by the filename.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String prefKey = "notfound_";
                notFound = prefs.getBoolean(prefKey + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Mark file as not found.
     *
     * @param context Context
     * @param filename Filename
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            int length = filename.length();
            if (length > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        String prefKey = "notfound_";
                        editor.putBoolean(prefKey + filename, true);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Cache serialization.
     *
     * @param filename Cache filename.
     */
    final void save(String filename) {
        // Kick off background service to handle cache save.
        startSaver(filename, currentMap);
    }

    /**
     * Save cache if changed.
     */
    private void saveIfChanged() {
        // Check if we need to save cache.
        if (hasChanged()) {
            // Save current cache.
            save(currentFilename);
        }
    }

    /**
     * Start saver service.
     *
     * @param filename Filename.
     * @param map Map.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null) {
            if (filename.length() > 0 && map != null) {
                // Only one save per filename runs at a time. A repeat request while savingFilename
                // matches is dropped, and savingFilename goes back to "" when SAVED, CANCELLED or
                // ERROR arrives for it.
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver intent carries only the filename, so the map is published in the
                    // static registry under that name before the saver starts.
                    registerMap(filename, map);
                    intent.putExtra("com.cydevia.lagucoldplay.extra.FILENAME", filename);
                    savingFilename = filename;
                    savingStartTime = System.currentTimeMillis();
                    // On Android 8.0 and later, a service started this way must call
                    // startForeground soon after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Cache has been changed since last save.
     *
     * @return true if changed since last save, otherwise false.
     */
    private boolean hasChanged() {
        // Both values are System.currentTimeMillis times and start at 0, so a fresh service
        // reports no change. Example: a status change at 5000 after a save started at 4000
        // makes this true until the next SAVED arrives.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set item value for key.
     *
     * @param key Key
     * @param value Item value.
     */
    public final void setItemValue(String key, int value) {
        if (currentMap != null) {
            currentMap.setValue(key, value);
        }
    }

    /**
     * Set item value for key.
     *
     * @param key Key
     * @param value Item value.
     * @param itemStatus {@link CacheItem.ItemStatus} for this particular item.
     */
    public final void setItemValueWithStatus(String key, int value, CacheItem.ItemStatus itemStatus) {
        if (currentMap != null) {
            currentMap.setValueAndStatus(key, value, itemStatus);
        }
    }

    /**
     * Set cached flag for key.
     *
     * @param key Key
     * @param cached Flag value.
     */
    public final void setItemFlag(String key, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }

    /**
     * Set item status for key.
     *
     * @param key Key
     * @param status {@link CacheItem.ItemStatus} for this particular item.
     */
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Broadcast for already cached item, attempt was not started.
     *
     * @param fromUri Uri of file in cache.
     * @param toPath Cached file path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Broadcast receiver.
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.lagucoldplay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for file downloaded.
     *
     * @param fromUri Uri of file in cache.
     * @param toPath Cached file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.lagucoldplay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for file deleted.
     *
     * @param fromUri Uri of file in cache.
     * @param toPath Cached file path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", fromUri);
        intent.putExtra("com.cydevia.lagucoldplay.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for cached file loaded.
     *
     * @param filename Cached filename.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for cache operation cancelled.
     *
     * @param filename Cached filename
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast for error with message.
     *
     * @param filename Filename.
     * @param errorMessage Error message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagucoldplay.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cydevia.lagucoldplay.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start cache loading.
     *
     * @param filename Filename.
     */
    final void startLoader(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                // A second request for the file already loading is dropped. The loader receiver
                // resets loadingFilename to "" when a matching result arrives.
                if (!filename.equals(loadingFilename)) {
                    // Attempt to load file.
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.cydevia.lagucoldplay.extra.FILENAME", filename);
                    // Set before startService, so a LOAD_CACHE for the same file that arrives
                    // meanwhile is dropped.
                    loadingFilename = filename;
                    startService(loadIntent);

                    // Queue processed? Clear it.
                    if (filename.equals(pendingFilename)) {
                        // A load queued in pendingFilename is satisfied by this request.
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Set current cache to |filename|.
     *
     * @param filename Filename.
     * @param mergeCurrent True to merge the current map into the selected one, false otherwise.
     */
    final void selectCache(String filename, boolean mergeCurrent) {
        // Check if cache already exists.
        AudioCacheMap map = getMap(filename);
        // An unknown filename gets a new empty map that becomes current at once, and its contents
        // arrive later through the loader. A known map is reused, and when mergeCurrent is true
        // the previous current map is merged into it.
        if (map == null) {
            // Create new cache.
            currentMap = new AudioCacheMap(CACHE_SIZE, mapCallback);
            currentMap.statusListener = mapStatusListener;
            // Registered before the loader starts, so when selectCache runs again on LOADED,
            // getMap finds this map instead of creating another.
            registerMap(filename, currentMap);

            // Load cache.
            startLoader(filename);
        } else {
            // Re-register map callback.
            map.deleteCallback = mapCallback;
            // A reused map may have had its callbacks cleared by an earlier onDestroy, so they are
            // attached again.
            map.statusListener = mapStatusListener;

            // Merge current map if requested.
            if (mergeCurrent) {
                if (currentMap != null) {
                    // Skipped when both are the same object, so a map is never merged into itself.
                    if (map != currentMap) {
                        map.merge(currentMap);
                    }
                }
            }

            // Replace map in cache.
            currentMap = map;
        }

        // Remember this filename.
        currentFilename = filename;
    }

    /**
     * Check if download is pending.
     *
     * @param fromUri Item slug.
     * @return true if download is pending, otherwise false.
     */
    final boolean isPending(String fromUri) {
        // A null pendingDownloads means nothing is pending.
        if (pendingDownloads != null) {
            if (fromUri != null) {
                return pendingDownloads.contains(fromUri);
            }
        }

        return false;
    }

    /**
     * Add pending download.
     *
     * @param fromUri Uri being downloaded.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // Created lazily and set back to null by the receivers when it empties. An ArraySet
            // ignores duplicates, so adding the key again on DOWNLOADING changes nothing.
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Build notification.
     *
     * @return Notification builder instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change the same builder. setOnlyAlertOnce
        // keeps the repeated updates from alerting again.
        if (notificationBuilder == null) {
            // Get notification text.
            String title = getString(R.string.status_downloading);

            // Build notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Start background download of file.
     *
     * @param fromUri Uri of file.
     * @param overwrite True to overwrite existing download, false otherwise.
     * @param autoplay True to play after download is complete, false otherwise.
     * @param autoplayIntent Action to run after download is complete.
     * @return true if file download has been commenced (or already in progress), otherwise false.
     */
    public final boolean downloadFile(String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        // Do not queue download if already pending.
        if (isPending(fromUri)) {
            // A key already in pendingDownloads returns true without a second notification or
            // count, so repeated requests for one item start a single download.
            return true;
        }

        // Make sure item's slug is valid.
        if (currentMap != null && fromUri != null) {
            // A missing map or an empty key falls through to false, with no notification shown or
            // counted.
            if (fromUri.length() > 0) {
                // Check if cache already contains item.
                boolean isCached = false;
                String filePath;

                // Return on-device cache status.
                if (!overwrite) {
                    // With overwrite, the cache check is skipped and the item is downloaded again
                    // under a newly created file name.
                    isCached = currentMap.isCached(fromUri);
                    if (isCached) {
                        // Get path of cached file.
                        filePath = currentMap.getPath(fromUri);
                        // The cached flag alone is not enough; the file must still exist,
                        // otherwise the item is downloaded again.
                        if (new File(filePath).exists()) {
                            // Item has already been downloaded, nothing to do.
                            currentMap.setStatus(fromUri, CacheItem.ItemStatus.READY);

                            // Emit appropriate broadcast.
                            broadcastAlreadyInCache(fromUri, filePath);

                            return true;
                        }
                    }
                }

                // Check availability.
                if (NetworkChecker.isAvailable()) {
                    // Push notification for download. It is counted only for a download that
                    // starts, so each one is counted down by the downloader receiver.
                    showNotification(getNotificationBuilder().setContentText("")
                            .build());

                    // Mark download item as queued.
                    currentMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);

                    // Ensure cache directory exists.
                    File cacheRoot = new File(currentMap.getDirectory());
                    // The mkdirs result is not checked; it is also false when the directory
                    // already exists.
                    cacheRoot.mkdirs();

                    // Attempt to download file.
                    filePath = currentMap.createFileName(fromUri);
                    // The new name is stored before getPath is read, so TO_PATH below points at
                    // the new file.
                    currentMap.setFileName(fromUri, filePath);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", fromUri);
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.TO_PATH", currentMap.getPath(fromUri));
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY", autoplay);
                    // The receiver compares this name with currentFilename to tell whether the
                    // finished download belongs to the cache that is current when it finishes.
                    // After selectCache has switched caches, that may no longer be this one.
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloader.putExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite. The overwrite parameter only
                    // controls the cache check above.
                    downloader.putExtra("com.cydevia.lagucoldplay.extra.OVERWRITE", false);
                    ArrayList<String> blacklist = new ArrayList<String>();
                    blacklist.add("text/html");
                    downloader.putStringArrayListExtra("com.cydevia.lagucoldplay.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                    startService(downloader);

                    // Mark downloaded item as pending for complete and errors.
                    addPendingDownload(fromUri);

                    // The key is added after the downloader starts, and the DOWNLOADING broadcast
                    // adds it again.
                    return true;
                }
            }
        }

        // Reached for a null or empty key, a missing map, or no network. The item status is left
        // unchanged.
        return false;
    }

    /**
     * Retrieve current cache directory.
     *
     * @return Current cache path, or empty string if no cache available.
     */
    public final String getCurrentPath() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }

        return "";
    }

    /**
     * Request for file download.
     *
     * @param fromUri Item slug.
     * @return true if item has been queued for transfer (or had already
     * completed), otherwise false.
     */
    public final boolean requestDownload(String fromUri) {
        // A plain request: no overwrite, no autoplay, no autoplay intent.
        boolean overwrite = false;
        boolean autoplay = false;
        return downloadFile(fromUri, overwrite, autoplay, null);
    }

    /**
     * Delete cached item.
     *
     * @param key Uri of file in cache.
     * @return true if item delete request is accepted, otherwise false.
     */
    public final boolean deleteCached(final String key) {
        // Cache must not be null and key must be valid.
        if (currentMap != null && key != null && key.length() > 0) {
            // Check availability.
            if (NetworkChecker.isAvailable()) {
                // Check if item exists in cache.
                if (currentMap.isCached(key)) {
                    // Find path for cached file and delete it.
                    final String cachedPath = currentMap.getPath(key);
                    // An empty or missing path still returns true, without changing the item.
                    // Without network, or for an item not cached, the method returns false.
                    if (cachedPath != null && cachedPath.length() > 0) {
                        // Attempt to delete cached file.
                        if (new File(cachedPath).exists()) {
                            // Delete the file in the background.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    // Runs when the background delete finishes and reads
                                    // currentMap at that moment, so it updates whichever map is
                                    // current then.
                                    if (success) {
                                        // Unmark cached version, unless the service has been
                                        // destroyed meanwhile and holds no map.
                                        if (currentMap != null) {
                                            currentMap.setCached(key, false);
                                            currentMap.setStatus(key, CacheItem.ItemStatus.READY);
                                        }
                                        broadcastDeleted(key, cachedPath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
                                    }
                                }
                            }).execute(cachedPath);
                        } else {
                            // File does not exist. Mark item as deleted.
                            currentMap.setCached(key, false);
                            // A cached entry whose file is already gone is reset without a DELETED
                            // broadcast.
                            currentMap.setStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }

                    // True means the request was accepted. For an existing file, the outcome
                    // arrives later as DELETED or ERROR.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Retrieve cache item.
     *
     * @param key Item slug.
     * @return {@link CacheItem} instance for file.
     */
    public final CacheItem getItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Check if item is in current cache.
     *
     * @param key Item slug.
     * @return true if current cache has the item, otherwise false.
     */
    public final boolean isItemLoaded(String key) {
        if (currentMap != null) {
            return currentMap.contains(key);
        }

        return false;
    }

    /**
     * Check if item is downloaded (cached) on device.
     *
     * @param key Item slug.
     * @return true if item is cached, otherwise false.
     */
    public final boolean isItemCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }

        return false;
    }

    /**
     * Retrieve cached path for an item using |key|.
     *
     * @param key Item slug.
     * @return Cached file path, or empty string if item is not available in cache.
     */
    public final String getItemPath(String key) {
        if (currentMap != null) {
            return currentMap.getPath(key);
        }

        return "";
    }

    /**
     * Retrieve file name of cached item using |key|.
     *
     * @param key Item slug.
     * @return Cached file name, or empty string if item is not available in cache.
     */
    public final String getItemFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        }

        return "";
    }

    /**
     * Broadcast receiver for file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Process downloader broadcast.
            String intentAction = intent.getAction();

            // Check filename.
            String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.AUDIO_CACHE_FILENAME");
            // Also false when the broadcast carries no AUDIO_CACHE_FILENAME.
            boolean isCurrent = false;
            if (filename != null) {
                if (filename.equals(currentFilename)) {
                    isCurrent = true;
                }
            }

            // Process intent.
            if ("com.cydevia.lagucoldplay.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                // Get file info.
                String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
                // Broadcasts for another cache file are still applied when the current map
                // contains the same key. currentMap is used without a null check; it becomes null
                // only in onDestroy, which unregisters this receiver first.
                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists in cache.
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cydevia.lagucoldplay.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // Keeps the key pending even when this instance did not queue the download
                        // itself.
                        addPendingDownload(fromUri);

                        // Broadcast status change to caller.
                        Intent completedIntent = new Intent();
                        completedIntent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.DOWNLOADING");
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completedIntent.putExtra("com.cydevia.lagucoldplay.extra.FROM_URI", fromUri);
                        completedIntent.putExtra("com.cydevia.lagucoldplay.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(completedIntent);
                    }
                }
            }
            // A separate if rather than else-if. Only one action can match, so the chain below
            // still handles PROGRESS, CANCELLED and ERROR.
            if ("com.cydevia.lagucoldplay.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                // Get file info.
                String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists in cache.
                    if (isCurrent || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cydevia.lagucoldplay.extra.TO_PATH");
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // Play music?
                        boolean autoplay = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as complete.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Remove pending download.
                        boolean unregisterDownload = isCurrent;
                        // This must be decided before the removal below. Once the key is gone from
                        // pendingDownloads, isPending returns false, so a download for another
                        // cache would never be counted down.
                        if (!unregisterDownload) {
                            unregisterDownload = isPending(fromUri);
                        }
                        // The key is removed whether or not the download counted, so a later
                        // request starts a fresh download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast status change to caller.
                        broadcastDownloaded(fromUri, toPath);

                        // Notify completion.
                        if (unregisterDownload) {
                            // Each call to showNotification raised activeDownloads by one, and
                            // each finished, cancelled or failed download lowers it. Only at zero
                            // is the cache saved and the service taken out of the foreground.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Clamped so surplus completion broadcasts leave the count at zero
                                // rather than below it. The next showNotification then counts up
                                // from one again.
                                activeDownloads = 0;
                                saveIfChanged();
                                // true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // Schedule updater intent.
                    if (!isCurrent) {
                        // The download was started for a cache file that is not current now. The
                        // result goes to AudioCacheUpdater with the file name, key and path, and
                        // its SAVED, CANCELLED and ERROR replies are handled by
                        // AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.cydevia.lagucoldplay.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Started through startForegroundService so it can be launched while
                            // the app is in the background on Android 8.0 and later.
                            Intent updater = new Intent(
                                    "com.cydevia.lagucoldplay.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied, so AUTOPLAY
                                // and AUTOPLAY_INTENT travel with the updater request.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.cydevia.lagucoldplay.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.cydevia.lagucoldplay.extra.KEY", fromUri);
                            updater.putExtra("com.cydevia.lagucoldplay.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.cydevia.lagucoldplay.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                // Get file info.
                String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists in cache.
                    if (isCurrent || currentMap.contains(fromUri)) {
                        // Missing extras default to 0. Both values are cast to int for the
                        // progress bar, so sizes must stay within 2,147,483,647 bytes.
                        long bytesSaved = intent.getLongExtra("com.cydevia.lagucoldplay.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.cydevia.lagucoldplay.extra.TOTAL_BYTES", 0);
                        String name = "";

                        // Process to path.
                        String toPath = intent.getStringExtra("com.cydevia.lagucoldplay.extra.TO_PATH");
                        if (toPath != null) {
                            name = toPath;
                            // Only the last path segment is shown, after either separator.
                            // "/music/cache/a.mp3" becomes "a.mp3", and a path with no separator
                            // is shown whole.
                            int index = name.lastIndexOf('/');
                            if (index < 0) {
                                index = name.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = name.substring(index + 1);
                            }
                        }

                        // Summary update.
                        Notification n = getNotificationBuilder().setContentText(name)
                                .setProgress((int)bytesTotal, (int)bytesSaved, false)
                                .build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.cydevia.lagucoldplay.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                // Download cancelled.
                String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists in cache.
                    if (isCurrent || currentMap.contains(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        // Remove pending download.
                        boolean unregisterDownload = isCurrent;
                        // Unlike DOWNLOADED, the pending key is removed only when the download
                        // counted, that is, when it was current or pending.
                        if (!unregisterDownload) {
                            unregisterDownload = isPending(fromUri);
                        }
                        if (unregisterDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Notify completion.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cydevia.lagucoldplay.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                // Download failed.
                String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check if item exists in cache.
                    if (isCurrent || currentMap.contains(fromUri)) {
                        // The status is set before the broadcast. A message, when present, is sent
                        // in the ERROR_MESSAGE extra, with the key in the FILE extra.
                        currentMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        String error = intent.getStringExtra("com.cydevia.lagucoldplay.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // Broadcast error.
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            // Single error.
                            broadcastError();
                        }

                        // Remove pending download.
                        boolean unregisterDownload = isCurrent;
                        if (!unregisterDownload) {
                            unregisterDownload = isPending(fromUri);
                        }
                        if (unregisterDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Notify completion.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for cache saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Process saver broadcast.
            String intentAction = intent.getAction();
            if ("com.cydevia.lagucoldplay.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                if (filename != null) {
                    // Broadcasts for any file other than savingFilename are ignored. lastSaveTime
                    // is the time the save was started, so changes made while it ran still count.
                    if (filename.equals(savingFilename)) {
                        // Mark cache as saved.
                        lastSaveTime = savingStartTime;

                        // Broadcast change to ui.
                        Intent completedIntent = new Intent();
                        completedIntent.setAction("com.cydevia.lagucoldplay.AudioCache.broadcast.SAVED");
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completedIntent.putExtra("com.cydevia.lagucoldplay.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(completedIntent);

                        // Service is complete.
                        savingFilename = "";

                        // Process pending load.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            // A load waiting behind the save starts only once the save has ended,
                            // whether it succeeded, was cancelled or failed.
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                // Save cancelled.
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);

                        // Service is complete.
                        savingFilename = "";

                        // Process pending load.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                // Save failed.
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();

                        // Service is complete.
                        savingFilename = "";

                        // Process pending load.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for cache loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Process loader broadcast.
            String intentAction = intent.getAction();
            if ("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                // Get cache filename.
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Only notify if cache load was requested for current cache, or
                    // targeted for merge and delete.
                    boolean cacheLoaded = false;
                    // MERGE_AND_DELETE marks a load whose result is folded into the current cache
                    // rather than selected.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge loaded cache into current one and delete its file.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Load file into supplied map.
                            AudioCacheMap cache = getMap(filename);
                            // Nothing happens unless the loaded cache is registered under filename
                            // and filename is not the current file.
                            if (cache != null) {
                                // Register UI callbacks, and update cache.
                                cache.deleteCallback = mapCallback;
                                cache.statusListener = mapStatusListener;
                                // The current map's entries are merged into the loaded map. That
                                // map then becomes current and is registered under
                                // currentFilename, so the current name now refers to the combined
                                // data.
                                if (cache != currentMap) {
                                    if (currentMap != null) {
                                        cache.merge(currentMap);
                                    }
                                }

                                // Replace map for current filename.
                                currentMap = cache;
                                registerMap(currentFilename, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so filename must be a bare name without
                                // separators.
                                File cacheFile = getFileStreamPath(filename);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to report for merged cache files.
                                        }
                                    }).execute(cachePath);
                                }

                                // Mark merged file as not found.
                                markNotFound(AudioCacheService.this, filename);
                                // cacheByKey is non-null here because getMap just returned a map
                                // from it. Together with markNotFound, this leaves the merged name
                                // unregistered and reported by isNotFound.
                                cacheByKey.remove(filename);

                                // Mark cache as changed and notify UI.
                                lastChangeTime = System.currentTimeMillis();
                                // lastChangeTime was raised just above, so the next saveIfChanged
                                // writes the merged result under currentFilename.
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Load file into supplied map.
                        if (filename.equals(currentFilename)) {
                            // Only LOADED for the current file selects it. Passing true merges the
                            // in-memory map into the loaded one.
                            selectCache(filename, true);
                            cacheLoaded = true;
                        }
                    }

                    // Notify UI with cache load completion.
                    if (cacheLoaded) {
                        // Cache load completion. Remove queued item.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Mark cache as changed.
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast change to ui.
                        broadcastLoaded(filename);
                        // loadingFilename is reset only for a non-merge load of the current file.
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                // Load cancelled.
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                if (filename != null) {
                    // Cancellations for files other than the one loading are ignored.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                // Cache file not found.
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is recorded so isNotFound reports it later.
                    // loadingFilename is left unchanged.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            // Broadcast error.
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                // Load failed.
                String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.MERGE_AND_DELETE", false);
                // Errors for merge requests send no broadcast and leave loadingFilename unchanged.
                if (!mergeAndDelete) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            // Broadcast error.
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Broadcast receiver for cache update.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Process updater broadcast.
            String intentAction = intent.getAction();
            if ("com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.cydevia.lagucoldplay.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cydevia.lagucoldplay.extra.PATH");
                    
                    // Play music?
                    boolean autoplay = intent.getBooleanExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY", false);
                    // Same autoplay handling as DOWNLOADED in the downloader receiver.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagucoldplay.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Check if pending.
                    if (isPending(key)) {
                        // Clear pending state.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast status change to caller.
                        broadcastDownloaded(key, path);

                        // Notify completion.
                        activeDownloads--;
                        // Only keys still pending here are counted down. A SAVED for a key that is
                        // not pending still sends DOWNLOADED but leaves the count alone.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast status change to caller.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                // Updater cancellations and errors only end the pending state; they send no
                // broadcast.
                String key = intent.getStringExtra("com.cydevia.lagucoldplay.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check if pending.
                    if (isPending(key)) {
                        // Clear pending state.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Notify completion.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.cydevia.lagucoldplay.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Check if pending.
                    if (isPending(key)) {
                        // Clear pending state.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Notify completion.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
