/*
 * Drives the playlist screen and the playlist manager service under Robolectric. The tests check
 * the list's row titles, the refresh menu item, the saved file and the status the manager records.
 * Tests seed the file with write, launch through Host and poll with runUntil until rows and status
 * agree. fileTitles reads the file back through Playlist, apart from the screen. The error test
 * talks to the manager directly: it listens for its local broadcasts and pauses its worker looper
 * so requests are still queued when a cancel arrives.
 */
package com.cydevia.lagucoldplay;

import static com.cydevia.lagucoldplay.Audio500007_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's saved playlist: loaded when fresh, expanded again from the track arrays when stale
 * or refreshed, written on stop, and the manager's statuses and broadcasts on its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
    /**
     * Name of the playlist file; the save in write and the later read of file.toPath() show that
     * PlaylistFile.save puts it where getFileStreamPath resolves it.
     */
    private static final String FILE = "Audio500007_playlist.json";
    /**
     * Titles listed after an expand from the track arrays, in this order; SAVED is what
     * launchOnFreshFile seeds.
     */
    private static final List<String> SHIPPED = Arrays.asList("Yellow", "Clocks", "Fix You");
    private static final List<String> SAVED = Arrays.asList("Alpha", "Beta");
    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = app.getFileStreamPath(FILE);
    /**
     * One per test, since JUnit builds a new instance of the class for each test method.
     */
    private final Host host = new Host();

    /** Writes the playlist file as the manager does after expanding, saved the given time ago. */
    private void write(long ageMillis, String... titles) throws Exception {
        // Each track gets its title plus .wav as file name and FILE as type, so write(0, "Alpha",
        // "Beta") builds Alpha.wav and Beta.wav; the titles also serve as descriptions.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i] + ".wav";
            types[i] = "FILE";
        }
        // Saving through PlaylistFile gives the JSON the manager's own layout, savedAtMillis
        // included.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio500007/playlist_937400_804629_500007", "Songs")
                .addTracks(files, titles, titles, types).build()).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Ages the file by moving savedAtMillis back instead of waiting: an ageMillis of 2 *
        // 86400000 puts it two days in the past, while 0 leaves it as just saved.
        Files.write(file.toPath(), json.put("savedAtMillis", json.getLong("savedAtMillis") - ageMillis).toString().getBytes("UTF-8"));
    }

    private List<String> fileTitles() throws Exception {
        // Rebuilds a Playlist from the loaded file, so the titles come back as the app sees them
        // on load, not from raw JSON.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app, FILE);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : new Playlist(saved, app).items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static List<String> shown(Audio500007 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out as children are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_name)).getText().toString());
        }
        return titles;
    }

    private static Menu menu(Audio500007 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean saved() {
        // readStatus gives the manager's last recorded status; SAVED means its write has ended.
        return readStatus(app) == PlaylistStatus.SAVED;
    }

    /** Starts the screen on a fresh saved file and waits until it lists and writes back its tracks. */
    private ActivityController<Audio500007> launchOnFreshFile() throws Exception {
        write(0, "Alpha", "Beta");
        ActivityController<Audio500007> screen = host.launch(new Intent(Intent.ACTION_MAIN));
        // Waiting on both rows and SAVED makes sure the write-back is done before a test deletes
        // or rereads the file.
        host.runUntil("saved list shown", () -> shown(screen.get()).equals(SAVED) && saved());
        return screen;
    }

    /** Stops the screen and waits until the file it writes on stop is there. */
    private void stopAndAwaitSave(ActivityController<Audio500007> screen) {
        // The status may already be SAVED, so deleting first lets file.exists() prove a new write
        // made on stop; assertTrue fails at once if no file was there.
        assertTrue(file.delete());
        screen.pause().stop();
        host.runUntil("file written", () -> file.exists() && saved());
    }

    @Test
    public void freshFileIsListedWithRefresh() throws Exception {
        Audio500007 activity = launchOnFreshFile().get();
        assertTrue(menu(activity).findItem(R.id.refresh).isVisible());
    }

    @Test
    public void staleFileIsExpandedAndWrittenBack() throws Exception {
        // Two days old, so instead of Alpha and Beta the screen ends with the three shipped
        // titles, then saves them.
        write(2 * 86400000L, "Alpha", "Beta");
        Audio500007 activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.runUntil("expanded and saved", () -> shown(activity).equals(SHIPPED) && saved());
        assertEquals(SHIPPED, fileTitles());
    }

    @Test
    public void refreshExpandsWithSpinner() throws Exception {
        Audio500007 activity = launchOnFreshFile().get();
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // Choosing refresh replaces the item's action view with the refresh_progress spinner until
        // the expand ends.
        menu(activity).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(R.id.refresh_progress, refresh.getActionView().getId());
        host.runUntil("spinner hidden", () -> ! refresh.isActionViewExpanded());
        assertEquals(SHIPPED, shown(activity));
        // The list changes before the save finishes, so the status is awaited on its own before
        // the file is read.
        host.runUntil("saved", this::saved);
        assertEquals(SHIPPED, fileTitles());
    }

    @Test
    public void stoppingWritesTheFile() throws Exception {
        stopAndAwaitSave(launchOnFreshFile());
        assertEquals(SAVED, fileTitles());
    }

    @Test
    public void restartActsOnLastStatus() throws Exception {
        ActivityController<Audio500007> screen = launchOnFreshFile();
        stopAndAwaitSave(screen);
        // Rewritten while stopped; with SAVED as the last status, the restart shows Gamma from the
        // file.
        write(0, "Gamma");
        screen.restart().resume();
        host.runUntil("saved file loaded again", () -> shown(screen.get()).equals(Arrays.asList("Gamma")));

        stopAndAwaitSave(screen);
        // An expand started on the manager directly, with the four track-array resource ids,
        // leaves EXPANDED as the status while the screen is stopped.
        app.startService(new Intent(ACTION_EXPAND, null, app, Audio500007_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio500007_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio500007_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio500007_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio500007_track_types));
        host.runUntil("expanded", () -> readStatus(app) == PlaylistStatus.EXPANDED);
        screen.restart().resume();
        MenuItem refresh = menu(screen.get()).findItem(R.id.refresh);
        // With EXPANDED as the last status the restarted screen shows the spinner at once and ends
        // with the shipped tracks.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil("expanded again", () -> shown(screen.get()).equals(SHIPPED) && ! refresh.isActionViewExpanded());
    }

    @Test
    public void errorPathsEndInTheirStatusAndBroadcast() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        // A filter must hold every category the broadcast carries, so DEFAULT is added for
        // broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action without ACTION_PREFIX + "broadcast.", then its EXTRA_STATUS,
                // e.g. "ERROR ERROR_LOADING".
                heard.add(intent.getAction().replace(ACTION_PREFIX + "broadcast.", "") + " " + intent.getStringExtra(EXTRA_STATUS));
            }
        }, filter);
        setCurrentPlaylist(null);

        // A null file name fails as ERROR_LOADING; FILE does not exist yet, which gives NOT_FOUND
        // and the not-loaded broadcast instead of ERROR.
        assertEquals("ERROR_LOADING: ERROR ERROR_LOADING", run(heard, createLoadIntent(app, null)));
        assertEquals("NOT_FOUND: PLAYLIST_NOT_LOADED NOT_FOUND", run(heard, createLoadIntent(app, FILE)));
        assertEquals("ERROR_SAVING: ERROR ERROR_SAVING", run(heard, new Intent(ACTION_SAVE, null, app, Audio500007_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE)));
        // An expand without the array extras ends in ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING: ERROR ERROR_EXPANDING", run(heard, new Intent(ACTION_EXPAND, null, app, Audio500007_PlaylistManager.class)));
        // The failed save left no file behind.
        assertFalse(file.exists());

        // A load and an expand waiting on the worker when a cancel comes: each ends cancelled, once.
        write(0, "Alpha");
        setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio500007/playlist_937400_804629_500007", "Songs").build());
        // The manager's worker looper, read by reflection from the running service instance.
        Looper worker = ReflectionHelpers.getField(host.service(Audio500007_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        int count = heard.size();
        app.startService(createLoadIntent(app, FILE));
        app.startService(new Intent(ACTION_EXPAND, null, app, Audio500007_PlaylistManager.class));
        app.startService(new Intent(ACTION_CANCEL, null, app, Audio500007_PlaylistManager.class));
        // pump hands the three start requests to the service while the paused worker holds the
        // load and the expand.
        host.pump();
        shadowOf(worker).unPause();
        // The worker now runs what it queued; the final pump lets the resulting broadcasts reach
        // the receiver.
        shadowOf(worker).idle();
        host.pump();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard.subList(count, heard.size()));
        // The expand was queued last, so its cancellation is the status left.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    /** Sends the intent to the manager and gives its last status and the broadcast that followed. */
    private String run(List<String> heard, Intent intent) {
        int count = heard.size();
        app.startService(intent);
        // Comparing with the size taken before the start waits for a new broadcast and returns the
        // first one only.
        host.runUntil("broadcast", () -> heard.size() > count);
        return readStatus(app) + ": " + heard.get(count);
    }
}
