/*
 * Serves as a JUnit entry point for running the app by hand. It sets up a phone-like environment,
 * launches the screen through Host, then performs each comma-separated step from the steps system
 * property. After every step it prints a text snapshot of the screen, and at the end it saves a
 * PNG of the window. A step's first word picks the action and later words are its arguments; an
 * unknown word is skipped without a snapshot. hold follows a long-press through its menu and then
 * through any dialog, settings screen and permission request, answering yes each time, and finally
 * prints the default sounds and the public sound folders.
 */
package com.mivorio.dev230101.app214419;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, not a test: launches the soundboard as Android's launcher would, runs the
 * taps given in -Dsteps (e.g. "tap 1, wait 500, pause, play, next, prev, stop, repeat, refresh,
 * hold 0 notification, info 0, leave, restart"),
 * prints what the screen shows after each, and writes target/soundboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundboardLauncher {

    @Test
    public void start() throws IOException {
        // A phone: storage mounted, "modify system settings" not yet allowed for the app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media provider is left unregistered, as in SetRingtoneServiceTest, so media-store
        // writes are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        Host host = new Host();
        // Write-settings starts out denied, so setting a default sound goes through the settings
        // screen, where hold() then allows it.
        writeSettings(host, AppOpsManager.MODE_ERRORED);
        Audio20782 activity = host.launch();
        show(activity, host, "started");
        // With no property the string is empty: split gives one empty step, and the default branch
        // skips it.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            // For example, "hold 0 notification" splits into hold, 0 and notification.
            String[] words = step.trim().split("\\s+");
            switch (words[0]) {
                case "tap":
                    Host.row(activity, Integer.parseInt(words[1])).performClick();
                    break;
                case "wait":
                    host.play(Long.parseLong(words[1]));
                    break;
                case "play": case "pause": case "stop": case "prev": case "next": case "repeat":
                    // These buttons are looked up by resource name at run time: repeat maps to
                    // indicator_repeat, and the other words to ids of the same name.
                    int id = activity.getResources().getIdentifier(
                            words[0].equals("repeat") ? "indicator_repeat" : words[0], "id", activity.getPackageName());
                    activity.findViewById(id).performClick();
                    break;
                case "hold":
                    hold(activity, host, Integer.parseInt(words[1]), words[2]);
                    break;
                case "info":
                    // Group 6 with the row position as the item id is the track-info entry.
                    activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, Integer.parseInt(words[1]), 0, "info"));
                    // After a first settle, the loop keeps settling until the screen's
                    // trackInfoTask field is null again.
                    host.settle();
                    while (ReflectionHelpers.getField(activity, "trackInfoTask") != null) host.settle();
                    // As on Android, each showDialog refills the dialog; Robolectric fills it only once
                    Dialog info = shadowOf(activity).getDialogById(2);
                    if (info != null && info.isShowing()) activity.onPrepareDialog(2, info);
                    break;
                case "refresh":
                    shadowOf(activity).clickMenuItem(R.id.refresh);
                    break;
                case "leave":
                    // Pauses and stops the activity as the user leaving would, but doesn't destroy
                    // it, so later steps keep acting on it.
                    host.controller.userLeaving().pause().stop();
                    break;
                case "restart":
                    // Destroys the activity and launches a new one; the host's services and their
                    // state carry over.
                    host.controller.pause().stop().destroy();
                    activity = host.launch();
                    break;
                default:
                    // continue skips both the settle and the snapshot for unknown words.
                    continue;
            }
            host.settle();
            show(activity, host, step.trim());
        }
        screenshot(activity);
    }

    private static void writeSettings(Host host, int mode) {
        // Sets the write-settings app-op for this process's uid and the app's package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * Long-presses a row, picks the entry whose title holds word, and answers yes to what follows:
     * the dialog, the settings screen and the storage permission.
     */
    private static void hold(Audio20782 activity, Host host, int position, String word) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the fresh builder through its own context-menu creation, so the entries
        // are the screen's real ones.
        Host.row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        for (int i = 0; i < menu.size(); i++) {
            // Titles are lower-cased before matching, so word must be lower case. The first
            // matching entry wins, and if none matches, nothing is selected.
            if (menu.getItem(i).getTitle().toString().toLowerCase().contains(word)) {
                activity.onContextItemSelected(menu.getItem(i));
                break;
            }
        }
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is answered, by clicking its positive button.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
        }
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Flips the app-op to allowed before returning RESULT_OK, so a check made on return sees
        // the permission granted.
        if (settings != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction())) {
            System.out.println("opens: " + settings.intent.getAction() + ", allowed there");
            writeSettings(host, AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only a permission not yet held is granted: first on the shadow application, then through
        // the activity's result callback.
        if (request != null && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("asks: " + String.join(", ", request.requestedPermissions) + ", granted");
            host.shadowApp.grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        host.settle();
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            System.out.println("default sound " + type + ": " + RingtoneManager.getActualDefaultRingtoneUri(activity, type));
        }
        for (String folder : new String[]{Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS}) {
            // list() gives null for a folder that doesn't exist yet, and then nothing is printed
            // for it.
            String[] files = Environment.getExternalStoragePublicDirectory(folder).list();
            if (files != null) System.out.println(folder + ": " + String.join(", ", files));
        }
    }

    private static void show(Audio20782 activity, Host host, String step) {
        System.out.println("== " + step);
        System.out.println("title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Before the list has an adapter no rows are printed; each row is taken from where the
        // window laid it out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = Host.row(activity, i);
            TextView text = row.findViewById(android.R.id.text1);
            // The activated row marks the current track.
            System.out.println("row " + i + ": " + text.getText() + (row.isActivated() ? "  <- current" : ""));
        }
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        SoundboardService service = host.service(SoundboardService.class);
        System.out.println("player: " + (service.isPlaying() ? "playing" : service.isPaused() ? "paused" : "stopped")
                + ", repeat " + service.getRepeatMode());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing info dialog owned by this activity and containing title_text is printed;
        // any other latest dialog is ignored.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity
                && dialog.findViewById(R.id.title_text) != null) {
            for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
                TextView view = dialog.findViewById(id);
                // Hidden fields are left out, so only the info the dialog displays is printed.
                if (view.getVisibility() == View.VISIBLE) System.out.println("track info: " + view.getText());
            }
        }
        // Prints the latest toast whenever there is one, so a toast from an earlier step is
        // printed again.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void screenshot(Audio20782 activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 pixel, because createBitmap rejects a zero width or height,
        // which the decor view has when it isn't laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        File file = new File("target/soundboard.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
