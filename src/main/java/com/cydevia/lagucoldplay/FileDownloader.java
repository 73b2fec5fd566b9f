package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

/**
 * FileDownloader.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
