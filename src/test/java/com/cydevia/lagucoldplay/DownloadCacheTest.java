/*
 * Drives the download cache through the track context menu against a local HttpServer that serves
 * three tracks. setUp starts the server, saves a playlist of its URLs for the screen to load,
 * records each cache broadcast as "SUFFIX message", and launches the screen. Each test
 * long-presses a row, picks a menu entry through choose, and waits with runUntil for a broadcast,
 * a status or a file. The gate latch holds back the second half of slow.mp3 until a test opens it;
 * tearDown always opens it so the server's handler threads can finish.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads from the track menu, with the tracks served by the JDK's HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * 48 KiB, filled with seeded random bytes in setUp so every run serves the same content and
     * the cached file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[48 * 1024];
    /**
     * Order matches the rows: row 0 downloads, row 1 is rejected as a web page, row 2 is not
     * found.
     */
    private static final String[] TRACKS = {"slow.mp3", "page.mp3", "missing.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Count 1: the slow.mp3 handler blocks on it after the first half, and one countDown releases
     * it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Entries look like "DOWNLOADED null", where null means the broadcast had no error message.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Host host = new Host();
    private ActivityController<Audio500007> screen;

    @Before
    public void setUp() throws IOException {
        // Seed 5 refills the same bytes before each test.
        new Random(5).nextBytes(AUDIO);
        // Slow.mp3 sends half its bytes, then waits for the gate; page.mp3 is a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // text/html makes the cache reject page.mp3 with "Unacceptable content type
                // text/html".
                exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
                // The full length is announced up front, so the client knows the total of 49152
                // bytes before the gate opens.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 24576 bytes are flushed so the client sees progress and a partly
                    // written file while the handler waits.
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    out.flush();
                    if (path.endsWith("slow.mp3")) {
                        // The wait times out after 10 seconds, so a test that never opens the gate
                        // cannot block a handler for longer.
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
                } catch (IOException | InterruptedException e) {
                    // The client went away.
                }
            }
            exchange.close();
        });
        // A cached pool runs each request on its own thread, so a blocked slow.mp3 never holds up
        // the other tracks.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // A saved playlist of the served tracks, which the screen loads.
        String[] uris = new String[TRACKS.length];
        for (int i = 0; i < uris.length; i++) {
            // Port 0 at create picks a free port, so the URLs are built only after the server
            // exists.
            uris[i] = uri(TRACKS[i]);
        }
        // Each track's title is its file name, with an empty description and type "FILE"; launch
        // waits for these titles to be sure this saved list was loaded.
        Playlist saved = new Playlist.PlaylistBuilder("Audio500007/playlist_937400_804629_500007", "Downloads")
                .addTracks(uris, TRACKS, new String[] {"", "", ""}, new String[] {"FILE", "FILE", "FILE"}).build();
        saved.ownerClassName = Audio500007.class.getName();
        new Playlist.PlaylistFile(saved).save(app, "Audio500007_playlist.json");

        // Storage is reported as mounted so the cache service can write its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null map is registered under the cache's name before launch; the restore test does the
        // same before its second start.
        AudioCacheService.registerMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("com.cydevia.lagucoldplay.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so
                // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                broadcasts.add(intent.getAction().replaceFirst(".*\\.", "") + " " + intent.getStringExtra("com.cydevia.lagucoldplay.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The receiver is registered before launch so no broadcast from the start is missed.
        launch();
    }

    @After
    public void tearDown() {
        // The screen goes before the services; the gate is then opened so handlers still waiting
        // end before server.stop(0).
        screen.pause().stop().destroy();
        host.destroyServices();
        gate.countDown();
        server.stop(0);
    }

    private String uri(String track) {
        // The same string is the cache key, so tests look items up by the track's URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + track;
    }

    private void launch() {
        screen = host.launch(new Intent(Intent.ACTION_MAIN));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Waits for all three rows with slow.mp3 first, since the saved list is loaded after the
        // activity starts.
        host.runUntil("saved playlist shown", () -> list.getChildCount() == TRACKS.length && ((TrackListAdapter) list.getAdapter()).getItem(0).title.equals(TRACKS[0]));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Long-presses a row and picks the entry from its context menu. */
    private void choose(int row, int entry) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        // Under Robolectric the row's context menu appears as the latest AlertDialog, whose list
        // items are the menu items.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        String title = app.getString(entry);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                entries.performItemClick(null, i, 0);
                // Lets main-looper work from the chosen entry run before the caller checks the
                // result.
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + row);
    }

    @Test
    public void downloadWritesTheFileIntoTheCacheAndMarksTheItemCached() throws IOException {
        String key = uri("slow.mp3");
        choose(0, R.string.audio_context_menu_download);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above 0 can only come from the first half, because the gate is still closed.
        host.runUntil("progress shown", () -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The notification's maximum is the announced content length, 49152.
        assertEquals(AUDIO.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        gate.countDown();
        host.runUntil("downloaded", () -> broadcasts.contains("DOWNLOADED null"));

        File file = new File(cache().getItemPath(key));
        // The downloaded file sits directly in the cache's current folder.
        assertEquals(new File(cache().getCurrentPath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isItemCached(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getItem(key).status);

        // Asked again, the file already in the cache starts nothing: the service stays out of the foreground.
        choose(0, R.string.audio_context_menu_download);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() {
        String key = uri("slow.mp3");
        choose(0, R.string.audio_context_menu_download);
        // Waits until the first half reaches the disk, so the cancel hits a download in progress.
        host.runUntil("first part written", () -> new File(cache().getItemPath(key)).length() > 0);
        File file = new File(cache().getItemPath(key));

        choose(0, R.string.audio_context_menu_download_cancel);
        host.runUntil("cancelled", () -> cache().getItem(key).status == CacheItem.ItemStatus.CANCELLED);
        // The gate still counting 1 shows the cancel finished while the server was still holding
        // back the second half.
        assertEquals("the server still holds back the rest", 1, gate.getCount());
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(key));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        // With the gate open from the start, the download runs to the end without waiting.
        gate.countDown();
        String key = uri("slow.mp3");
        choose(0, R.string.audio_context_menu_download);
        host.runUntil("downloaded", () -> cache().isItemCached(key));
        File file = new File(cache().getItemPath(key));
        assertTrue(file.exists());

        choose(0, R.string.audio_context_menu_delete);
        host.runUntil("deleted", () -> broadcasts.contains("DELETED null"));
        assertFalse(file.exists());
        assertFalse(cache().isItemCached(key));
    }

    @Test
    public void aWebPageOrAMissingFileEndsInErrorWithNoFile() {
        // Rows 1 and 2 are page.mp3 and missing.mp3, and each must end in ERROR.
        for (int row = 1; row <= 2; row++) {
            String key = uri(TRACKS[row]);
            choose(row, R.string.audio_context_menu_download);
            host.runUntil("error", () -> cache().getItem(key).status == CacheItem.ItemStatus.ERROR);
            assertFalse(cache().isItemCached(key));
        }
        assertTrue(broadcasts.contains("ERROR Unacceptable content type text/html"));
        assertTrue(broadcasts.contains("ERROR HTTP 404 Not Found"));
        // An empty cache folder shows that neither failure left a partial file.
        assertEquals(0, new File(cache().getCurrentPath()).list().length);
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() {
        gate.countDown();
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player opens and reports a 60000 ms track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        choose(0, R.string.audio_context_menu_download_play);
        host.runUntil("playing", () -> host.service(AudioService.class).isPlaying());
        // Exactly one source, the cached file's path, shows playback used the local copy and not
        // the URL.
        assertEquals(Collections.singletonList(DataSource.toDataSource(cache().getItemPath(uri("slow.mp3")))), sources);
    }

    @Test
    public void markAsUnplayedResetsTheStoredPosition() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String key = uri("slow.mp3");
        choose(0, R.string.audio_context_menu_play);
        // Moves simulated time on by 3 seconds of playback, and the pause below stores that
        // position in the item's value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(cache().getItem(key).value >= 3000);

        choose(0, R.string.audio_context_menu_mark_as_unplayed);
        assertEquals(0, cache().getItem(key).value);
        // The player's own position is reset too, not only the stored value.
        assertEquals(0, host.service(AudioService.class).getPosition());
    }

    @Test
    public void recreatedServicesRestoreTheItemFromTheCacheFile() {
        gate.countDown();
        String key = uri("slow.mp3");
        choose(0, R.string.audio_context_menu_download);
        // Waiting for SAVED makes sure the cache file is on disk before everything is torn down.
        host.runUntil("cache saved", () -> broadcasts.contains("SAVED null"));
        String path = cache().getItemPath(key);

        screen.pause().stop().destroy();
        host.destroyServices();
        // Runs the work left over from destroying the screen and the services.
        host.pump();
        // A new process holds no cache in memory, so only the file can bring the item back.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // A new Host so the second start gets fresh services.
        host = new Host();
        launch();
        host.runUntil("cache loaded", () -> cache().isItemCached(key));
        assertEquals(path, cache().getItemPath(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getItem(key).status);

        // Each start of the screen checks the cached items against their files.
        restartScreen();
        assertTrue(cache().isItemCached(key));
        // The file is deleted behind the cache's back, so only the check at the next start can
        // notice.
        new File(path).delete();
        restartScreen();
        assertFalse(cache().isItemCached(key));
    }

    /** The user leaves the screen and comes back; waits for the screen's cache task to finish. */
    private void restartScreen() {
        // Leaves the screen and brings it back through the full stop and restart lifecycle.
        screen.pause().stop().restart().resume();
        host.pump();
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // screen's queued cache task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        host.runUntil("cache task run", done::get);
    }
}
