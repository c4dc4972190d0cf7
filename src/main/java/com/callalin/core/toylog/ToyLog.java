/*
 * Logcat wrappers: d uses a fixed tag, while i formats alternating keys and values.
 */
package com.callalin.core.toylog;

import android.util.Log;

public class ToyLog {

    private static final String TAG = "ToyLog";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * Writes the pairs as one line: key1=value1, key2=value2, ...
     */
    public static void i(String tag, Object... keyValues) {
        StringBuilder line = new StringBuilder();
        // Reads pairs two at a time, so an odd trailing key is dropped: i(t, "a", 1, "b") logs
        // a=1.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(tag, line.toString());
    }
}
