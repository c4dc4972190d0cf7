package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logcat output of the SDK. Info and warning lines are printed only in a debuggable app, errors
 * always.
 */
public class NxLogcat {

    private static final String TAG = "NxAnalytics";

    private static boolean printable = false;

    public static void initLogcatLevel(Context context) {
        printable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void i(String message) {
        if (printable) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (printable) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
