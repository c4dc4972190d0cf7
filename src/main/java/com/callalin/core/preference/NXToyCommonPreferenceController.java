/*
 * Keeps one session-message string in a private SharedPreferences file, so it survives restarts.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Common preferences of the core. The game hands the application Context once through
 * {@link #initialize(Context)}.
 */
public class NXToyCommonPreferenceController {

    private static final String PREFERENCE_NAME = "NXToyCommonPreference";
    private static final String KEY_SESSION_MESSAGE = "sessionMessage";

    private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();

    private SharedPreferences preferences;

    public static NXToyCommonPreferenceController getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        // Must run before the getter and setter below, which otherwise dereference a null field.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getCachedSessionMessage() {
        // An empty string when nothing is cached yet.
        return preferences.getString(KEY_SESSION_MESSAGE, "");
    }

    /**
     * apply() writes to disk in the background; reads see the new value at once.
     */
    public void cachingSessionMessage(String processIdList) {
        preferences.edit().putString(KEY_SESSION_MESSAGE, processIdList).apply();
    }
}
