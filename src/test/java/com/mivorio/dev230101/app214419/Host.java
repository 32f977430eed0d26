/*
 * Drives the app's activity and services by hand under Robolectric. The constructor clears
 * process-wide state, then creates every service the screen binds and registers its binder with
 * the shadow application so bindService calls connect to it. settle() is the loop the tests rely
 * on: it idles loopers, turns queued startService intents into onStartCommand calls through
 * deliver(), and destroys services whose stopSelf matches their latest start id. The services map
 * holds one controller per class name, and startIds counts the starts for each class so stop ids
 * can be matched.
 */
package com.mivorio.dev230101.app214419;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the soundboard under Robolectric: starts the launcher activity, binds
 * the services it binds, delivers the intents it starts to the named services (one instance
 * while it lives) and destroys services that stopped themselves.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by fully qualified class name. An entry lives from first use until settle sees the
     * service stop itself; after that, service() builds a fresh instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * settle compares queued intents against these with filterEquals to tell a bind from a real
     * start.
     */
    final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Last start id handed out per class name, counting up from 1.
     */
    final Map<String, Integer> startIds = new HashMap<>();
    /**
     * Set by launch(); tests use it to drive the activity's lifecycle.
     */
    ActivityController<Audio20782> controller;

    Host() {
        // Runs before anything is created, so statics left by an earlier host in the same JVM
        // don't leak into this one.
        endProcess();
        // The device's player needs each sound's length: the tones last one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both soundboard actions and the cache service are registered before any launch(), so the
        // binders are already in place when the activity binds.
        bindable(new Intent("com.mivorio.dev230101.app214419.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent("com.mivorio.dev230101.app214419.soundboard.action.PLAY", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Ends the app's process: no statics or registered receivers outlive it. Each host is a new one.
     */
    static void endProcess() {
        // Field names must match the app classes exactly, or ReflectionHelpers throws. Dropping
        // the LocalBroadcastManager instance also drops every receiver registered on it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The list is emptied in place rather than replaced.
        ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "instances").clear();
        ReflectionHelpers.setStaticField(Audio20782_PlaylistManager.class, "running", false);
        ReflectionHelpers.setStaticField(Audio20782_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /**
     * Creates the service (or reuses it), asks it for its binder with this very intent, and tells
     * the shadow application to hand that component and binder to any matching bindService. The
     * intent is also remembered so settle can skip the queue entry a bind leaves behind.
     */
    private void bindable(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        IBinder binder = service.onBind(intent);
        bindIntents.add(intent);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * The live instance of a service class, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        ServiceController<? extends Service> service = services.get(className);
        if (service == null) {
            try {
                // The cast is unchecked, so a wrong T only fails where the caller uses the result.
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create();
            }
            catch (ClassNotFoundException e) {
                // An unknown class name is rethrown unchecked.
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        // Returns the existing instance whenever one is mapped, so repeated calls share the same
        // service and its state.
        return (T) service.get();
    }

    <T extends Service> T service(Class<T> cls) {
        return service(cls.getName());
    }

    Audio20782 launch() {
        // setup() takes the activity through create, start, resume and visible. settle then lets
        // the binds, started services and loads this triggers finish before the activity is
        // returned.
        controller = Robolectric.buildActivity(Audio20782.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Runs every looper, delivers started services and waits for background work, until nothing
     * moves for a while.
     */
    void settle() {
        // Counts consecutive rounds with no movement. Eight quiet rounds, about 80 ms of sleeping,
        // end the loop, and 500 rounds cap it even if work keeps arriving.
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 8; round++) {
            // Pending main-looper work counts as movement before it has run.
            boolean moved = !shadowOf(Looper.getMainLooper()).isIdle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper and the loopers of live threads are idled; loopers of threads
                // that have ended are skipped.
                if (looper != Looper.getMainLooper() && !looper.getThread().isAlive()) continue;
                shadowOf(looper).idle();
            }
            // Robolectric lists bound intents with the started ones: a bind starts nothing
            Intent intent;
            Intent last = null;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Operator precedence groups this as intent == last OR (no action or a .START
                // action, AND filter-equal to a registered bind). So a PLAY intent is always
                // delivered unless it is the very object just dequeued.
                boolean bind = intent == last || (intent.getAction() == null || intent.getAction().endsWith(".START"))
                        && bindIntents.stream().anyMatch(intent::filterEquals);
                if (!bind) deliver(intent);
                // A second consecutive entry holding the same Intent object is not delivered
                // again.
                last = intent;
                moved = true;
            }
            // Iterating over a copy of the keys lets entries be removed inside the loop.
            for (String name : services.keySet().toArray(new String[0])) {
                ServiceController<? extends Service> service = services.get(name);
                // As on Android, stopSelf(startId) stops a service only after its latest start
                int stopId = shadowOf(service.get()).getStopSelfId();
                if (shadowOf(service.get()).isStoppedBySelf() && (stopId == 0 || Integer.valueOf(stopId).equals(startIds.get(name)))) {
                    // Removed before destroy, so the next service() call builds a new instance.
                    services.remove(name);
                    service.destroy();
                    moved = true;
                }
            }
            quiet = moved ? 0 : quiet + 1;
            // Sleeping only on quiet rounds gives background threads time to post their results
            // before the next check.
            if (!moved) {
                try {
                    Thread.sleep(10);
                }
                catch (InterruptedException e) {
                    // An interrupt ends settling early without rethrowing.
                    return;
                }
            }
        }
    }

    void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        Service service = service(component.getClassName());
        // The first delivery for a class gets start id 1, the next 2, and so on. The flags passed
        // are always 0.
        int startId = startIds.merge(component.getClassName(), 1, Integer::sum);
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * The view of a row of the track list, where the window has laid it out.
     */
    static View row(Audio20782 activity, int position) {
        // Idling first lets pending layout run. A row that isn't laid out has no view holder, and
        // reading itemView from it then fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lets playback time pass on the main thread.
     */
    void play(long millis) {
        // The first settle gets playback under way. Advancing the main looper's clock by millis
        // then runs what falls due, such as the end of a one-second tone, and the last settle
        // handles what that set off.
        settle();
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }
}
