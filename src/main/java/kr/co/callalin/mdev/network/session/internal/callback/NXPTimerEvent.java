/*
 * Callback run on each tick of the session ping timer.
 */
package kr.co.callalin.mdev.network.session.internal.callback;

public interface NXPTimerEvent {

    void onTick();
}
