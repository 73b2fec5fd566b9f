/*
 * Sets a track as the default ringtone, notification or alarm sound through a row's long-press
 * menu, and checks the copy written to external storage, the permission flows on the way and the
 * refusals. Each test launches the screen through its own Host and picks a menu entry by its text.
 * It then pumps, or polls with runUntil, until RingtoneManager reports a default for the type.
 * Storage permission is granted and storage mounted before every test, and permission answers are
 * delivered by hand in the form the platform uses.
 */
package com.cydevia.lagucoldplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Building a Host resets the LocalBroadcastManager and binds the app's services, so each test
     * starts with none of the last test's receivers.
     */
    private final Host host = new Host();
    private Audio500007 activity;

    @Before
    public void grant() {
        // The plain path needs storage granted and mounted; the denial and read-only tests change
        // these themselves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Long-presses a row: its context menu. */
    private ListView menu(int row) {
        // A long press shows the row's menu as a platform AlertDialog, whose ListView holds the
        // entries.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(int row, String entry) {
        choose(menu(row), entry);
    }

    private void choose(ListView menu, String entry) {
        // Entries are matched by their text; clicking with a null view still reaches the list's
        // item listener, and the pump runs whatever service the choice starts. An entry that is
        // not offered fails the test instead of being skipped.
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** The system's answer to the last permission request. */
    private PermissionsRequest answer(int result) {
        // Puts the last request's permission names and one result into an intent under the
        // requestPermissions key, as the platform returns them, so the activity dispatches it to
        // its permission callback; one result fits because each flow here asks for one permission.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        return request;
    }

    private void assertNothingSet() {
        // The pump runs anything queued first; peek then leaves the queue as it is, and none of
        // the three types may have a default.
        host.pump();
        assertNull(shadowOf(app).peekNextStartedService());
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(sound(type));
        }
    }

    private Uri sound(int type) {
        // The type's default sound URI as RingtoneManager reads it from settings; it is null until
        // something sets it.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    @Test
    public void eachEntrySetsTheTrackAsTheDefaultSoundOfItsType() throws Exception {
        activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        byte[] yellow;
        // Each copy must match these asset bytes, so the test expects row 0 to be yellow.wav.
        try (InputStream in = app.getAssets().open("yellow.wav")) {
            yellow = in.readAllBytes();
        }
        // Each case holds the menu entry, the RingtoneManager type as text, and the
        // external-storage folder the copy must land in.
        String[][] cases = {
            {"Set as ringtone", "" + RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES},
            {"Set as notification sound", "" + RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS},
            {"Set as alarm sound", "" + RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS}};
        for (String[] c : cases) {
            int type = Integer.parseInt(c[1]);
            choose(0, c[0]);
            host.runUntil(c[0], () -> sound(type) != null);
            // The default's DATA column gives the copied file's path: the file must sit directly
            // in that folder and hold the asset's exact bytes.
            try (Cursor row = app.getContentResolver().query(sound(type), new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), c[2]), file.getParentFile());
                assertArrayEquals(yellow, Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void deniedPermissionsLeaveTheDefaultsAndGrantedOnesCompleteTheRequest() {
        activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With the WRITE_SETTINGS op errored and storage denied, both checks fail at the start.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Write settings: confirmed, the system screen opens, and the user comes back without allowing it.
        choose(0, "Set as alarm sound");
        confirm();
        // Confirming opens the system's write-settings screen for this package.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:com.cydevia.lagucoldplay", screen.intent.getDataString());
        // Coming back cancelled, with the op still errored, must set nothing.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertNothingSet();

        // Allowed this time; storage is then asked for at once (no rationale) and denied.
        choose(0, "Set as alarm sound");
        confirm();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        // The op is allowed before the result comes back, so on return the screen sees the
        // permission and goes on to ask for storage.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        PermissionsRequest request = answer(PackageManager.PERMISSION_DENIED);
        // Only storage is asked for, and denying it sets nothing.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNothingSet();

        // With a rationale, the request follows its confirm dialog; granted, the sound is set.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(0, "Set as notification sound");
        confirm();
        // The grant comes before the answer, so a later permission check agrees with the granted
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        host.runUntil("notification sound", () -> sound(RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    /** Launches the screen on a saved playlist of two tracks. */
    private void launchWith(String first, String second, String secondType) throws Exception {
        // The poll below waits for exactly this list's two rows; the first track is always a file,
        // and the second takes the given type.
        Playlist saved = new Playlist.PlaylistBuilder("Audio500007/playlist_937400_804629_500007", "Coldplay Songs")
            .addTracks(new String[] {first, second}, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"FILE", secondType})
            .build();
        saved.ownerClassName = Audio500007.class.getName();
        new Playlist.PlaylistFile(saved).save(app, "Audio500007_playlist.json");
        activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        host.runUntil("saved playlist", () -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 2);
    }

    @Test
    public void aRemoteTrackIsDownloadedAndAFailedCopyBroadcastsAnError() throws Exception {
        // Seven bytes served as they are; the test only compares them byte for byte with what the
        // alarm URI yields.
        byte[] song = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Row 0 points at a path the server has no context for, so its download fails; row 1
            // is served the bytes.
            launchWith(base + "/missing.wav", base + "/song.wav", "FILE");
            List<String> results = new ArrayList<>();
            IntentFilter filter = new IntentFilter("com.cydevia.lagucoldplay.SetRingtoneService.ERROR");
            filter.addAction("com.cydevia.lagucoldplay.SetRingtoneService.RINGTONE_SET");
            // Records the action of each result broadcast, error or ringtone set, in arrival
            // order.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(intent.getAction());
                }
            }, filter);

            choose(0, "Set as alarm sound");
            // The failed download must bring exactly one broadcast, an error, and leave the alarm
            // unset.
            host.runUntil("error", () -> results.size() == 1);
            assertEquals("com.cydevia.lagucoldplay.SetRingtoneService.ERROR", results.get(0));
            assertNull(sound(RingtoneManager.TYPE_ALARM));

            choose(1, "Set as alarm sound");
            // The downloaded bytes end up behind the alarm default exactly as they were served.
            host.runUntil("alarm sound", () -> sound(RingtoneManager.TYPE_ALARM) != null);
            try (InputStream in = app.getContentResolver().openInputStream(sound(RingtoneManager.TYPE_ALARM))) {
                assertArrayEquals(song, in.readAllBytes());
            }
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        launchWith("yellow.wav", "http://127.0.0.1:1/live", "LIVE_STREAM");

        choose(1, "Set as alarm sound");
        // The live stream in row 1 is refused with a toast instead of being copied.
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Read-only storage is refused; mounting it again leaves telephony as the only thing that
        // decides the menus below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, "Set as notification sound");
        assertEquals("No writable storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without telephony the menu offers no ringtone; a menu opened before the phone went away still does.
        ListView menu = menu(0);
        // The phone goes away only after row 0's menu has been built, so that menu still lists the
        // ringtone entry.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, "Set as ringtone");
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ListView noPhone = menu(0);
        // A menu built without a phone must not list the ringtone entry.
        for (int i = 0; i < noPhone.getCount(); i++) {
            assertNotEquals("Set as ringtone", noPhone.getItemAtPosition(i).toString());
        }
        // None of the refusals started a service or set any of the three defaults.
        assertNothingSet();
    }
}
