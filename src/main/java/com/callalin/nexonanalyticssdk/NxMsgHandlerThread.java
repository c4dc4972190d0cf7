/*
 * Dispatches on the message's what code. Codes 1 and 6 (re)start the send loop with the default
 * period or one taken from the body. Code 4 puts a system snapshot and user info under the body.
 * The remaining listed codes store the log as it is. Each stored log becomes one JSON record
 * stamped from NxLogInfo and inserted under the current log key.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.callalin.nexonanalyticssdk.log.NxRequestLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The thread that every public log call of NexonAnalytics posts to. It stores the logs in the
 * database and starts the send loop.
 */
public class NxMsgHandlerThread extends HandlerThread {

    private Handler nxMsgHandler;

    public NxMsgHandlerThread() {
        super("NxMsgHandlerThread");
    }

    /**
     * Returns once the Looper runs, so the handler can take messages.
     */
    public void startAndWait() {
        start();
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // bound before this returns; before that, getNxMsgHandler returns null.
        nxMsgHandler = new Handler(getLooper(), this::handleLogMessage);
    }

    public Handler getNxMsgHandler() {
        return nxMsgHandler;
    }

    private boolean handleLogMessage(Message msg) {
        NxRequestLog log = (NxRequestLog) msg.obj;
        Context context = NxContextManager.getInstance().getContext();

        try {
            switch (msg.what) {
                case 1:
                    NxLogSendWorker.start(NxLogSendWorker.DEFAULT_PERIOD_SECONDS, TimeUnit.SECONDS);
                    break;
                case 6:
                    Map period = log.getNxLogBody();
                    // The body must hold a Long under external_period and a TimeUnit under
                    // external_timeunit; otherwise the cast or unboxing throws, and the catch
                    // below logs it.
                    NxLogSendWorker.start((Long) period.get("external_period"), (TimeUnit) period.get("external_timeunit"));
                    break;
                case 4:
                    Map<String, Object> snapshot = NxSystemInfo.getInstance().getSystemInfo(context);
                    snapshot.put("userInfo", NxLogInfo.getInstance().getUserInfo());
                    // putAll runs after the snapshot is built, so a body key such as model
                    // overrides the device value.
                    snapshot.putAll(log.getNxLogBody());
                    log.setNxLogBody(snapshot);
                    storeLog(context, log);
                    break;
                case 0: case 8: case 2: case 3: case 5: case 7:
                    storeLog(context, log);
                    // Only a Mobile_Funnel log with summary type 2 records its stage name, after
                    // the log itself is stored.
                    if ("Mobile_Funnel".equals(log.getTypeName()) && log.getSummaryType() == 2) {
                        NxDatabase.getInstance(context).insertFunnelName((String) log.getNxLogBody().get("funnelstagename"));
                    }
                    break;
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so one bad message does not end the thread's
            // looper.
            new NxExceptionManager().writeException(e);
        }
        // true marks the message as handled by this callback.
        return true;
    }

    private void storeLog(Context context, NxRequestLog log) throws JSONException {
        NxLogInfo logInfo = NxLogInfo.getInstance();

        JSONObject record = new JSONObject();
        record.put("type", log.getTypeName());
        record.put("summaryType", log.getSummaryType());
        record.put("nxlog", log.isNxlogType());
        // Time comes from the creation uptime, so time spent waiting in the queue does not shift
        // it.
        record.put("time", logInfo.getLogTime(log.getCreateUpTime()));
        record.put("logKey", logInfo.getCurrentLogKey());
        // The header is captured now, so later user-info changes leave stored records unchanged.
        record.put("header", new JSONObject(logInfo.getHeader()));
        record.put("body", JSONObject.wrap(log.getNxLogBody()));

        NxDatabase.getInstance(context).insertLog(logInfo.getCurrentLogKey(), record.toString());
    }
}
