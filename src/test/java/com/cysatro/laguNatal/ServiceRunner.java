package com.cysatro.laguNatal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric only records startService. This runs what the app started, as Android would: a
 * started intent goes to the running instance of its service (the one the screens are bound to),
 * and an IntentService handles its intent to the end before the next one.
 */
final class ServiceRunner {

    /** The action of this runner's own binds, which Robolectric lists with the started services. */
    private static final String BIND = "com.cysatro.laguNatal.test.BIND";
    private static final Map<Class<?>, Service> running = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static final List<ServiceConnection> connections = new ArrayList<>();
    private static Application application;

    private ServiceRunner() {
    }

    /** Runs every started service, and those they start in turn, until none is left. */
    static void run() {
        final Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type)) {
                    final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(Robolectric.buildService(type, intent).create().get(), intent);
                }
                else {
                    final Service service = instance(type);
                    // Robolectric lists the intents of bindService calls here too. The screens bind
                    // the services that hand out a ServiceBinder with no action or a START action.
                    final String action = intent.getAction();
                    final boolean bind = BIND.equals(action) || bound.contains(type) && (action == null || action.endsWith(".action.START"));
                    if (!bind) {
                        service.onStartCommand(intent, 0, 1);
                    }
                }
            }
            catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The running instance of a service: the bound one when it hands out a ServiceBinder. */
    static <T extends Service> T instance(final Class<T> type) {
        final Application app = RuntimeEnvironment.getApplication();
        // Each test has an application of its own, and its own services.
        if (app != application) {
            running.clear();
            bound.clear();
            application = app;
        }
        if (!running.containsKey(type)) {
            final IBinder[] binder = new IBinder[1];
            final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    binder[0] = service;
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                }
            };
            app.bindService(new Intent(BIND).setClass(app, type), connection, Context.BIND_AUTO_CREATE);
            connections.add(connection);
            idle();
            if (binder[0] instanceof ServiceBinder) {
                bound.add(type);
                running.put(type, (Service)((ServiceBinder<?>)binder[0]).serviceReference.get());
            }
            else {
                running.put(type, Robolectric.buildService(type).create().get());
            }
        }
        return type.cast(running.get(type));
    }

    /**
     * Ends the services of a test. Their receivers would otherwise stay with the broadcast manager,
     * which outlives the test, and answer the next test's broadcasts.
     */
    static void stopAll() {
        for (final ServiceConnection connection : connections) {
            RuntimeEnvironment.getApplication().unbindService(connection);
        }
        for (final Map.Entry<Class<?>, Service> service : running.entrySet()) {
            if (!bound.contains(service.getKey())) {
                service.getValue().onDestroy();
            }
        }
        connections.clear();
        running.clear();
        bound.clear();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
