/*
 * Static holder for the application context, the game's entry activity and the resumed activity.
 * setContext with an Application registers a lifecycle tracker that records each resumed activity
 * as topActivity and clears it when that activity is destroyed. The held activity is set
 * explicitly or adopted from topActivity by findActivity, and it is cleared only by release.
 * getTopActivity prefers the resumed activity, so dialogs go over whatever is in front.
 */
package com.mellador.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

/**
 * Holds the application context, the game's entry activity and the activity now in front.
 */
public class ContextHolder {
    private static Context context;
    /**
     * The entry activity. It changes only through setActivity, findActivity and release, never
     * through the tracker.
     */
    private static Activity activity;
    /**
     * Updated only when the tracker is registered, so it stays null if setContext was given a
     * non-Application context.
     */
    private static Activity topActivity;

    private static final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
            // Each resume replaces it, so it always names the most recently resumed activity, even
            // after that activity is paused.
            topActivity = a;
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            // Cleared only when the front activity itself is destroyed. Destroying an older screen
            // leaves the current one in place.
            if (topActivity == a) {
                topActivity = null;
            }
        }
    };

    public static void setContext(Context ctx) {
        context = ctx;
        // Lifecycle callbacks exist only on an Application, so another context gives the context
        // alone with no tracking.
        if (ctx instanceof Application) {
            ((Application) ctx).registerActivityLifecycleCallbacks(tracker);
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Takes the activity in front as the held activity when none is held yet.
     */
    public static void findActivity() {
        // An activity already held is never replaced, so the first activity found stays the entry
        // one.
        if (activity == null) {
            activity = topActivity;
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    /**
     * The resumed activity, else the held one.
     */
    public static Activity getTopActivity() {
        return topActivity != null ? topActivity : activity;
    }

    public static void release() {
        // Clears only the held entry activity; topActivity and the context stay.
        activity = null;
    }

    public static void onEvent(String eventId) {
        // Events sent before setContext are dropped rather than reported.
        if (context != null) {
            MobclickAgent.onEvent(context, eventId);
        }
    }
}
