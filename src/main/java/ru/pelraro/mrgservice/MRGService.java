/*
 * Central entry point of the SDK. service() must be called once with a Context whose application
 * context is an Application. It stores that context and builds the shared instance with the host
 * from the global params. It then creates and initializes the showcase and support modules in that
 * order and registers activity lifecycle callbacks. The callbacks count started activities to tell
 * when the app starts and stops, and they pass every event to each module. The instance also keeps
 * the delegates that MRGSTransferManager looks up by action.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MRGService
{
    /**
     * Key of the server address in the global params.
     */
    public static final String HOST = "host";

    /**
     * Null until service() runs; getMRGSHost throws NullPointerException before then.
     */
    private static MRGService self;
    private static Context appContext;

    private final List<MRGSModule> modules = new ArrayList<>();
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
    private final MRGSHost host;
    private Activity currentActivity;
    /**
     * Activities started but not yet stopped; going from 0 to 1 marks app start and from 1 to 0
     * marks app stop. Only lifecycle callbacks change it, and they arrive on the main thread.
     */
    private int startedActivities = 0;

    private MRGService(Bundle globalParams)
    {
        // A missing Bundle or missing "host" key leaves the host null.
        host = new MRGSHost(globalParams != null ? globalParams.getString(HOST) : null);
    }

    public static synchronized void service(Context context, Bundle globalParams, Bundle sdkParams)
    {
        MRGSLog.function();
        appContext = context.getApplicationContext();
        // A second call builds a fresh instance with new modules and an empty delegate map, and
        // registers another set of lifecycle callbacks.
        self = new MRGService(globalParams);

        MRGSModule[] modules = {new MRGSShowcaseModule(), new MRGSSupportModule()};
        for (MRGSModule module : modules)
        {
            self.modules.add(module);
            // A module whose init returns false stays in the list and still gets lifecycle calls;
            // only an error is logged.
            if (!module.init(self, globalParams, sdkParams))
            {
                MRGSLog.error("MRGService " + module.getName() + " init failed");
            }
        }

        ((Application) appContext).registerActivityLifecycleCallbacks(self.new LifecycleCallbacks());
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static MRGService instance()
    {
        return self;
    }

    public static MRGSHost getMRGSHost()
    {
        return self.host;
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate)
    {
        // One delegate per action; registering again replaces the earlier one. ConcurrentHashMap
        // rejects a null action or delegate with NullPointerException.
        delegates.put(action, delegate);
    }

    MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action)
    {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return action != null ? delegates.get(action) : null;
    }

    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override public void onActivityStarted(Activity activity)
        {
            currentActivity = activity;
            // Pre-increment: the count going 0 to 1 gives true, and 1 to 2 gives false.
            boolean appStart = ++startedActivities == 1;
            if (appStart)
            {
                MRGSLog.vp("MRGService onAppStart");
            }
            for (MRGSModule module : modules)
            {
                if (appStart)
                {
                    // Each module gets onAppStart before onStart for the same activity.
                    module.onAppStart(activity);
                }
                module.onStart(activity);
            }
        }

        @Override public void onActivityResumed(Activity activity)
        {
            currentActivity = activity;
        }

        @Override public void onActivityStopped(Activity activity)
        {
            // Stopping the last started activity brings the count to 0 and flags app stop.
            boolean appStop = --startedActivities == 0;
            if (appStop)
            {
                MRGSLog.vp("MRGService onAppStop");
            }
            for (MRGSModule module : modules)
            {
                // Stop hooks mirror the start order: onStop first, then onAppStop.
                module.onStop(activity);
                if (appStop)
                {
                    module.onAppStop(activity);
                }
            }
            // Clears only when the stopped activity is still current, so a newer activity that has
            // already started keeps its place.
            if (currentActivity == activity)
            {
                currentActivity = null;
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override public void onActivityPaused(Activity activity) {}

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
