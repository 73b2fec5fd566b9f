/*
 * Drives the settings screen opened from the toolbar and checks that its analytics and push
 * switches take effect, and that the rating prompt follows the install date across restarts.
 * openSettings finds the menu item by its title and returns the fragment placed in
 * android.R.id.content. click taps a preference row by its key through the list adapter's
 * positions. restart calls endProcess, runs the Application's onCreate again and launches the
 * screen anew, so stored preferences remain while the cleared statics start empty.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Host host = new Host();

    private static AndromoPreferencesFragment openSettings(Audio500007 activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Finds the item by its shown title; contentEquals lets the String compare against the
            // CharSequence title.
            if (activity.getString(R.string.settings).contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        // The fragment transaction started by the menu action commits on the main looper, so it is
        // run before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AndromoPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(AndromoPreferencesFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The cast shows the adapter maps a preference key to its row;
        // findViewHolderForAdapterPosition then gives the laid-out holder to click.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The app's process starts again. Robolectric keeps library statics from test to test, so what
     * a new process lacks is cleared: the analytics instance and the rating library's singleton
     * (which would otherwise hold an earlier test's Application and its preferences).
     */
    @After
    public void endProcess() throws ReflectiveOperationException {
        // Running services are destroyed as well, since a new process would have none.
        host.destroyServices();
        AnalyticsTracker.firebaseAnalytics = null;
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private Audio500007 restart() throws ReflectiveOperationException {
        endProcess();
        // Runs the app's startup again against the cleared statics before the new launch.
        RuntimeEnvironment.getApplication().onCreate();
        return host.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @Test
    public void settingsOpensWithBothSwitches() {
        AndromoPreferencesFragment fragment = openSettings(host.launch(new Intent(Intent.ACTION_MAIN)).get());

        assertNotNull(fragment);
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("onesignal_push_enabled")).isChecked());
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa")).isChecked());
    }

    @Test
    public void analyticsSwitchStopsEventsAcrossRestartAndBringsThemBack() throws ReflectiveOperationException {
        Audio500007 activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Cleared so later assertions see only what is logged from here; the same list is read
        // again after the restart.
        List<String> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        assertTrue(events.contains("audio_event ScreenView"));
        events.clear();

        click(openSettings(activity), "enable_analytics_fa");
        activity.onBackPressed();
        RecyclerView tracks = activity.findViewById(R.id.recycler);
        // A track tapped with analytics off; the stored preference below confirms the switch was
        // saved as false.
        tracks.getChildAt(0).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("enable_analytics_fa", true));

        activity = restart();
        // Neither the tap nor the restarted launch logged anything, not even the ScreenView seen
        // at the first launch.
        assertEquals(List.of(), events);

        click(openSettings(activity), "enable_analytics_fa");
        activity.onBackPressed();
        tracks = activity.findViewById(R.id.recycler);
        // With analytics on again, tapping the second row logs only Play.
        tracks.getChildAt(1).performClick();
        assertEquals(List.of("audio_event Play"), events);
    }

    @Test
    public void pushSwitchReachesThePushService() {
        AndromoPreferencesFragment fragment = openSettings(host.launch(new Intent(Intent.ACTION_MAIN)).get());

        click(fragment, "onesignal_push_enabled");
        // Each tap toggles the switch, and OneSignal's subscription follows it both ways.
        assertFalse(OneSignal.isSubscribed());
        click(fragment, "onesignal_push_enabled");
        assertTrue(OneSignal.isSubscribed());
    }

    @Test
    public void ratingPromptShowsOnTheStartAfterTheInstallDateIsADayOld() throws ReflectiveOperationException {
        Audio500007 activity = restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SharedPreferences rate = activity.getSharedPreferences("android_rate_pref_file", 0);
        // Moves the stored install date back 25 hours, just over a day; the prompt is not shown
        // right away, only on the next start.
        rate.edit().putLong("android_rate_install_date", rate.getLong("android_rate_install_date", 0L) - 25 * 3600 * 1000L).commit();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        restart();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The prompt's message is the app's rate_popup_text string.
        assertEquals(activity.getString(R.string.rate_popup_text), shadowOf(dialog).getMessage().toString());
    }
}
