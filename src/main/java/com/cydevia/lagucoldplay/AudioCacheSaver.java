package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

/**
 * AudioCacheSaver.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
