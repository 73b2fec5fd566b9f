/*
 * Runs download requests one at a time on the IntentService worker thread, copying a URL to a file
 * and broadcasting DOWNLOADING, PROGRESS and then one of CANCELLED, ERROR or DOWNLOADED through
 * AudioCacheSaver.broadcast. Cancels arrive on the main thread in onStartCommand and are recorded
 * per uri in cancelTimes. The worker checks that map before starting and before every read. The
 * volatile runningUri and runningConnection let the main thread disconnect the transfer in
 * progress.
 */
package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files in the background, one at a time.
 */
public class FileDownloader extends IntentService {
    /**
     * Broadcast action prefix.
     */
    private static final String BROADCAST = "com.cydevia.lagucoldplay.FileDownloader.broadcast.";

    /**
     * Cancel times by uri: downloads of that uri requested no later are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Uri of the running download.
     */
    private volatile String runningUri;

    /**
     * Connection of the running download.
     */
    private volatile HttpURLConnection runningConnection;

    /**
     * Ctor.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on arrival rather than queued behind the running download. Closing
        // the running connection stops its transfer at once.
        if ("com.cydevia.lagucoldplay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel stamped T stops every request for that uri stamped T or earlier. For
                // example, with a request at 1000 and a cancel at 1500 the request is cancelled,
                // but a new request at 2000 still runs. A missing timestamp falls back to the
                // current time.
                cancelTimes.put(fromUri, intent.getLongExtra("com.cydevia.lagucoldplay.extra.TIMESTAMP", System.currentTimeMillis()));
                // The volatile field is read once into a local, so a worker clearing it between
                // the null check and disconnect cannot cause a failure.
                HttpURLConnection connection = runningConnection;
                if (connection != null && fromUri.equals(runningUri)) {
                    connection.disconnect();
                }
            }
        }
        // CANCEL intents are queued as well, and onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Check if a download has been cancelled.
     *
     * @param fromUri Uri being downloaded.
     * @param timestamp Time the download was requested.
     * @return true if a cancel for |fromUri| came at or after |timestamp|.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: if cancelTime is 1500 and the timestamp is 1500, the result is true, because
        // the comparison is inclusive.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cydevia.lagucoldplay.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cydevia.lagucoldplay.extra.TO_PATH");
        // A CANCEL was handled on arrival.
        if ("com.cydevia.lagucoldplay.FileDownloader.action.CANCEL".equals(intent.getAction()) || fromUri == null || toPath == null) {
            return;
        }
        // With no timestamp, 0 is used, so any recorded cancel for the uri counts.
        long timestamp = intent.getLongExtra("com.cydevia.lagucoldplay.extra.TIMESTAMP", 0);
        File file = new File(toPath);
        String error = null;
        if (!isCancelled(fromUri, timestamp)) {
            AudioCacheSaver.broadcast(this, BROADCAST + "DOWNLOADING", intent);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // These are set once the connection exists, so a cancel arriving from here on
                // disconnects it. Before this point the cancel is caught by isCancelled.
                runningUri = fromUri;
                runningConnection = connection;
                String accept = intent.getStringExtra("com.cydevia.lagucoldplay.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cydevia.lagucoldplay.extra.UNACCEPTABLE_MIME_TYPES");
                // Only 2xx codes pass. For example, 206 / 100 is 2 and is accepted, while 304 /
                // 100 is 3 and becomes an error.
                if (code / 100 != 2) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    error = "Unacceptable content type " + type;
                } else {
                    // This is -1 when the server sends no length, and it is broadcast as is.
                    long total = connection.getContentLength();
                    long saved = 0;
                    long lastProgress = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // The cancel check runs before each read. A disconnect from onStartCommand
                        // makes a blocked read throw IOException, which sets error, yet the result
                        // below is still CANCELLED.
                        while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            saved += count;
                            // Progress at most four times a second.
                            if (System.currentTimeMillis() - lastProgress >= 250) {
                                lastProgress = System.currentTimeMillis();
                                AudioCacheSaver.broadcast(this, BROADCAST + "PROGRESS", new Intent(intent)
                                        .putExtra("com.cydevia.lagucoldplay.extra.PROGRESS_BYTES", saved)
                                        .putExtra("com.cydevia.lagucoldplay.extra.TOTAL_BYTES", total));
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
                connection.disconnect();
            } catch (IOException e) {
                error = e.toString();
            } finally {
                runningConnection = null;
                runningUri = null;
            }
        }
        // No partial file is left behind.
        String result = isCancelled(fromUri, timestamp) ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED";
        if (!"DOWNLOADED".equals(result)) {
            // Removes the partial or empty file on cancel or error; when no file was ever created,
            // delete just returns false.
            file.delete();
        }
        // The error message extra is null on success and on a plain cancel.
        AudioCacheSaver.broadcast(this, BROADCAST + result,
                new Intent(intent).putExtra("com.cydevia.lagucoldplay.extra.ERROR_MESSAGE", error));
    }
}
