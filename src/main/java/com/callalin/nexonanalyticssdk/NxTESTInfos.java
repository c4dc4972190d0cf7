/*
 * Counters that the send loop updates and test methods read. Every accessor locks the instance.
 */
package com.callalin.nexonanalyticssdk;

/**
 * Counters of the send loop, read by the _TEST methods of NexonAnalytics.
 */
public class NxTESTInfos {

    private static final NxTESTInfos instance = new NxTESTInfos();

    /**
     * Running totals since the process started: two passes deleting 100 and then 40 rows leave
     * 140.
     */
    private long deletedLogCount;
    private long sendTryLogCount;
    private long sendCompletedLogCount;
    /**
     * Overwritten, not added to; it holds the stored-row count after the latest send pass.
     */
    private long remainLogCount;
    /**
     * Set to true after a successful post; the shown code never sets it back to false.
     */
    private boolean firstSendCompletedFlag;

    public static NxTESTInfos getInstance() {
        return instance;
    }

    public synchronized long getDeletedLogCount() {
        return deletedLogCount;
    }

    public synchronized void setDeletedLogCount(long deletedLogCount) {
        this.deletedLogCount = deletedLogCount;
    }

    public synchronized long getSendTryLogCount() {
        return sendTryLogCount;
    }

    public synchronized void setSendTryLogCount(long sendTryLogCount) {
        this.sendTryLogCount = sendTryLogCount;
    }

    public synchronized long getSendCompletedLogCount() {
        return sendCompletedLogCount;
    }

    public synchronized void setSendCompletedLogCount(long sendCompletedLogCount) {
        this.sendCompletedLogCount = sendCompletedLogCount;
    }

    public synchronized long getRemainLogCount() {
        return remainLogCount;
    }

    public synchronized void setRemainLogCount(long remainLogCount) {
        this.remainLogCount = remainLogCount;
    }

    public synchronized boolean isFirstSendCompletedFlag() {
        return firstSendCompletedFlag;
    }

    public synchronized void setFirstSendCompletedFlag(boolean firstSendCompletedFlag) {
        this.firstSendCompletedFlag = firstSendCompletedFlag;
    }
}
