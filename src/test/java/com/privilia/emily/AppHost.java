package com.privilia.emily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, which only records a started service: each
 * service is created once and handed the intents started for it, and the main looper runs. A new
 * host is a new process: it clears the statics that Robolectric keeps from one test to the next.
 */
final class AppHost {
    final Application context = RuntimeEnvironment.getApplication();
    /** The broadcasts that listen asked for, in the order they came. */
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        java.lang.reflect.Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        Audio371603_PlaylistManager.setCurrentPlaylist(null);
        Audio371614_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Delivers started services and runs the main looper until the condition holds (10 s at most). */
    void runUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            Intent intent;
            while ((intent = shadowOf(context).getNextStartedService()) != null)
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    <T extends Service> T service(String className) throws ClassNotFoundException {
        if (!services.containsKey(className))
            services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get());
        @SuppressWarnings("unchecked")
        T service = (T) services.get(className);
        return service;
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The first broadcast of the action that came, or null. */
    Intent received(String action) {
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }

    Intent await(String action) throws Exception {
        runUntil(() -> received(action) != null);
        return received(action);
    }
}
