package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded item cached in a cache file that is not the current one, as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Ctor.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydevia.lagucoldplay.extra.KEY");
        String path = intent.getStringExtra("com.cydevia.lagucoldplay.extra.PATH");
        String result = "SAVED";
        try {
            // The registered map when there is one, else the file's contents, else a new map.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT travel back with the result.
        AudioCacheSaver.broadcast(this, "com.cydevia.lagucoldplay.AudioCacheUpdater.broadcast." + result, intent);
        stopForeground(true);
    }
}
