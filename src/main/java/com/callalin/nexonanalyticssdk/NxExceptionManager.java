/*
 * Writes an exception and its stack trace to logcat as an error.
 */
package com.callalin.nexonanalyticssdk;

import android.util.Log;

public class NxExceptionManager {

    public void writeException(Exception e) {
        NxLogcat.e(e.toString() + "\n" + Log.getStackTraceString(e));
    }
}
