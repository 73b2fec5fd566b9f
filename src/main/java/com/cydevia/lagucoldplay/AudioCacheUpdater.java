package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

/**
 * AudioCacheUpdater.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
