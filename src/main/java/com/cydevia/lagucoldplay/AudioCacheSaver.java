package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache map to its private file, as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Ctor.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The map was registered under FILENAME by AudioCacheService before it started this.
        String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        broadcast(this, "com.cydevia.lagucoldplay.AudioCacheSaver.broadcast." + result, intent);
        stopForeground(true);
    }

    /**
     * Notification shown while a cache service works in the foreground.
     *
     * @param context Context.
     * @return Notification on the cache's channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Send a local broadcast carrying all extras of |request|.
     *
     * @param context Context.
     * @param action Broadcast action.
     * @param request Intent whose extras are passed on.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
