/*
 * Listener notified when the whole game process resumes or pauses.
 */
package com.callalin.core.android;

public interface NXPGameActivityLifecycleCallbackInterface {

    void onGameProcessResume();

    void onGameProcessPause();
}
