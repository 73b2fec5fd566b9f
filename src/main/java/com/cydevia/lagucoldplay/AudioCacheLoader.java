package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

/**
 * AudioCacheLoader.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
