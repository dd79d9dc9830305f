/*
 * Keeps the process-wide context and activity that the SDK shows ads in, and forwards AdPlayEvent
 * notifications to the game's callback. Given an Application, setContext registers a lifecycle
 * tracker that records the most recently created or resumed activity. getActivity falls back to
 * that tracked activity only when no activity has been set directly. All state lives in static
 * fields, so it is shared across the process and the last setter wins.
 */
package com.mellador.unionsdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.mellador.unionsdk.UnionSdkUtils;
import com.mellador.unionsdk.i.UnionAdCallback;

/**
 * Context and activity of the union SDK, and the events sent to the game. setContext, findAct and
 * setActivity are called by name from com.mellador.common.
 */
public class Utils {
    private static final Utils instance = new Utils();
    private static Context context;
    private static Activity activity;
    private static Activity topActivity;

    /**
     * topActivity changes on create and resume and is cleared only when that same activity is
     * destroyed. Pause and stop leave it alone, so a backgrounded activity stays tracked.
     */
    private static final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle bundle) {
            topActivity = a;
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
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
            if (topActivity == a) {
                topActivity = null;
            }
        }
    };

    public static Utils getInstance() {
        return instance;
    }

    public static void init(Context ctx) {
        setContext(ctx);
    }

    /**
     * An application context also starts tracking its activities; an activity becomes the held one.
     */
    public static void setContext(Context ctx) {
        context = ctx;
        if (ctx instanceof Application) {
            ((Application) ctx).registerActivityLifecycleCallbacks(tracker);
        } else if (ctx instanceof Activity) {
            activity = (Activity) ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Holds the tracked activity when none is held yet.
     */
    public static void findAct() {
        // Once an activity is held, tracking no longer replaces it until release or setActivity
        // clears or sets it.
        if (activity == null) {
            activity = topActivity;
        }
    }

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static Activity getActivity() {
        findAct();
        return activity;
    }

    /**
     * Only the held activity is cleared; the context and tracked activity remain, so the next
     * getActivity picks up the tracked one.
     */
    public static void release() {
        activity = null;
    }

    /**
     * 通知游戏广告事件
     */
    public static void sendEvent(AdPlayEvent event) {
        LogUtil.log(Utils.class.getName(), "event " + event);
        // With no callback registered, the event is only logged.
        UnionAdCallback callback = UnionSdkUtils.getInstance().getUnionAdCallback();
        if (callback != null) {
            callback.onEvent(event);
        }
    }
}
