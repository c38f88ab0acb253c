/*
 * Test helper that handles services for Robolectric the way the system does. bindCacheService has
 * to run before a screen or test binds the cache service, because it registers the instance that
 * those binds receive. runStartedServices then drains Robolectric's queue of started services,
 * creating each service class once and reusing it through the running map.
 */
package com.draderen.dayaofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does for tests and the start what the Android host does and Robolectric leaves out: it runs
 * the services the app starts (one live instance per class, onStartCommand on the main thread,
 * an IntentService's work on its own worker thread) and binds AudioCacheService.
 */
final class AndroidHost {

    /**
     * Keyed by class name; AudioCacheService is put here when bound, so later starts reach the
     * same instance that bound clients hold.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Start ids keep growing across all services and calls, beginning at 1.
     */
    private int startId;

    /** Creates AudioCacheService and hands its binder to whoever binds it, as the host does. */
    AudioCacheService bindCacheService() {
        final Application app = RuntimeEnvironment.getApplication();
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs every started service until none is left to start; returns how many intents ran.
     * Robolectric also lists each bindService as a start: those (AudioCacheService without an
     * action, as the screens bind it) are not run, as the host runs none.
     */
    int runStartedServices() {
        final Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        // Idled first, so that anything posted to the main thread has run and queued its starts
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that starts another during this loop adds to the same queue, which is read
        // until it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null
                    && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            count++;
            // The first start of a class creates the service; later starts reuse it.
            final Service service = running.computeIfAbsent(intent.getComponent().getClassName(),
                    name -> Robolectric.buildService(classOf(name)).create().get());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The worker looper is a private field of IntentService, so it is read by
                // reflection and idled to run the queued work.
                final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(final String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
