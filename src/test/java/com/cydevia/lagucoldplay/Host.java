package com.cydevia.lagucoldplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what the phone does for the app under Robolectric: binds the app's services, runs each
 * service that the app starts, and delivers what the main looper holds.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Host() {
        // A new process has a new LocalBroadcastManager: screens of earlier tests hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache first: the player binds it when it is created.
        bindable(new Intent("com.cydevia.lagucoldplay.AudioCache.action.START", null, app, AudioCacheService.class));
        for (String action : new String[] {"START", "PLAY", "PAUSE", "STOP", "PREV", "NEXT"}) {
            bindable(new Intent("com.cydevia.lagucoldplay.audio.action." + action, null, app, AudioService.class));
        }
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The running instance of a service of the app, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(service(new ComponentName(app, type)));
    }

    private Service service(ComponentName component) {
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys every running service, as when the app's process ends. */
    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    public ActivityController<Audio500007> launch(Intent intent) {
        ActivityController<Audio500007> controller = Robolectric.buildActivity(Audio500007.class, intent).setup();
        pump();
        return controller;
    }

    /** Runs the started services and the main looper once. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
