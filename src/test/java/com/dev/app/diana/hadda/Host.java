/*
 * Takes over Android's job of running services for the tests. A map of ServiceControllers holds
 * one instance per service class. bind wires bindService intents to those instances' binders, run
 * delivers a started intent, and pump idles the main looper while draining started intents until
 * its time is up. A new Host resets static state, so each test, and each simulated restart,
 * creates one before building any activity.
 */
package com.dev.app.diana.hadda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part under Robolectric, which runs no service by itself: every started
 * intent goes through its real service (an IntentService's onHandleIntent in place of its worker),
 * a bound connection gets the real service's binder, and the main looper is idled. MediaPlayer's
 * shadow is given a two-second track for every source it is asked to play.
 */
final class Host {

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One counter for starts of all services that are not IntentServices, beginning at 1.
     */
    private int startId;

    Host() {
        // A new host stands for a new process, whose statics start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every source reports a 2000 ms duration, so any URI or cache file the app hands the
        // player can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The services are created here and their binders registered, so a screen that binds and
        // Host.service share one instance.
        bind(AudioCacheService.class, null, "com.dev.app.diana.hadda.AudioCache.action.START");
        bind(AudioService.class, null, "com.dev.app.diana.hadda.audio.action.START", "com.dev.app.diana.hadda.audio.action.PLAY");
    }

    /** The one running instance of a service, created on first use as Android does. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs only onCreate; start commands arrive later through run.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Hands every bind of cls with one of these actions the real service's binder. */
    private void bind(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // The binder is fetched once, when the Host is built, and returned for every later
            // bind of this intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Runs one started intent through its service. */
    void run(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // An IntentService gets a new instance per intent, destroyed once the intent is handled.
        // Its handler runs on the calling thread instead of a worker, so its work is done when run
        // returns.
        if (IntentService.class.isAssignableFrom(cls)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
        } else {
            service(cls.asSubclass(Service.class));
            // Other services reuse their shared instance, and each start gets the next start id.
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Idles the main looper and runs every started intent until none is left, for at least
     * millis, so that work on background threads can post its results back.
     */
    void pump(long millis) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // Measured in wall-clock time, not the shadow clock, because background threads run in
        // real time.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                run(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The sleep gives background threads time to post their results before the next idle.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // One last idle handles anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
