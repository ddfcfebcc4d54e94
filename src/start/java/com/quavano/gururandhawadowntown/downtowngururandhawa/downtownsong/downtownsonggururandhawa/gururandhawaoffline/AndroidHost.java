/*
 * Stands in for the Android service manager inside Robolectric. The start code or a test makes one
 * host per simulated process and registers the expected services with bindable or service. It then
 * calls settle or settleUntil, which repeatedly hand queued start intents to their service
 * instances and drain the main looper. Services are made once per class and kept in a map that
 * also becomes the static lastServices, so the next host can end them. Because the shadow lists
 * binds among the starts, bindOnly and delivered filter that queue.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Android's part that Robolectric leaves out, for the start and the tests: it runs the services
 * the app starts or binds (one instance per class, as Android keeps a running service), tells the
 * MediaPlayer shadow about the media, and lets the main looper and the workers settle.
 */
public class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per service class, so repeated starts and binds reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Compared by filterEquals (action, data, type, component and categories, not extras), so a
     * fresh intent with the same action and class matches.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Identity set: an Intent object counts as delivered once, while a separate but equal intent
     * is still a new start.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Passed to onStartCommand; the first start gets 1.
     */
    private int startId;
    /** The last host's services; they keep their receivers in the support library's singletons. */
    private static Map<Class<?>, Service> lastServices = new HashMap<>();

    /** A new host is a new process: the services of the last one (an earlier test's) end first. */
    public AndroidHost() {
        // Ends the previous host's services with onDestroy before this host makes any.
        for (Service service : lastServices.values()) {
            service.onDestroy();
        }
        // The same map object, so services this host makes later are also ended by the next host.
        lastServices = services;
        // The last one's screens stay registered there too: a new process has no broadcast manager.
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a new, empty manager;
            // a missing field is a setup error, hence the IllegalStateException.
            broadcastManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every data source plays for durationMillis after preparing for prepareMillis. */
    public AndroidHost registerMedia(final int durationMillis, final int prepareMillis) {
        // Every data source gets the same info, whatever its URI; returns this for chaining.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, prepareMillis));
        return this;
    }

    /**
     * Creates the service and answers the app's binds to it with its binder: binds with
     * bindAction (null: none) only bind, binds with one of startedActions may also be starts.
     */
    public <T extends Service> T bindable(Class<T> serviceClass, String bindAction,
                                          String... startedActions) {
        T service = service(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        // onBind runs once here, and that one binder then answers every matching bind.
        IBinder binder = service.onBind(new Intent(bindAction, null, app, serviceClass));
        // Recorded so that runStartedServices skips this intent when the shadow reports it as a
        // start.
        bindOnly.add(new Intent.FilterComparison(new Intent(bindAction, null, app, serviceClass)));
        for (String action : startedActions) {
            // Intents with started actions stay out of bindOnly, so their starts are still
            // delivered.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), component, binder);
        }
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bindAction, null, app, serviceClass), component, binder);
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate, so a service is live before any start or bind reaches it.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        // The map holds each class's own instance, so the cast holds.
        return (T) service;
    }

    /**
     * Delivers every intent the app has started to its service. Robolectric lists binds among
     * the starts: a bind-only intent, or one already delivered, is not a start.
     */
    public void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // delivered.add runs before the bindOnly test, so bind-only intents are marked as seen
            // too; an intent with no component cannot be routed to a class.
            if (intent.getComponent() == null || !delivered.add(intent)
                    || bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each start gets the next startId and flags 0.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs services and the main looper for about millis of real time. */
    public void settle(long millis) throws Exception {
        // The condition never holds, so this always runs until the time is up.
        settleUntil(() -> false, millis);
    }

    /** Runs services and the main looper until the condition holds; false on timeout. */
    public boolean settleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The do-while runs at least one round, even with a zero timeout.
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The real sleep between rounds lets worker threads, such as AsyncTask's, make
            // progress before the next check.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
