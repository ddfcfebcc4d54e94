/*
 * Checks the row context menu's sound items end to end: groups 1, 2 and 3 copy a row's track into
 * the matching public folder, register it with the media provider and make it the default
 * ringtone, notification or alarm sound. setUp makes Media the provider for MediaStore's authority
 * so every insert can be inspected, mounts storage, allows write-settings, grants storage and
 * launches the screen through TrackInfoTest.launch. Each test then withdraws one of those
 * preconditions to drive the permission dialogs, the refusal toasts, or a run in which nothing is
 * inserted.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.media.MediaServer;

/** A row's track set as ringtone, notification or alarm sound (context groups 1-3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private Audio443685 screen;
    private Media media;

    /** What Android's media provider would keep: the rows SetRingtoneService registers. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, so the first insert yields id 1; assertDefault
            // subtracts 1 to index rows.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args,
                String order) {
            // No rows are served back; only inserts matter to these tests.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Installs Media under MediaStore.AUTHORITY, so content-resolver inserts on MediaStore
        // URIs land in media.rows.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host = new AndroidHost().registerMedia(30000, 0);
        screen = TrackInfoTest.launch(host).get();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this uid and package; MODE_ERRORED makes the screen
        // ask for it first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void pick(int row, int group) {
        // Asserts that the screen handled the item; a false return would mean the pick was
        // ignored.
        assertTrue(screen.onContextItemSelected(TrackInfoTest.rowItem(screen, row, group)));
    }

    /** Waits for the default sound of the type; checks the copy in its public folder. */
    private void assertDefault(int type, String folder, String file, byte[] content)
            throws Exception {
        // The copy and registration finish in the background, so this polls until a default exists
        // for the type and fails once the 5000 limit passes.
        assertTrue(host.settleUntil(
                () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null, 5000));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // parseId of a URI ending in "/1" gives 1, which maps to rows.get(0), the values inserted
        // for that sound.
        String path = media.rows.get((int) ContentUris.parseId(sound) - 1)
                .getAsString(MediaStore.MediaColumns.DATA);
        // The file must be named after the row's title and placed in the public folder of that
        // sound type.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), file),
                new File(path));
        // The copy must be byte-identical to its source.
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's listener and whatever it posts run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachTypeAsDefaultSound() throws Exception {
        // Row 0 with group 1 sets the ringtone; row 1 with group 2 sets the notification; row 2
        // with group 3 sets the alarm and needs a download.
        pick(0, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                "Downtown Morning.ogg", asset("track1.ogg"));
        pick(1, 2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "City Lights.ogg", asset("track2.ogg"));
        // The remote file is downloaded from the stand-in server.
        MediaServer server = MediaServer.start(new File("stubs/mediaserver.properties"));
        try {
            pick(2, 3);
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                    "Night Drive.ogg", Files.readAllBytes(new File("stubs/media/remote1.ogg")
                            .toPath()));
        } finally {
            // Stopped in finally so the server goes down even when the alarm assertion fails.
            server.stop();
        }
    }

    @Test
    public void asksForWriteSettingsThenStorage() throws Exception {
        // Write-settings refused, storage denied and a rationale requested: the screen must show
        // two explained requests, write-settings first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(0, 2);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage());
        clickOk();
        ShadowActivity.IntentForResult settings =
                shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The settings screen is started for result with request code 50, and its result is
        // delivered below.
        assertEquals(50, settings.requestCode);

        // Allowed before the result arrives, so the screen's re-check passes and it moves on to
        // the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant is reported with the request's own code and permissions, so the screen resumes
        // the pending notification pick.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Downtown Morning.ogg", asset("track1.ogg"));

        // Without a rationale the request comes at once; refused, nothing is set.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        pick(1, 3);
        // The left argument is evaluated before the assignment, so this compares the old request
        // with the newly fetched one and proves a second request was made.
        assertNotSame(request, request = shadowOf(screen).getLastRequestedPermission());
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Gives any background work time to run before checking that the refusal set no alarm.
        host.settle(300);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesLiveStreamPhonelessRingtoneAndMissingStorage() throws Exception {
        // Row 3 is the live stream; it cannot become a sound file, so a toast refuses it.
        pick(3, 2);
        assertEquals("A live stream can't be set as the notification sound.",
                ShadowToast.getTextOfLatestToast());

        // Without a phone radio the ringtone isn't offered, and a menu opened before is refused.
        MenuItem ringtone = TrackInfoTest.rowItem(screen, 0, 1);
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Rebuilt now, the menu has no group 1 item.
        assertNull(TrackInfoTest.rowItem(screen, 0, 1));
        // The stale item still reaches the screen, which must refuse it with the toast.
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, 3);
        assertEquals("No external storage, so the alarm sound can't be set.",
                ShadowToast.getTextOfLatestToast());
        host.settle(300);
        // After the storage refusal, nothing was ever inserted with the provider.
        assertTrue(media.rows.isEmpty());
    }
}
