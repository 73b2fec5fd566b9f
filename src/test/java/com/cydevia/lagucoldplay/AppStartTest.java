/*
 * Starts the main screen under Robolectric and checks what a fresh install sees. It checks the
 * action-bar title, the three bundled tracks with "Clocks" second, the empty now-playing label,
 * and the rate preferences after one launch.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTracksAndCountsTheLaunch() {
        // Host.launch returns an activity controller, and get() gives the running activity.
        Audio500007 activity = new Host().launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("Coldplay Songs", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Counts the rows laid out, which matches the track count because all three fit on screen.
        assertEquals(3, list.getChildCount());
        assertEquals("Clocks", ((TextView) list.getChildAt(1).findViewById(R.id.track_name)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        SharedPreferences rate = activity.getSharedPreferences("android_rate_pref_file", 0);
        // A non-zero install date shows the launch stored a timestamp.
        assertNotEquals(0L, rate.getLong("android_rate_install_date", 0L));
        // Exactly one launch is counted because Robolectric starts each test with empty
        // preferences.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
    }
}
