/*
 * Test harness standing in for the system around the app. The constructor clears static state,
 * routes AsyncTasks through a counting executor, fixes media durations and pre-binds the two bound
 * services. Tests then call launch or settle, which repeatedly idles the main looper, runs queued
 * service starts and destroys finished IntentServices until nothing is pending. The services map
 * holds one controller per service class and is shared by bind, start, service and the stop check.
 * lastStartIds records each started class's newest start id for that check.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests the part of Android that Robolectric leaves out: it runs started services
 * (one instance per class, destroyed when an IntentService has stopped itself), hands out the
 * binders of AudioService and AudioCacheService, gives MediaPlayer media info and waits for the
 * app's background work.
 */
public class AppHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. bind and start add entries, and stopFinishedServices
     * removes them, so a later start builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Newest start id per started class; only classes listed here are examined by
     * stopFinishedServices.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * AsyncTasks handed to the executor but not yet finished; busy() reports work while this is
     * above zero.
     */
    private final AtomicInteger tasks = new AtomicInteger();
    /**
     * Start ids are counted across all services and pre-incremented, so the first id handed out is
     * 1.
     */
    private int startId;

    public AppHost()
    {
        // Statics that would carry an earlier test's receivers, cache maps and playlist over.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio457297_PlaylistManager.setCurrentPlaylist(null);
        // Counts each AsyncTask from the moment it is handed over, so settle() waits for it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            @Override
            public void execute(final Runnable task)
            {
                tasks.incrementAndGet();
                // The task still runs on the real thread pool, concurrently with the test thread,
                // which is why settle polls instead of running the work inline.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            task.run();
                        }
                        finally
                        {
                            // Decremented in finally, so a task that throws does not leave settle
                            // waiting until its deadline.
                            tasks.decrementAndGet();
                        }
                    }
                });
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
        {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source)
            {
                // Every data source reports a 90000 ms duration, which the screen tests read back
                // as "1:30".
                return new ShadowMediaPlayer.MediaInfo(90000, 0);
            }
        });
        // AudioService binds the cache service as it is created, so that binder comes first.
        bind(AudioCacheService.class);
        bind(AudioService.class);
    }

    /**
     * Creates the service, calls onBind directly and registers the binder with the shadow
     * application, so the app's later bindService calls connect to this same instance, which
     * service() also returns.
     */
    private void bind(Class<? extends Service> serviceClass)
    {
        Intent intent = new Intent(app, serviceClass);
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
        services.put(serviceClass, controller);
        IBinder binder = controller.get().onBind(intent);
        // AudioService is bound with several actions; AudioCacheService with this plain intent.
        if (serviceClass == AudioService.class)
        {
            // Registered by component alone, so a bind with any action for AudioService receives
            // this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
        }
        else
        {
            // Registered for this exact intent, so only a bind with an equal plain intent receives
            // the cache binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), binder);
        }
    }

    /** Saves the screen's playlist file with these tracks, titled by their URLs, for launch() to show. */
    public void savePlaylist(String[] urls, String... types) throws IOException
    {
        // The URL array fills three of the builder's per-track arrays and types gives each track's
        // source kind. The file is written under the name the screen reads at start, and
        // try-with-resources closes it even when write throws.
        Playlist.Builder builder = new Playlist.Builder("Audio457297/playlist_884405_729434_457297", "audio");
        builder.ownerClassName = Audio457297.class.getName();

        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio457297_playlist.json", 0)))
        {
            new Playlist.PlaylistFile(builder.setTracks(urls, urls, urls, types).build()).write(out);
        }
    }

    /** Starts the manifest's launcher activity and lets it settle. */
    public Audio457297 launch()
    {
        ActivityController<Audio457297> controller = Robolectric.buildActivity(Audio457297.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Drives the lifecycle in the order the system uses, ending with the window made visible
        // so views are laid out before settle.
        controller.create().start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    /** Runs the main looper, started services and background work until nothing is left to do. */
    public void settle()
    {
        // Thirty seconds of wall-clock time; if work is still pending then, the test fails with
        // AssertionError.
        long deadline = System.currentTimeMillis() + 30000;

        while (System.currentTimeMillis() < deadline)
        {
            // Idling first runs posted messages and broadcasts, which may queue the service starts
            // read on the next line.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent != null)
            {
                // Runs one started intent per pass and loops again, so the looper is idled between
                // starts.
                start(intent);
            }
            else if (!stopFinishedServices() && !busy())
            {
                return;
            }
            else
            {
                try
                {
                    // A short pause lets background threads advance before the next poll.
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the wait early without failing.
                    return;
                }
            }
        }
        throw new AssertionError("the app did not settle");
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> serviceClass)
    {
        // Gives null for a service that was never created or has been destroyed; the cast is
        // unchecked, so the class passed in must be the service's own.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return (controller == null) ? null : (T) controller.get();
    }

    private void start(Intent intent)
    {
        // Robolectric records bindService's intent as started too: these two are only ever bound.
        if ((intent.getComponent() == null)
                || intent.filterEquals(new Intent("com.MelveFen.MaulidNabiLengkap.audio.action.START", null, app, AudioService.class))
                || intent.filterEquals(new Intent(app, AudioCacheService.class)))
        {
            return;
        }
        // An intent with an action, such as the cache service's LOAD_CACHE request, is not
        // filter-equal to the plain bind intent, so it is still started.
        try
        {
            // The component's class is loaded by name; a missing class fails the test with
            // AssertionError.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(serviceClass);

            // Reuses the existing controller so a service keeps one instance across starts, as on
            // a device.
            if (controller == null)
            {
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            // Recorded before startCommand, so a stopSelf made during or after this request is
            // compared against this id.
            lastStartIds.put(serviceClass, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Destroys each IntentService that has stopped itself after its last request, as Android does. */
    private boolean stopFinishedServices()
    {
        boolean stopped = false;

        // Keys are copied to an array because entries are removed during the loop.
        for (Class<?> serviceClass : lastStartIds.keySet().toArray(new Class<?>[0]))
        {
            Service service = services.get(serviceClass).get();

            // Destroys only an IntentService whose stopSelf id equals its newest start id and
            // whose worker looper holds no queued intent; a later start keeps it alive.
            if ((service instanceof IntentService) && shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() == lastStartIds.get(serviceClass))
                    && workerLooper(service) != null && shadowOf(workerLooper(service)).isIdle())
            {
                services.remove(serviceClass).destroy();
                lastStartIds.remove(serviceClass);
                stopped = true;
            }
        }
        return stopped;
    }

    /**
     * Reports work while any AsyncTask runs, any IntentService worker looper has messages, or the
     * main looper is not idle.
     */
    private boolean busy()
    {
        if (tasks.get() > 0)
        {
            return true;
        }
        for (ServiceController<? extends Service> controller : services.values())
        {
            Looper looper = workerLooper(controller.get());

            if (looper != null && !shadowOf(looper).isIdle())
            {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * Reads IntentService's private worker looper field by reflection; other services give null.
     */
    private static Looper workerLooper(Service service)
    {
        if (!(service instanceof IntentService))
        {
            return null;
        }
        try
        {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        }
        catch (ReflectiveOperationException e)
        {
            // A renamed or missing field fails the test instead of silently treating the service
            // as idle.
            throw new AssertionError(e);
        }
    }
}
