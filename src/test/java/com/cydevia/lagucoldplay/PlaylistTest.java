/*
 * Checks Playlist's index movement alone: advance and moveToPrevious under each repeat mode, and
 * how a shuffled order steers them, with getCurrentIndex always pointing into items.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.lagucoldplay.Playlist.AdvanceReason;
import com.cydevia.lagucoldplay.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

// Playlist's equality goes through the support library, which reads the device's SDK version.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a list with id p and one item per uri, with nothing else set; the test only looks at
     * indices.
     */
    private static Playlist playlist(String... uris) {
        Playlist playlist = new Playlist();
        playlist.id = "p";
        playlist.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            playlist.items.add(item.build());
        }
        return playlist;
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist empty = playlist();
        // An empty list cannot advance, and its index stays -1.
        assertFalse(empty.advance(AdvanceReason.MANUAL));
        assertEquals(-1, empty.getCurrentIndex());

        Playlist list = playlist("a", "b", "c");
        // A fresh list sits before its first item, so a manual advance lands on 0.
        assertTrue(list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // At the last item with repeat off, a finished track does not move on.
        assertFalse(list.advance(AdvanceReason.TRACK_FINISHED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // One-track repeat replays index 2 when its track finishes, but a manual advance at the
        // end still fails.
        assertTrue(list.advance(AdvanceReason.TRACK_FINISHED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.advance(AdvanceReason.MANUAL));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // Repeat all wraps from 2 to 0 and, going back, from 0 to 2; with repeat off, previous at
        // 0 stays put.
        assertTrue(list.advance(AdvanceReason.TRACK_FINISHED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.moveToPrevious());
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.moveToPrevious();
        assertEquals(0, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled order b, c, a: from c (index 2), advance goes to a (index 0), which is last in
        // that order, so the next advance fails and previous returns to c.
        list.shuffledItems = new ArrayList<>(Arrays.asList(list.items.get(1), list.items.get(2), list.items.get(0)));
        list.setCurrentIndex(2);
        list.advance(AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.advance(AdvanceReason.MANUAL));
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());
    }
}
