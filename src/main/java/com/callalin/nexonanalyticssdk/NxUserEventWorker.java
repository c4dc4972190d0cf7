/*
 * Registered once per Application as a lifecycle listener, and only the create and resume
 * callbacks act. On create, it wraps each activity's window callback in a dynamic proxy that
 * counts touch-downs in a shared static counter. On resume, it compares the activity's class name
 * with the last one; when it changed, it enqueues an NXLog_ActivityDiff log and zeroes the
 * counter.
 */
package com.callalin.nexonanalyticssdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a log each time the game moves from one activity to another, with the touches counted in
 * the activity left.
 */
public class NxUserEventWorker implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared by identity, so a different Application object registers another listener.
     */
    private static Application registeredApplication = null;

    /**
     * Null until the first resume, so that resume logs nothing.
     */
    private String currentActivityName = null;

    public static synchronized void registerApplicationActivityCallback(Application application) {
        // Once per application, however often initialize runs.
        if (registeredApplication != application) {
            registeredApplication = application;
            application.registerActivityLifecycleCallbacks(new NxUserEventWorker());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // With collection off at create time the window stays unwrapped, so switching it on later
        // counts no touches in that activity.
        if (NxDisplayEventInfo.touchEventCollectionOn == false) {
            return;
        }

        // Every call of the window passes on to the activity; a touch down is counted on the way.
        final Window.Callback callback = activity.getWindow().getCallback();
        // The old callback is read before it is replaced, so the proxy forwards to it rather than
        // to itself.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, (proxy, method, args) -> {
                    // Only ACTION_DOWN counts, so a tap with its moves and up adds 1; a second
                    // finger reports ACTION_POINTER_DOWN and is not counted.
                    if (method.getName().equals("dispatchTouchEvent") && ((MotionEvent) args[0]).getActionMasked() == MotionEvent.ACTION_DOWN) {
                        NxDisplayEventInfo.touchCount++;
                    }
                    return method.invoke(callback, args);
                }));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        String activityName = activity.getClass().getName();

        // Resuming the same activity class again, for example on return from the background, logs
        // nothing and keeps counting.
        if (currentActivityName != null && currentActivityName.equals(activityName) == false) {
            Map<String, Object> body = new HashMap<>();
            body.put("prevActivity", currentActivityName);
            body.put("currentActivity", activityName);
            if (NxDisplayEventInfo.touchEventCollectionOn) {
                body.put("touchCount", NxDisplayEventInfo.touchCount);
            }

            NexonAnalytics analytics = NexonAnalytics.getInstance();
            analytics.enqueueInnerLog(analytics.makeRequestLog("NXLog_ActivityDiff", 2, body, true));
            // Reset after enqueuing, so the next transition reports only touches in the newly
            // resumed activity.
            NxDisplayEventInfo.touchCount = 0;
        }

        // Updated on every resume, including the first, so the next change has a previous name.
        currentActivityName = activityName;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
