/*
 * Checks the Track info dialog for bundled, file, remote and live-stream tracks. launch saves a
 * playlist of test items so the screen lists them, or leaves the three default rows.
 * ShadowMediaMetadataRetriever serves fake tags keyed by data source, while live streams are
 * served by local ShoutcastServer or HttpServer instances that stopServers closes after each test.
 * chooseTrackInfo opens a row's context menu and picks Track info; info waits for the result
 * dialog and joins its visible sections with "|"; trackInfo also closes the dialog with OK.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected stream section; the three %d are current listeners, unique listeners and peak, and
     * the max of 5 and bitrate of 128 match the server built in shoutcast.
     */
    private static final String FIGURES = "Stream is online\nListeners: %d (%d unique)\nPeak listeners: %d\nMax listeners: 5\nBitrate: 128 kbps";
    private final Host host = new Host();
    /**
     * Close actions for each server a test starts, run by stopServers.
     */
    private final ArrayList<AutoCloseable> servers = new ArrayList<>();
    private ActivityController<Audio500007> screen;

    @After
    public void stopServers() throws Exception {
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        launch();
        tags(asset("yellow.wav"), "Yellow (tagged)", "Coldplay", "Parachutes", "2000");
        // Shown sections are the tagged title, artist, album and year, then the description; the
        // stream section stays hidden.
        assertEquals("Yellow (tagged)|Coldplay|Parachutes|2000|Placeholder tone, 440 Hz|", trackInfo(0));
    }

    @Test
    public void fileAndRemoteTracksShowTheirTags() throws Exception {
        launch(item("file:///sdcard/Music/trouble.mp3", "Trouble", "FILE"), item("https://127.0.0.1/speed.mp3", "Speed", "FILE"));
        tags("/sdcard/Music/trouble.mp3", "Trouble (tagged)", "Coldplay", "Parachutes", "2000");
        tags("https://127.0.0.1/speed.mp3", "Speed of Sound", "Coldplay", null, null);
        assertEquals("Trouble (tagged)|Coldplay|Parachutes|2000|", trackInfo(0));
        // Null album and year hide those sections, and these items carry no description.
        assertEquals("Speed of Sound|Coldplay|", trackInfo(1));
    }

    @Test
    public void liveStreamShowsItsServersFiguresAsListenersComeAndGo() throws Exception {
        // Port 0 takes a free port, read back with port().
        ShoutcastServer server = shoutcast(0);
        String uri = "http://127.0.0.1:" + server.port() + "/stream";
        launch(item(uri, "Coldplay Radio", "LIVE_STREAM"));
        // The title section shows the item title, two line breaks and the song name given to the
        // server.
        String title = "Coldplay Radio" + System.lineSeparator() + System.lineSeparator() + "Viva la Vida|";
        assertEquals(title + String.format(FIGURES, 0, 0, 0) + "|", trackInfo(0));

        InputStream listener = new URL(uri).openStream();
        // Reading one byte makes sure the connection is accepted and counted before the next
        // dialog.
        listener.read();
        assertEquals(title + String.format(FIGURES, 1, 1, 1) + "|", trackInfo(0));
        listener.close();
        // The server sees the close on its own time, so its count is awaited; afterwards unique
        // and peak stay at 1.
        host.runUntil("the listener to leave", () -> server.listeners() == 0);
        assertEquals(title + String.format(FIGURES, 0, 1, 1) + "|", trackInfo(0));
    }

    @Test
    public void failuresShowTheTitleAlone() throws Exception {
        int port;
        // Takes a free loopback port and releases it, so nothing listens there when Down Radio is
        // asked.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        HttpServer web = http();
        // A page that answers 200 but holds no stream figures, for Web Radio.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        launch(item("http://127.0.0.1:" + port + "/stream", "Down Radio", "LIVE_STREAM"),
                item("http://127.0.0.1:" + web.getAddress().getPort() + "/", "Web Radio", "LIVE_STREAM"),
                item("file:///sdcard/Music/broken.mp3", "Broken", "FILE"));
        // Makes the retriever throw for the broken file's path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IllegalArgumentException());

        assertEquals("Down Radio|", trackInfo(0));
        // A server now listens on the port that failed before.
        shoutcast(port);
        screen.recreate();
        // The recreated screen lists its rows again before the next dialog.
        host.runUntil("the tracks", () -> list().getChildCount() == 3);
        // the server is up now, but its stream is not asked again, even by the recreated screen
        assertEquals("Down Radio|", trackInfo(0));
        assertEquals("Web Radio|", trackInfo(1));
        assertEquals("Broken|", trackInfo(2));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // Holds the slow server's reply until the dialog has been cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = http();
        slow.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // An interrupted wait leaves without replying.
                return;
            }
            byte[] page = "<html><body>3,1,4,5,2,128,Late</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        launch(item("http://127.0.0.1:" + slow.getAddress().getPort() + "/stream", "Slow Radio", "LIVE_STREAM"));
        ProgressDialog progress = chooseTrackInfo(0);
        // Kept so its status can be watched after the dialog is gone.
        AsyncTask<?, ?, ?> task = screen.get().infoTask;
        progress.cancel();
        // Lets the cancellation take effect before the server is allowed to answer.
        host.pump();
        answer.countDown();
        host.runUntil("the fetch to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertFalse(progress.isShowing());
        // The late reply opened no dialog after the progress one, and lastBadStreamUri is left
        // null.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(screen.get().lastBadStreamUri);
    }

    @Test
    public void dialogsComeBackWhenTheScreenIsRecreated() throws Exception {
        launch();
        // With no title tag, the title section shows the item title, Clocks.
        tags(asset("clocks.wav"), null, "Coldplay", "A Rush of Blood", "2002");
        chooseTrackInfo(1);
        // Recreated while the info is loading; the dialog must come back with the same content,
        // and again after a second recreate.
        screen.recreate();
        assertEquals("Clocks|Coldplay|A Rush of Blood|2002|Placeholder tone, 550 Hz|", info());
        screen.recreate();
        assertEquals("Clocks|Coldplay|A Rush of Blood|2002|Placeholder tone, 550 Hz|", info());
    }

    private void launch(AudioItem... items) throws Exception {
        if (items.length > 0) {
            // Saved under the file name the screen loads at start, so these items replace the
            // default tracks.
            Playlist.Builder playlist = new Playlist.Builder(RuntimeEnvironment.getApplication());
            playlist.id = "Audio500007/test";
            playlist.items = new ArrayList<>(java.util.Arrays.asList(items));
            new Playlist.PlaylistFile(playlist.build()).save(RuntimeEnvironment.getApplication(), "Audio500007_playlist.json");
        }
        screen = host.launch(new Intent(Intent.ACTION_MAIN));
        // Without items the default playlist gives three rows.
        int rows = items.length > 0 ? items.length : 3;
        host.runUntil("the tracks", () -> list().getChildCount() == rows);
    }

    private static AudioItem item(String uri, String title, String type) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = uri;
        item.title = title;
        item.type = AudioItem.ItemType.valueOf(type);
        return item.build();
    }

    /** The key the retriever files a bundled track under: its place in the app's package. */
    private String asset(String name) throws Exception {
        // Makes the retriever file a descriptor source as "asset@" plus its start offset, so the
        // key built here matches the one the screen's retriever uses for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor descriptor = screen.get().getAssets().openFd(name)) {
            return "asset@" + descriptor.getStartOffset();
        }
    }

    private static void tags(String source, String title, String artist, String album, String year) {
        // A null value registers the tag as absent, which hides its section.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private ShoutcastServer shoutcast(int port) throws Exception {
        // Serves yellow.wav's bytes at /stream, with the 128 and 5 that FIGURES expects and "Viva
        // la Vida" as the song.
        ShoutcastServer server = new ShoutcastServer(port, "/stream", Files.readAllBytes(Paths.get("src/main/assets/yellow.wav")), 128, 5, "Viva la Vida");
        servers.add(server::stop);
        return server;
    }

    private HttpServer http() throws Exception {
        // Port 0 takes a free loopback port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        servers.add(() -> server.stop(0));
        return server;
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    /** Long-presses the row and chooses Track info, which shows the progress dialog. */
    private ProgressDialog chooseTrackInfo(int row) {
        list().getChildAt(row).performLongClick();
        // The long press opens a framework AlertDialog whose first list item must be Track info;
        // performItemClick picks it.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        // Right after the pick the latest dialog is the progress dialog, before any fetch result.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        return progress;
    }

    /** Shows the track's info, returns its shown sections and closes it with OK. */
    private String trackInfo(int row) {
        chooseTrackInfo(row);
        String text = info();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    /** The info dialog's sections that are shown, each followed by "|". */
    private String info() {
        // Waiting for a showing support AlertDialog skips the progress dialog and the context
        // menu, which are framework dialogs.
        host.runUntil("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // Sections are read in this fixed order, which is the order of the expected strings.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden sections are skipped, so an absent album or year adds no empty entry.
            if (view.getVisibility() == View.VISIBLE) {
                text.append(view.getText()).append('|');
            }
        }
        return text.toString();
    }
}
