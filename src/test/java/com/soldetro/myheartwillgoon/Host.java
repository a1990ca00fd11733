/*
 * The constructor sets Robolectric's global hooks, so a Host must be created before the app starts
 * any task, media player or binding. Each service lives in one ServiceController kept in services:
 * service creates it, bindable registers its binder for bind requests, and deliver runs
 * onStartCommand on it. settle repeats four steps: it hands on queued started intents, idles the
 * worker loopers, runs queued AsyncTasks and idles the main looper. It stops at the first round
 * with nothing to do.
 */
package com.soldetro.myheartwillgoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, for the start and the tests: binds the
 * services the app binds to the binders of their own onBind, hands each intent the app starts on to
 * its service (one instance a service, created on first use), runs the background tasks, gives
 * the media player a length for each track and mounts the shared storage.
 */
final class Host {

    /** The length the media player gives each track. */
    static final int TRACK_MILLIS = 30000;

    /**
     * The application Robolectric made for the current test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** The AsyncTasks' executor: settle runs what is queued. */
    final PausedExecutorService backgroundTasks = new PausedExecutorService();
    /**
     * One controller per service class, so a second start of the same class reuses its instance,
     * as Android does.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start ids across all services, beginning at 1.
     */
    private int startId;

    Host() {
        // Tasks queued by AsyncTask go to backgroundTasks and run only when settle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        // The device's shared storage is there (Robolectric starts with it removed).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both services are created here, while their binders are registered, before the activity
        // starts.
        bindable(AudioService.class, "com.soldetro.myheartwillgoon.audio.action.START");
        bindable(AudioCacheService.class, "com.soldetro.myheartwillgoon.AudioCache.action.START");
    }

    /** The app's running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create runs only onCreate; onStartCommand comes later, through deliver.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (S) controller.get();
    }

    /** Robolectric finds a bound service by the whole intent: the app binds with these. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        // The binder is the one the service's own onBind returns, so the app gets the same
        // instance the test reads through service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    /** Launches the screen as the launcher does, and lets it settle. */
    ActivityController<Audio246661> start() {
        // setup takes the activity through create, start and resume, then settle finishes the work
        // that queued.
        ActivityController<Audio246661> controller = Robolectric.buildActivity(Audio246661.class).setup();
        settle();
        return controller;
    }

    /** Hands on started intents and runs queued work until none is left. */
    void settle() {
        // At most 200 rounds are run, so work that keeps producing more work fails with an
        // AssertionError rather than hanging.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            // Delivering an intent can start more services, and this loop picks those up in the
            // same round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // The non-main loopers belong to the services' worker threads; idle runs what is
            // queued on them right now.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            // runAll returns how many tasks ran, so any task that runs makes the round busy.
            busy |= backgroundTasks.runAll() > 0;
            // The main looper is idled last, so callbacks posted by tasks and workers during this
            // round run before the busy check.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** Delivers a started intent to its service, as the system does. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            // Only explicit intents work here: the component names the service class, and an
            // intent without a component throws.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Creates the service first if nothing has bound or started it yet.
        service(type);
        // withIntent makes the controller pass this intent to onStartCommand, with flags 0 and the
        // next start id.
        services.get(type).withIntent(intent).startCommand(0, ++startId);
    }
}
