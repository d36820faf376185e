package com.syvivel.oiiadekberjilbab;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, which only records the services that the app starts: runs
 * each of them as Android would. An IntentService gets a new instance for each intent, handled on
 * its worker and then destroyed; any other service keeps one instance.
 */
final class Host
{
    private static final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private static Object application;
    private static int startId;

    private Host()
    {
    }

    /** Starts the intent's service with it and runs it until its work and broadcasts are done. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Class<T> cls, Intent intent)
    {
        // Each test has a new application, which runs none of the last one's services.
        if (application != RuntimeEnvironment.getApplication())
        {
            application = RuntimeEnvironment.getApplication();
            running.clear();
        }
        ServiceController<T> controller = (ServiceController<T>) running.get(cls);
        if (controller == null)
        {
            controller = Robolectric.buildService(cls, intent).create();
            if (!IntentService.class.isAssignableFrom(cls))
                running.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        T service = controller.get();
        if (service instanceof IntentService)
        {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Runs every service that the app has asked for, and those they ask for, until none is left. */
    static void runServices()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            try
            {
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs services and the main looper until done holds, as work on other threads ends; at most 5 s. */
    static void until(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            runServices();
            Thread.sleep(20);
        }
        runServices();
    }
}
