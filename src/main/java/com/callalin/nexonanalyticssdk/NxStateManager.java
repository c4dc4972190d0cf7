/*
 * Holds the SDK's lifecycle state in a volatile int, so updates are visible across threads.
 */
package com.callalin.nexonanalyticssdk;

/**
 * SDK state: 0 none, 1 initializing, 2 initialized.
 */
public class NxStateManager {

    private static final NxStateManager instance = new NxStateManager();

    private volatile int currentState = 0;

    public static NxStateManager getInstance() {
        return instance;
    }

    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    /**
     * Any state but 2, including 1 while initializing, fails and logs an error.
     */
    public boolean isValidModule() {
        if (currentState != 2) {
            NxLogcat.e("NexonAnalyticsSDK is not initialized!");
            return false;
        }
        return true;
    }
}
