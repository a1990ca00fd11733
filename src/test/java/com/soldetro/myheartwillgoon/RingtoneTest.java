/*
 * Tests the path from a row's context menu to SetRingtoneService. The menu group picks ringtone,
 * notification or alarm. The screen checks storage permission, the write-settings permission and
 * the phone type before starting the service. The service copies the track through the media store
 * into the matching shared folder, makes it the default and broadcasts the result. Helpers build a
 * row's context menu, set the write-settings app op, and check the last broadcast together with
 * the default sound's media store row and file.
 */
package com.soldetro.myheartwillgoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's extras and broadcast actions, joined to names such as "ERROR" or
     * "RINGTONE_TYPE".
     */
    private static final String SERVICE = "com.soldetro.myheartwillgoon.SetRingtoneService.";
    /**
     * Context menu group ids of the three sound types. The screen also uses the group as the
     * permission request code.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private Host host;
    private Audio246661 screen;

    @Before
    public void startApp() {
        host = new Host();
        screen = host.start().get();
    }

    @Test
    public void contextMenuSetsEachSoundTypeToTheCopiedTrack() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each menu group maps to its RingtoneManager type and to the public folder its copy must
        // land in.
        int[][] cases = {{RINGTONE, RingtoneManager.TYPE_RINGTONE},
                {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION}, {ALARM, RingtoneManager.TYPE_ALARM}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < cases.length; i++) {
            screen.onContextItemSelected(entry(0, cases[i][0]));
            assertSoundSet(cases[i][1], folders[i]);
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSystemPageAndTheActionResumes() throws IOException {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the write-settings app op errored, choosing the item shows a dialog instead of
        // starting the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(entry(0, RINGTONE));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.write_settings_permission_request), message.getText().toString());
        // The positive button opens the system write-settings page with request code 50, and no
        // ringtone is set yet.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(50, page.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // After the op is allowed, delivering that page's result resumes the same action on row 0,
        // and the ringtone gets set.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void withoutStoragePermissionItIsRequestedWithTheGroupAsCode() throws IOException {
        // Without storage permission the screen asks for it, using the menu group as the code,
        // here NOTIFICATION = 2. Nothing is set after settling.
        screen.onContextItemSelected(entry(0, NOTIFICATION));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(NOTIFICATION, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Handing the request's code back with a granted result carries out the held action.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void liveStreamAndRingtoneWithoutPhoneAreRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is a live stream, so the screen shows a toast and starts no service.
        screen.onContextItemSelected(entry(2, RINGTONE));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With no phone type, the context menu leaves out the ringtone item but keeps
        // notification.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, RINGTONE));
        assertNotNull(entry(0, NOTIFICATION));
        // A ringtone item chosen anyway (the menu built before) meets the screen's own check.
        RoboMenuItem stale = new RoboMenuItem(0);
        stale.setGroupId(RINGTONE);
        screen.onContextItemSelected(stale);
        assertEquals("Ringtones need a phone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void serviceBroadcastsErrorForAMissingFile() {
        // The intent is built by hand for a file that was never created and delivered to the
        // service directly.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(new File(host.app.getFilesDir(),
                "missing.wav").getPath(), "Missing", "", AudioItem.TrackType.FILE));
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.deliver(intent);
        host.settle();
        // The failure is broadcast as ERROR with a message. No default is set and the media store
        // gets no row.
        Intent result = lastBroadcast();
        assertEquals(SERVICE + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /** The item of that group in the context menu of the row at that position, or null. */
    private MenuItem entry(int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // createContextMenu on the row view fills the builder, and the first item with the
        // matching group is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void writeSettings(int mode) {
        // Sets WRITE_SETTINGS for this app's uid and package, which the screen's permission check
        // reads.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing was broadcast.
        return sent.get(sent.size() - 1);
    }

    /** Lets the service run: track 0 is copied into the folder through the media store, made the default. */
    private void assertSoundSet(int type, String folder) throws IOException {
        // Settling lets the started service finish. The error message is passed as the assertion
        // message, so a failure shows the service's own error text.
        host.settle();
        Intent result = lastBroadcast();
        assertEquals(result.getStringExtra(SERVICE + "ERROR_MESSAGE"), SERVICE + "RINGTONE_SET", result.getAction());
        // The result echoes the requested type, and its RINGTONE_URI extra must equal the default
        // now stored for that type.
        assertEquals(type, result.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(result.getStringExtra(SERVICE + "RINGTONE_URI"), String.valueOf(uri));
        // The framework sets only a uri that the media store reports as audio (Robolectric doesn't ask).
        assertTrue(host.app.getContentResolver().getType(uri).startsWith("audio/"));
        File copy;
        // The DATA column of the media store row gives the path of the copied file.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            copy = new File(row.getString(0));
        }
        // The shared folder (Robolectric puts getExternalStoragePublicDirectory apart from it, and
        // its media store adds a random number to each name).
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
        // The copy must be as long as the asset's available byte count, so the whole track was
        // copied.
        assertEquals(host.app.getAssets().open("Audio246661/track_one.wav").available(), copy.length());
    }
}
