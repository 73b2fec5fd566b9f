package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its private file and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Ctor.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // FILENAME and MERGE_AND_DELETE travel back with the result.
        String filename = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.cydevia.lagucoldplay.AudioCacheLoader.broadcast." + result, intent);
    }
}
