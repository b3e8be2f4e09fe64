/*
 * Tracks which activity is in front through lifecycle callbacks on the application, so code
 * without an activity of its own can reach one. register stores the application context and
 * installs the callbacks. A resume swaps in a new weak reference. A destroy clears it only when
 * the destroyed activity is the one held. So getCurActivity gives null before the first resume,
 * after that activity is destroyed, or once it has been collected.
 */
package app.nativelogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Holds the application context and the activity last resumed, which the QQ login starts from.
 */
public abstract class ActivityHolder
{
    private static Context context;
    private static WeakReference<Activity> curActivity = new WeakReference<>(null);

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // A weak reference, so holding the last resumed activity never stops it from being
            // garbage collected.
            curActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // A different activity that resumed later stays held; only the one being destroyed is
            // dropped.
            if (curActivity.get() == activity)
            {
                curActivity = new WeakReference<>(null);
            }
        }
    };

    public static void register(Application app)
    {
        context = app.getApplicationContext();
        // Removing first keeps a second register call from adding the same callbacks twice.
        app.unregisterActivityLifecycleCallbacks(callbacks);
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public static Context getContext()
    {
        return context;
    }

    public static Activity getCurActivity()
    {
        return curActivity.get();
    }
}
