/*
 * Drives the Audio500007 screen and its AudioService end to end under Robolectric, through a Host
 * made fresh for each test. A test launches the screen, then acts on it by row taps, button clicks
 * or options-menu ids. After each action a pump delivers any service start it caused to the
 * service and lets the main looper settle before views and service state are checked. play
 * advances the main looper's clock so the shadowed MediaPlayer can progress, finish or fail;
 * @Before makes every source LENGTH ms long, and @After tears down the screen and then the
 * services.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Reported length in ms of every media source: 10000 ms shows as 0:10, and LENGTH + 100 runs
     * just past a track's end.
     */
    private static final int LENGTH = 10000;
    /**
     * Not final: modesSurviveARelaunch swaps in a new Host to act as a new process, and each Host
     * resets the LocalBroadcastManager and binds the cache and player when it is built.
     */
    private Host host = new Host();
    private ActivityController<Audio500007> controller;
    private Audio500007 screen;

    @Before
    public void decoder() {
        // MediaInfo(LENGTH, 0) is a 10000 ms track with no preparation delay;
        // aTrackWhoseSourceFailsShowsTheError replaces this provider before it launches.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    @After
    public void end() {
        // LocalBroadcastManager outlives a test: the screen's receivers must go with it
        if (controller != null) controller.pause().stop().destroy();
        // destroyServices also empties Host's map, so when a test has already called end(), as
        // modesSurviveARelaunch does, this second call only tears down what was created after it.
        host.destroyServices();
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private void launch(Intent intent) {
        // Host.launch runs the full create, start and resume setup and pumps once, so what the
        // screen starts at launch, such as an AutoPlayTrack, has run before the test looks.
        controller = host.launch(intent);
        screen = controller.get();
    }

    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // row counts the RecyclerView's attached child views; the pump runs any service start the
        // tap sent and the screen's updates.
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private void menu(int id) {
        // The handler gets a bare item carrying only the id, so the options menu itself is never
        // built here.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    private void play(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs what falls due in that
        // time, which includes the shadowed player's progress, completion and scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The player's clock runs a few milliseconds ahead of the test's steps. */
    private static void near(int expected, int actual) {
        // Accepts actual from expected up to expected + 99: with expected 2000, 2000 and 2099
        // pass, while 1999 and 2100 fail.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private AudioService service() {
        // Host keeps the instance it created on first use, so every call in a test sees the same
        // player.
        return host.service(AudioService.class);
    }

    @Test
    public void tapPauseResumeAndDragTheSeekBar() {
        launch();
        tapRow(1);
        assertEquals("Clocks", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // A 10000 ms source gives a total of 0:10.
        assertEquals("0:10", text(R.id.time_total));

        play(2000);
        click(R.id.pause);
        // Read once the pause has been pumped, this is the position that resuming must return to.
        int paused = service().getPosition();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The elapsed time blinks while paused: it is hidden 500 ms after the pause and shown
        // again after another 500.
        play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        // Resuming continues from the paused position, within near's 100 ms.
        near(paused, service().getPosition());
        assertTrue(shown(R.id.pause) && service().isPlaying());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same point, three quarters along the bar and halfway down,
            // make a tap; the test expects progress above 5000 of the 10000 ms track, and then the
            // player and the label to match that progress exactly.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() * 0.75f, bar.getHeight() / 2f, 0));
        }
        host.pump();
        assertTrue(bar.getProgress() > 5000);
        assertEquals(bar.getProgress(), service().getPosition());
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void nextPreviousAndShuffledNext() {
        launch();
        tapRow(1);
        click(R.id.next);
        // From Clocks, next gives Fix You; two prevs then step back through Clocks to Yellow.
        assertEquals("Fix You", text(R.id.track_title));
        assertTrue(service().isPlaying());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Yellow", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = service().getPlaylist();
        // i starts at 1: once shuffle is on, the first next is expected to play the second entry
        // of the shuffled order, and the next one the third.
        for (int i = 1; i < 3; i++) {
            click(R.id.next);
            assertEquals(playlist.shuffledItems.get(i), service().getCurrentItem());
            assertEquals(playlist.shuffledItems.get(i).title, text(R.id.track_title));
        }
    }

    @Test
    public void aFinishedLastTrackFollowsTheRepeatMode() {
        launch();
        tapRow(2);
        // Row 2, Fix You, is the last track; with repeat off, running 100 ms past its end leaves
        // the player stopped with no title.
        play(LENGTH + 100);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));

        menu(R.id.repeat_mode_all);
        tapRow(2);
        // With repeat all, the finished last track wraps round to the first, Yellow.
        play(LENGTH + 100);
        assertEquals("Yellow", text(R.id.track_title));
        assertTrue(service().isPlaying());

        menu(R.id.repeat_mode_single);
        // With repeat single, Yellow restarts when it ends, so 100 ms past its end it has played
        // about 100 ms again.
        play(LENGTH + 100);
        assertEquals("Yellow", text(R.id.track_title));
        assertTrue(service().isPlaying());
        near(100, service().getPosition());
    }

    @Test
    public void modesSurviveARelaunch() {
        launch();
        click(R.id.indicator_shuffle);
        // Two taps take repeat through current song to all songs; the toasts name each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The screen and services are destroyed, and the new Host resets the broadcast manager, so
        // the modes seen after the relaunch must come from what the app stored.
        end();

        host = new Host();
        launch();
        // The options menu is built by hand and passed through the screen's create and prepare
        // callbacks, which read which items they check.
        Menu options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void menusGoToShareAndStop() {
        launch();
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        tapRow(1);
        // Toasts are reset so the count shows that goto with a current track raises none.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(0, ShadowToast.shownToastCount());

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Clocks", share.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(rowMenu);
        for (int i = 0; i < rowMenu.size(); i++) {
            MenuItem item = rowMenu.getItem(i);
            if (item.getTitle().equals(screen.getString(R.string.audio_context_menu_share))) screen.onContextItemSelected(item);
        }
        assertEquals("Listening to Fix You", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop ends playback and puts the elapsed time back to 0:00.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void launchingIntentPlaysItsAutoPlayTrack() {
        // AutoPlayTrack 2 names Fix You's row; the single pump in launch is enough for it to be
        // playing.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals("Fix You", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void aTrackWhoseSourceFailsShowsTheError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            // The error is scheduled 5 ms into playback, so play(100) runs past it.
            info.scheduleErrorAtOffset(5, 1, 0);
            return info;
        });
        launch();
        tapRow(1);
        play(100);
        assertEquals("Unable to play Clocks", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    @Test
    public void startPositionsAndStoredPositions() {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        tapRow(1);
        play(3000);
        // After 3 s of play the cache marks clocks.wav as playing; pause stores the position as
        // its value and marks it paused; stop keeps the value and marks it stopped.
        assertEquals(CacheItem.ItemStatus.PLAYING, cache.getItem("clocks.wav").status);
        click(R.id.pause);
        int paused = service().getPosition();
        assertEquals(paused, cache.getItem("clocks.wav").value);
        assertEquals(CacheItem.ItemStatus.PAUSED, cache.getItem("clocks.wav").status);
        menu(R.id.stop);
        assertEquals(paused, cache.getItem("clocks.wav").value);
        assertEquals(CacheItem.ItemStatus.STOPPED, cache.getItem("clocks.wav").status);

        // Auto resume starts from the stored position; a resume position above 0 wins
        Application app = RuntimeEnvironment.getApplication();
        // A play intent for track index 1, Clocks, sent straight to the service with no tap on the
        // screen.
        Intent playClocks = new Intent(service().getPlayAction(), null, app, AudioService.class).putExtra("com.cydevia.lagucoldplay.extra.TRACK_INDEX", 1);
        service().setAutoResume(true);
        app.startService(playClocks);
        host.pump();
        // With auto resume on, play picks up at the stored pause position.
        near(paused, service().getPosition());
        menu(R.id.stop);
        // A resumePosition above 0 wins over the stored value, and it is cleared once used, as the
        // next assert checks.
        service().resumePosition = 1500;
        app.startService(playClocks);
        host.pump();
        near(1500, service().getPosition());
        assertEquals(0, service().resumePosition);
        // A tap starts from the beginning; a finished track is stored as unplayed
        tapRow(1);
        // The tap starts Clocks from 0; playing its full length then finishes it, and the cache
        // stores 0 for the finished track.
        near(0, service().getPosition());
        play(LENGTH);
        assertEquals(0, cache.getItem("clocks.wav").value);
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The saved list's titles differ from the bundled ones, so Saved clocks at index 1 can
        // only come from this file.
        Playlist saved = new Playlist.PlaylistBuilder("saved", "Saved").addTracks(new String[] {"yellow.wav", "clocks.wav"},
                new String[] {"Saved yellow", "Saved clocks"}, new String[] {"", ""}, new String[] {"FILE", "FILE"}).build();
        saved.ownerClassName = Audio500007.class.getName();
        new Playlist.PlaylistFile(saved).save(app, "Audio500007_playlist.json");
        Intent load = Audio500007_PlaylistManager.createLoadIntent(app, "Audio500007_playlist.json");
        // The play intent names the saved list by its owner class name and carries a PendingIntent
        // that starts the load.
        app.startService(new Intent("com.cydevia.lagucoldplay.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.cydevia.lagucoldplay.extra.TRACK_INDEX", 1)
                .putExtra("com.cydevia.lagucoldplay.extra.PLAYLIST_ID", saved.ownerClassName)
                .putExtra("com.cydevia.lagucoldplay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        host.pump();
        // Right after the first pump nothing plays yet; runUntil keeps pumping, sleeping 10 ms
        // between rounds, until the loaded list's track plays.
        assertFalse(service().isPlaying());
        host.runUntil("the loaded playlist plays", () -> service().isPlaying());
        assertEquals("Saved clocks", service().getTrackTitle());
        assertEquals("saved", service().getPlaylist().id);
    }
}
