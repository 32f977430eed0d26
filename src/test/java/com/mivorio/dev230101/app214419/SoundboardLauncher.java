package com.mivorio.dev230101.app214419;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, not a test: launches the soundboard as Android's launcher would, runs the
 * taps given in -Dsteps (e.g. "tap 1, wait 500, pause, play, next, prev, stop, repeat, leave"),
 * prints what the screen shows after each, and writes target/soundboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundboardLauncher {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audio20782 activity = host.launch();
        show(activity, host, "started");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(",")) {
            String[] words = step.trim().split("\\s+");
            switch (words[0]) {
                case "tap":
                    Host.row(activity, Integer.parseInt(words[1])).performClick();
                    break;
                case "wait":
                    host.play(Long.parseLong(words[1]));
                    break;
                case "play": case "pause": case "stop": case "prev": case "next": case "repeat":
                    int id = activity.getResources().getIdentifier(
                            words[0].equals("repeat") ? "indicator_repeat" : words[0], "id", activity.getPackageName());
                    activity.findViewById(id).performClick();
                    break;
                case "leave":
                    host.controller.userLeaving().pause().stop();
                    break;
                case "restart":
                    host.controller.pause().stop().destroy();
                    activity = host.launch();
                    break;
                default:
                    continue;
            }
            host.settle();
            show(activity, host, step.trim());
        }
        screenshot(activity);
    }

    private static void show(Audio20782 activity, Host host, String step) {
        System.out.println("== " + step);
        System.out.println("title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = Host.row(activity, i);
            TextView text = row.findViewById(android.R.id.text1);
            System.out.println("row " + i + ": " + text.getText() + (row.isActivated() ? "  <- current" : ""));
        }
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        SoundboardService service = host.service(SoundboardService.class);
        System.out.println("player: " + (service.isPlaying() ? "playing" : service.isPaused() ? "paused" : "stopped")
                + ", repeat " + service.getRepeatMode());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void screenshot(Audio20782 activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/soundboard.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
