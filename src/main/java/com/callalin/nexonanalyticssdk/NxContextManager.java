/*
 * Process-wide holder of the Context that the database, handler thread and send loop read. It
 * stays null until setContext runs.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;

public class NxContextManager {

    private static final NxContextManager instance = new NxContextManager();

    private Context context;

    public static NxContextManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
