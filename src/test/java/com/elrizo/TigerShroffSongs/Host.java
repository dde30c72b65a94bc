package com.elrizo.TigerShroffSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part under Robolectric, where startService and bindService only record their
 * intents: creates each started service, hands it the recorded intents, connects AudioCacheService's
 * binder to bindService, destroys a service that stopped itself, and idles the loopers and the
 * AsyncTask workers until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /**
     * What the players bind with. Robolectric records it among the started services too, but a
     * bind does not start a command.
     */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);

    Host() {
        // A new host is a new process: no receiver and no cache map is registered yet.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService cacheService = service(AudioCacheService.class);
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, name, cacheService.onBind(null));
    }

    /**
     * Every local broadcast with one of the actions, in the order sent, from now on.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The running instance of a service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Ends a service, as Android does when it stops or its process ends.
     */
    void destroy(Class<? extends Service> serviceClass) {
        services.remove(serviceClass).destroy();
    }

    <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        idle();
        return controller;
    }

    /**
     * Hands each recorded start intent to its service; true when there was one.
     */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.filterEquals(bindIntent)) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                lastStartIds.put(serviceClass, ++startId);
                services.get(serviceClass).withIntent(intent).startCommand(0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /**
     * Runs everything that is due, waiting for the services' workers, until nothing is left.
     */
    void idle() {
        try {
            boolean busy = true;
            while (busy) {
                busy = deliver();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // A destroyed IntentService's looper is quitting and takes no more work.
                    if (looper != Looper.getMainLooper()
                            && !(Boolean) ReflectionHelpers.getField(looper.getQueue(), "mQuitting")) {
                        shadowOf(looper).idle();
                    }
                }
                ThreadPoolExecutor workers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                while (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()) {
                    busy = true;
                    Thread.sleep(5);
                }
                busy |= runMainLooper();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main thread's work, without waiting for workers, until the condition holds.
     */
    void until(Callable<Boolean> condition) {
        try {
            long deadline = System.currentTimeMillis() + 20000;
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("Still waiting after 20 seconds");
                }
                deliver();
                runMainLooper();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean runMainLooper() {
        boolean busy = false;
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        // stopSelf() stops a service at once, stopSelf(startId) only after its latest start.
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ServiceController<? extends Service> controller = entry.getValue();
            ShadowService service = shadowOf(controller.get());
            Integer lastStartId = lastStartIds.get(entry.getKey());
            if (service.isStoppedBySelf()
                    && (service.getStopSelfId() == 0 || lastStartId == null || service.getStopSelfId() == lastStartId)) {
                it.remove();
                controller.destroy();
                busy = true;
            }
        }
        return busy;
    }
}
