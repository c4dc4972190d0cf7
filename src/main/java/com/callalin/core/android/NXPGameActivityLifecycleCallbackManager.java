/*
 * Turns per-activity start and stop events into process-level resume and pause calls for
 * registered listeners. A static singleton holds the listener list and a count of started
 * activities. Only the count's 0-to-1 and 1-to-0 changes reach every listener, in the order they
 * were added.
 */
package com.callalin.core.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game registers this on its Application. The first started activity resumes the game
 * process and the last stopped one pauses it.
 */
public class NXPGameActivityLifecycleCallbackManager implements Application.ActivityLifecycleCallbacks {

    private static final NXPGameActivityLifecycleCallbackManager instance = new NXPGameActivityLifecycleCallbackManager();

    /**
     * Copy-on-write, so a listener added during a notification loop causes no
     * ConcurrentModificationException; a running loop sees the list as it was when it began.
     */
    private final List<NXPGameActivityLifecycleCallbackInterface> callbacks = new CopyOnWriteArrayList<>();
    private int startedActivityCount = 0;

    public static NXPGameActivityLifecycleCallbackManager getInstance() {
        return instance;
    }

    public void addGameActivityLifecycleCallbacks(NXPGameActivityLifecycleCallbackInterface callback) {
        callbacks.add(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value: 0 to 1 fires resume, while a second start (1 to
        // 2) fires nothing.
        if (startedActivityCount++ == 0) {
            for (NXPGameActivityLifecycleCallbackInterface callback : callbacks) {
                callback.onGameProcessResume();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new value: 1 to 0 fires pause; stopping one of two (2 to 1)
        // does not.
        if (--startedActivityCount == 0) {
            for (NXPGameActivityLifecycleCallbackInterface callback : callbacks) {
                callback.onGameProcessPause();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
