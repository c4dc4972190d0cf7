/*
 * Repeats a callback on the main thread every thirty seconds until cancelled; starting again
 * replaces any running timer.
 */
package kr.co.callalin.mdev.network.session.internal;

import android.os.Handler;
import android.os.Looper;

import kr.co.callalin.mdev.network.session.internal.callback.NXPTimerEvent;

/**
 * Ticks on the main thread every PING_INTERVAL seconds until cancelled.
 */
public class NXPSessionEventTimer {

    private static final int PING_INTERVAL = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pingRunnable;

    public synchronized void startSendPingTimer(final NXPTimerEvent timerEvent) {
        // Cancels first, so a second start never leaves two runnables ticking at once.
        cancelSendPingTimer();
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-posts itself before onTick, so ticks repeat until cancelled; the delay is 30
                // * 1000 = 30000 ms.
                handler.postDelayed(this, PING_INTERVAL * 1000);
                timerEvent.onTick();
            }
        };
        handler.postDelayed(pingRunnable, PING_INTERVAL * 1000);
    }

    public synchronized void cancelSendPingTimer() {
        if (pingRunnable != null) {
            handler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
    }
}
