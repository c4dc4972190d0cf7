package com.callalin.nexonanalyticssdk;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The send loop: every period the oldest stored logs are posted as one JSON array to the log
 * server and deleted once it answers. With no domain set, the logs stay stored.
 */
public class NxLogSendWorker implements Runnable {

    public static final int PRIORITY_LOW_LEVEL = 0;
    public static final int PRIORITY_HIGH_LEVEL = 1;

    public static final long DEFAULT_PERIOD_SECONDS = 10;
    private static final int SEND_LOG_LIMIT = 100;

    private static final String[] domains = new String[PRIORITY_HIGH_LEVEL + 1];
    private static ScheduledExecutorService scheduler = null;

    public static synchronized void setDomain(String domain, int priority) {
        domains[priority] = domain;
    }

    /**
     * @return the domain of the highest priority that is set, or null.
     */
    private static synchronized String getDomain() {
        for (int i = domains.length - 1; i >= 0; i--) {
            if (domains[i] != null) {
                return domains[i];
            }
        }
        return null;
    }

    /**
     * Starts the loop, or restarts it with the new period.
     */
    public static synchronized void start(long period, TimeUnit timeUnit) {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new NxLogSendWorker(), period, period, timeUnit);
    }

    @Override
    public void run() {
        // An exception would end the schedule, so it is only written.
        try {
            sendLogs();
        } catch (Exception e) {
            new NxExceptionManager().writeException(e);
        }
    }

    private void sendLogs() {
        String domain = getDomain();
        if (domain == null) {
            return;
        }

        NxDatabase database = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
        NxTESTInfos testInfos = NxTESTInfos.getInstance();
        Map<Long, String> logs = database.selectLogs(SEND_LOG_LIMIT);

        if (logs.isEmpty() == false) {
            testInfos.setSendTryLogCount(testInfos.getSendTryLogCount() + logs.size());
            String url = domain.contains("://") ? domain : "https://" + domain;

            if (NxNetwork.getInstance().post(url, "[" + TextUtils.join(",", logs.values()) + "]")) {
                testInfos.setSendCompletedLogCount(testInfos.getSendCompletedLogCount() + logs.size());
                testInfos.setFirstSendCompletedFlag(true);
                int deleted = database.deleteLogs(Collections.max(logs.keySet()));
                testInfos.setDeletedLogCount(testInfos.getDeletedLogCount() + deleted);
            }
        }

        testInfos.setRemainLogCount(database.getLogCount());
    }
}
