/*
 * Drives the long-press menu on row 0 the way a user would, then checks the outcome through the
 * device's shadows. Choosing a ringtone, notification or alarm sound goes through two gates in
 * turn: the "modify system settings" dialog and settings screen, then the storage permission
 * request. Only when both are passed is the tone copied to the public folder, inserted into the
 * media store and made the default. Each action is built by longPress, found by entry and sent by
 * select, and host.settle follows every step so queued work finishes before the next assertion.
 * The track info test registers tags for the asset and waits on the activity's background task
 * before it reads the info dialog.
 */
package com.mivorio.dev230101.app214419;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The rows' context menu as a user drives it: set a sound (job 5), track info (group 6, job 15) */
@RunWith(RobolectricTestRunner.class)
public class SoundboardMenuTest {
    /**
     * The only permission answer() accepts; a request for anything else fails its array check.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Host host;
    private Audio20782 activity;

    @Before
    public void launch() throws Exception {
        // Mounted, so the public folders that soundFile and the app resolve count as writable
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As in SetRingtoneServiceTest: left out, the media store lets the app write _data
        ShadowContentResolver.registerProviderInternal("media", null);
        // The activity is launched only after the storage state and the provider table are set, so
        // it starts with them in place.
        host = new Host();
        activity = host.launch();
    }

    @After
    public void close() {
        Host.endProcess();
    }

    /** The device's "modify system settings" switch for the app */
    private void allowWriteSettings(boolean allowed) {
        // The mode is keyed by op, the app's own uid and its package, which are what
        // Settings.System.canWrite checks.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms the shadow mode took effect, so a later failure can't come from this setup.
        assertEquals(allowed, Settings.System.canWrite(activity));
    }

    /** The menu a long press on row 0 builds, as the system builds it */
    private ContextMenuBuilder longPress() {
        // A fresh builder on each call, so the entries reflect the device state at that moment,
        // such as the phone type set in deviceWithoutTelephonyGetsNoRingtone.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // View.createContextMenu runs the row's context-menu creation, just as a real long press
        // does.
        Host.row(activity, 0).createContextMenu(menu);
        return menu;
    }

    /**
     * Matches by the displayed title against the string resource and gives null when no entry has
     * it; the telephony test relies on that null.
     */
    private MenuItem entry(Menu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleId).equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        return null;
    }

    private void select(MenuItem item) {
        // A missing entry fails here rather than as a NullPointerException inside the activity.
        assertNotNull(item);
        // A false result would mean the activity did not handle the item.
        assertTrue(activity.onContextItemSelected(item));
        host.settle();
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void pick(int titleId) {
        select(entry(longPress(), titleId));
    }

    /** The user's answer to the storage permission request */
    private void answer(int result) {
        // The code and permissions of the last request go back to the activity unchanged, as the
        // system would return them.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // One result for the one permission requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        host.settle();
    }

    private File soundFile(String directory) {
        // The name of row 0's asset, so the copy is looked for under the same name in each type's
        // folder.
        return new File(Environment.getExternalStoragePublicDirectory(directory), "low_tone.wav");
    }

    /** Row 0's tone stands in the type's folder, and the type's default is its media store row */
    private void assertSet(int type, String directory, String flag) throws Exception {
        File file = soundFile(directory);
        // The path is relative to the working directory of the test run, the module folder, and
        // the copy must match byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sounds/low_tone.wav")), Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Exactly one insert, so a second insert for the same tone also fails.
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(flag));
        // The default must be the insert URI with id 1 appended, the id of the first and only
        // recorded insert.
        assertEquals(ContentUris.withAppendedId(inserts.get(0).getUri(), 1),
                RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    private void assertNothingSet(int type, String directory) {
        // startIds is keyed by service class name; null means SetRingtoneService was never
        // started.
        assertNull(host.startIds.get(SetRingtoneService.class.getName()));
        assertFalse(soundFile(directory).exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void notificationSoundAfterSettingsAndPermission() throws Exception {
        // With the switch off, the pick must first show the explanation dialog.
        allowWriteSettings(false);
        pick(R.string.audio_context_menu_notification_sound);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // text() gives null for a hidden view, so this also proves the message is visible.
        assertEquals(activity.getString(R.string.write_settings_permission_request), text(dialog.getWindow().getDecorView(), android.R.id.message));
        pressOk();
        // OK opens the system's manage-write-settings screen for this package, with request code
        // 50.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The switch is turned on before the result arrives, as it would be after the user flips
        // it on that screen.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        // Settings are passed, but the storage request is still unanswered, so nothing is copied
        // or registered yet.
        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);

        // Granted in the shadow app too, so a later permission check agrees with the answer given.
        host.shadowApp.grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    /** Settings allowed, storage granted */
    private void setAtOnce(int titleId) {
        // Both gates are open before the pick, so no dialog and no permission request should
        // appear.
        allowWriteSettings(true);
        host.shadowApp.grantPermissions(STORAGE);
        pick(titleId);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void ringtoneWhenAlreadyAllowed() throws Exception {
        setAtOnce(R.string.audio_context_menu_ringtone);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void alarmWhenAlreadyAllowed() throws Exception {
        setAtOnce(R.string.audio_context_menu_alarm_sound);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsSetNothing() {
        // The settings screen comes back not allowed
        allowWriteSettings(false);
        // A canceled settings screen with the switch still off must end the flow with no storage
        // request.
        pick(R.string.audio_context_menu_alarm_sound);
        pressOk();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNothingSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);

        // Storage permission denied
        allowWriteSettings(true);
        // Storage is not granted in the shadow app, so this pick asks for it, and the denial that
        // follows must leave nothing set.
        pick(R.string.audio_context_menu_notification_sound);
        answer(PackageManager.PERMISSION_DENIED);
        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void deviceWithoutTelephonyGetsNoRingtone() {
        // A phone type of NONE must drop the ringtone entry but keep the notification entry.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = longPress();
        assertNull(entry(menu, R.string.audio_context_menu_ringtone));
        assertNotNull(entry(menu, R.string.audio_context_menu_notification_sound));

        // A caller selecting it anyway is refused with a toast
        allowWriteSettings(true);
        host.shadowApp.grantPermissions(STORAGE);
        // The hand-made item has only group 1 and an arbitrary title, so the activity must reach
        // the ringtone action by the group alone.
        select(menu.add(1, 0, 0, "ringtone"));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNothingSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    private String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A field the activity hides reads as null, so assertNull below means the dialog hid that
        // row.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheAssetTags() throws Exception {
        // The retriever's stand-in knows a descriptor by its open file and offset
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Reads the private int of the FileDescriptor and resolves /proc/self/fd to the
                // open file's path, so the descriptor opened here and the one the app opens for
                // the same asset give the same key, such as path@offset; this needs Linux's /proc.
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))) + "@" + offset;
            }
            catch (IOException e) {
                // The transform can't throw a checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        DataSource source;
        // The key is a string built from the descriptor, so the asset can be closed once the
        // source is made.
        try (AssetFileDescriptor asset = activity.getAssets().openFd("sounds/low_tone.wav")) {
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        // Only title, artist and year are registered, so the album row must stay hidden.
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Group 6 selects track info; the title "info" plays no part.
        assertTrue(activity.onContextItemSelected(longPress().add(6, 0, 0, "info")));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog must also be kept under its managed dialog id, since the check after
        // the task expects that id to be gone.
        assertEquals(progress, shadowOf(activity).getDialogById(Audio20782.DIALOG_GETTING_TRACK_INFO));
        // Reads the activity's private task field and waits up to ten seconds for its background
        // work; settle then runs its delivery to the dialog.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "trackInfoTask");
        task.get(10, TimeUnit.SECONDS);
        host.settle();

        // Robolectric's removeDialog forgets the dialog but leaves it showing (Android dismisses it)
        assertNull(shadowOf(activity).getDialogById(Audio20782.DIALOG_GETTING_TRACK_INFO));
        Dialog info = shadowOf(activity).getDialogById(Audio20782.DIALOG_TRACK_INFO);
        assertTrue(info.isShowing());
        // The tag fields sit inside the scroll view of the info dialog.
        View view = info.findViewById(R.id.scrollview);
        assertEquals("Low", text(view, R.id.title_text));
        assertEquals("Tone Maker", text(view, R.id.artist_text));
        assertNull(text(view, R.id.album_text));
        assertEquals("2001", text(view, R.id.year_text));
        // The stream status field stays hidden for a local asset.
        assertNull(text(view, R.id.shoutcast_text));
        // This text is not one of the tags registered above.
        assertEquals("A one second tone at 220 Hz", text(view, R.id.description_text));
    }
}
