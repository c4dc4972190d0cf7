/*
 * Serves as the single public entry point of an analytics SDK. The caller runs initialize once
 * with an Application and client info. After that, each enqueue or assign method checks its input,
 * wraps it with makeRequestLog and posts it through onHandledLog to a background handler thread.
 * Each call site posts its own what code: 0 or 8 for initialize, 1 to start the scheduler, 2 for
 * stability logs, 3 for general logs, 4 for system snapshots, 5 for Info_User, 6 to restart the
 * sender period and 7 for inner logs. Shared state lives in singletons such as NxStateManager,
 * NxLogInfo and NxSystemInfo. Most methods return false without posting while
 * NxStateManager.isValidModule() is false.
 */
package com.callalin.nexonanalyticssdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.log.NxRequestLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A single-element enum gives one instance for the whole process, and its constructor starts the
 * handler thread the first time INSTANCE is touched.
 */
public enum NexonAnalytics {
    INSTANCE;

    /**
     * The background thread whose handler receives every message that onHandledLog posts. It is
     * created once, in the constructor.
     */
    private NxMsgHandlerThread msgHandlerThread = null;

    public static NexonAnalytics getInstance() {
        return INSTANCE;
    }

    /**
     * startAndWait runs here, before any public method can reach onHandledLog, so getNxMsgHandler
     * has a started thread behind it.
     */
    NexonAnalytics() {
        if(msgHandlerThread == null) {
            msgHandlerThread = new NxMsgHandlerThread();
            msgHandlerThread.startAndWait();
        }
    }

    public boolean initialize(Application application, NxGameClientInfo clientInfo) {
        NxLogcat.initLogcatLevel(application.getApplicationContext());

        // The state goes 0 → 1 while initializing and 1 → 2 on success. Any state of 1 or more
        // rejects a second call, and every failure path below puts the state back to 0 so a later
        // call can retry.
        if(NxStateManager.getInstance().getCurrentState() >= 1) {
            NxLogcat.e("NexonAnalyticsSDK is already initializing!");
            return false;
        }

        NxStateManager.getInstance().setCurrentState(1);

        Context context = application.getApplicationContext();

        NxLogcat.i("Initialize() called by NexonAnalyticsSDK");

        // serviceId is the only required client field. Without it, or without client info, the
        // state is reset and nothing is posted.
        if(clientInfo == null || NxUtils.isNullOrEmpty(clientInfo.serviceId)
        || application == null) {
            NxLogcat.w("Parameter is Empty! You have to fill in Parameter(Context, NxGameClientInfo)!");
            NxStateManager.getInstance().setCurrentState(0);
            return false;
        }

        // initInfo fails only on a database error. Resetting to 0 lets the caller call initialize
        // again.
        if (initInfo(context, clientInfo) == false) {
            NxStateManager.getInstance().setCurrentState(0);
            return false;
        }

        // 여기서 ACTIVITY DIFF용 Activity Callback 등록
        NxUserEventWorker.registerApplicationActivityCallback(application);

        // This is the payload of the initialize message. logServer is added only when initInfo set
        // a regionDomain.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("moduleVersion", "2.2.8.1");
        requestBody.put("app_name", NxSystemInfo.getApplicationName(context));
        requestBody.put("app_version", NxSystemInfo.getAppVersionName(context));
        requestBody.put("os_name", "Android " + Build.VERSION.RELEASE);
        requestBody.put("toyVersion", NxLogInfo.getInstance().getToyVersion());

        if(NxLogInfo.getInstance().getLogServer() != null) {
            requestBody.put("logServer", NxLogInfo.getInstance().getLogServer());
        }

        // The what code is 0 by default and 8 when a custom config is given; that config also
        // travels in the body under "config".
        int initCommand = 0;
        if(clientInfo.customConfig != null) {
            initCommand = 8;
            requestBody.put("config", clientInfo.customConfig);
        }

        // Summary type 0 and a false JSON flag mark this as an internal log rather than a checked
        // game log.
        onHandledLog(initCommand, makeRequestLog("initialize", 0, requestBody, false));

        // SDK initialized. 로그 발송 스케쥴러가 동작하기 시작할수 있다.
        NxStateManager.getInstance().setCurrentState(2);

        // startScheduler posts after the initialize message from the same thread, so the handler's
        // queue delivers initialize first.
        startScheduler();

        return true;
    }

    /**
     * This posts what=1 with no payload and always returns true. It does not check the module
     * state.
     */
    protected boolean startScheduler() {
        NxLogcat.i("Start Scheduler!");
        onHandledLog(1, null);

        return true;
    }

    private boolean initInfo(Context context, NxGameClientInfo clientInfo) {
        // The context is stored first because the later steps, such as the network, log info and
        // database setup, run after it.
        NxContextManager.getInstance().setContext(context);

        NxNetwork.getInstance().initialize();

        // 도메인 설정이 있으면 이 값을 사용한다.
        if(NxUtils.isNullOrEmpty(clientInfo.regionDomain) == false) {
            NxLogInfo.getInstance().setLogServer(clientInfo.regionDomain);
            NxLogSendWorker.setDomain(NxLogInfo.getInstance().getLogServer(), NxLogSendWorker.PRIORITY_HIGH_LEVEL);
        }

        // The order below matters: log info is filled before the database step, which then stamps
        // the base time and log key onto it.
        NxLogInfo.getInstance().setToyVersion(clientInfo.toyVersion);

        NxSystemInfo systemInfo = NxSystemInfo.getInstance();
        systemInfo.setAppLocale(clientInfo.appLocale);
        systemInfo.setCountryName(clientInfo.countryName);

        NxLogInfo logInfo = NxLogInfo.getInstance();
        logInfo.initialize(context, clientInfo.info());
        // initUpTime uses the monotonic elapsedRealtime clock, while baseTime below uses
        // wall-clock time. Both are kept.
        logInfo.setInitUpTime(SystemClock.elapsedRealtime());

        setMetaDataValue(context);

        // set data from local database
        NxDatabase database = NxDatabase.getInstance(context);
        try {
            database.connect();

            // Funnel names already stored are loaded so that checkAndSetFunnelName in
            // enqueueFunnelLog starts from them.
            NxLogInfo.setFunnelNames(database.loadFunnelNames());
            long baseTime = System.currentTimeMillis();
            NxLogcat.i("Init base Time : " + baseTime);
            logInfo.setBaseTime(baseTime);
            // The base time is inserted first and the latest key is read back right after, so the
            // current log key is taken after this session's base time is stored.
            database.insertBaseTimeAndCreateLogKey(baseTime);
            logInfo.setCurrentLogKey(database.getLatestLogKey());
        } catch (NxDatabaseException e) {
            // A database error is recorded and turned into false, which makes initialize reset the
            // state to 0.
            new NxExceptionManager().writeException(e);
            return false;
        }

        return true;
    }

    // NexonAnalytics Types

    /**
     * NexonAnalytics DevLog Level
     */
    public interface DevLogLevel {
        /**
         * The values rise with severity and enqueueDevLog compares them as numbers. OFF is a
         * sentinel: as the current level it rejects every message, and any message level of 99999
         * or more is also rejected.
         */
        int TRACE = 1;
        int DEBUG = 2;
        int INFO = 3;
        int WARN = 4;
        int ERROR = 5;
        int FATAL = 6;
        int OFF = 99999;
    }

    /**
     * send stageLog.
     * @param stageCode game stage code
     * @param comment comment
     * @return current stage enqueue state.
     */
    public boolean enqueueStageLog(int stageCode, String comment) {
        NxLogcat.i("EnqueueStageLog() called by NexonAnalyticsSDK");

        boolean ret = false;

        if(NxStateManager.getInstance().isValidModule() == false) {
            return ret;
        }

        // The stage code -9999 is reserved. Such a call still posts a log, but with summary type 1
        // and a null body, and it returns false. A valid code gets summary type 2.
        int stateCode = 1;

        if(stageCode == -9999) {
            NxLogcat.e("You not use this stage code!");
            stateCode = 1;
        }
        else {
            ret = true;
            stateCode = 2;
        }

        Map<String, Object> stabilityData = null;
        if(ret) {
            stabilityData = new HashMap<>();
            stabilityData.put("stage", stageCode);
            // The previous stage is read before it is replaced. For example, enqueueStageLog(10)
            // followed by enqueueStageLog(20) sends stage=20 with prevStage=10 on the second call.
            // errorCode is filled with the -9999 placeholder.
            stabilityData.put("prevStage", NxLogInfo.getInstance().getPrevStage());
            stabilityData.put("errorCode", -9999);

            NxLogInfo.getInstance().setPrevStage(stageCode);

            if(comment != null) {
                stabilityData.put("comment", comment);
            }
        }

        onHandledLog(2, makeRequestLog("stability", stateCode, stabilityData, true));

        return ret;
    }

    /**
     * send errorLog
     * @param errorCode   The error code to send to errorLog.
     * @param comment  The error extraInfo to send to errorLog.
     * @return current enqueue state
     */
    public boolean enqueueErrorLog(int errorCode, String comment) {
        NxLogcat.i("EnqueueErrorLog() called by NexonAnalyticsSDK");

        boolean ret = false;

        if(NxStateManager.getInstance().isValidModule() == false) {
            return ret;
        }

        // This mirrors enqueueStageLog: -9999 is rejected and posted with summary type 1 and a
        // null body.
        int stateCode = 1;
        if(errorCode == -9999) {
            NxLogcat.e("You not use this error code!");
            stateCode = 1;
        }
        else {
            ret = true;
            stateCode = 2;
        }

        Map<String, Object> stabilityData = null;
        if(ret) {
            stabilityData = new HashMap<>();
            stabilityData.put("errorCode", errorCode);
            // stage is the last code recorded by enqueueStageLog and prevStage is the -9999
            // placeholder. Unlike a stage log, this call does not change the previous stage.
            stabilityData.put("stage", NxLogInfo.getInstance().getPrevStage());
            stabilityData.put("prevStage", -9999);

            if(comment != null) {
                stabilityData.put("comment", comment);
            }
        }

        onHandledLog(2, makeRequestLog("stability", stateCode, stabilityData, true));

        return ret;
    }

    /**
     * send Nx Log.
     * @param nxLog implementation of INxLog.
     * @return current stage state.
     */
    public boolean enqueueNxLog(INxLog nxLog) {
        NxLogcat.i("EnqueueNxLog() called by NexonAnalyticsSDK");

        boolean ret = true;

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        // A null log is replaced with a placeholder of type "null_type" and an empty body, so a
        // log is still posted, with summary type 1, and the call returns false.
        if(nxLog == null) {
            NxLogcat.e("Parameter is Empty! You have to fill in Parameter(nxlog)!");
            nxLog = new INxLog() {
                @Override
                public String getTypeName() {
                    return "null_type";
                }

                @Override
                public Map getNxLogBody() {
                    return new HashMap<>();
                }
            };

            ret = false;
        }

        String logTypeName = nxLog.getTypeName();

        if(NxUtils.isNullOrEmpty(logTypeName)) {
            NxLogcat.e("NXLog type is null or empty! you have to fill log type!");
            logTypeName = "null_type";
            ret = false;
        }

        Map<String, Object> body = nxLog.getNxLogBody();

        // An empty body only clears ret. The body is still posted as given, with summary type 1.
        if(NxUtils.isNullOrEmpty(body)) {
            NxLogcat.e("NxLog's body is null or empty! You have to fill in body");
            ret = false;
        }

        int stateCode = ret ? 2 : 1;

        onHandledLog(3, makeRequestLog(logTypeName, stateCode, body, true));

        return ret;
    }

    /**
     * send log every time it is called.
     * @param typeName game log typeName
     * @param body custom game info.
     * @return current stage state.
     */
    public boolean enqueueLog(String typeName, Map body) {
        NxLogcat.i("EnqueueLog() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        // Failed checks do not stop the post. An invalid call is sent as "null_type" or with its
        // empty body, with summary type 1, and returns false.
        boolean ret = true;
        String logTypeName = typeName;

        if(NxUtils.isNullOrEmpty(logTypeName)) {
            NxLogcat.e("Log type is null or empty! You have to fill in log type!");
            logTypeName = "null_type";
            ret = false;
        }

        if(NxUtils.isNullOrEmpty(body)) {
            NxLogcat.e("Log Body is null or Empty! You have to fill in body");
            ret = false;
        }

        int stateCode = ret ? 2 : 1;

        onHandledLog(3, makeRequestLog(logTypeName, stateCode, body, true));

        return ret;
    }

    /**
     * send log only once per typeName.
     * @param typeName game log typeName
     * @param body custom game info.
     * @return current stage state.
     */
    public boolean enqueueLogOnlyOnce(String typeName, Map body) {
        NxLogcat.i("EnqueueLogOnlyOnce() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        boolean ret = true;
        String logTypeName = typeName;

        if(NxUtils.isNullOrEmpty(logTypeName)) {
            NxLogcat.e("Log type is null or empty! You have to fill in log type!");
            logTypeName = "null_type";
            ret = false;
        }

        if (NxUtils.isNullOrEmpty(body)) {
            NxLogcat.e("Log Body is null or empty! You have to fill in body");
            ret = false;
        }

        // 이미 보낸 타입이면 로그를 남기지 않는다.
        if(ret && NxLogInfo.checkAndSetOnlyOnceType(logTypeName) == false) {
            if(logTypeName.equals("null_type") == false) {
                NxLogcat.w("Containers already have that type! Type : " + logTypeName);
                return true;
            }
            return false;
        }

        int stateCode = ret ? 2 : 1;

        // The type name gets the prefix "OncePerKeyLog_", so "login" is sent as
        // "OncePerKeyLog_login". Invalid input is posted as "OncePerKeyLog_null_type".
        onHandledLog(3, makeRequestLog("OncePerKeyLog_" + logTypeName, stateCode, body, true));

        return ret;
    }

    /**
     * send funnel log only once per funnel name.
     * @param funnelName game funnel name
     * @param info custom game info.
     * @return current stage state.
     */
    public boolean enqueueFunnelLog(String funnelName, Map<String, Object> info) {
        NxLogcat.i("EnqueueFunnelLog() called by NexonAnalyticsSDK");

        boolean ret = false;

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        if(NxUtils.isNullOrEmpty(funnelName)) {
            NxLogcat.e("Funnel Name is empty! You have to fill in funnel name!");
        }
        else {
            ret = true;
        }

        // A repeated funnel name returns true and posts nothing. An empty name skips this check
        // and is posted below with summary type 1 and a null body.
        if(ret && NxLogInfo.checkAndSetFunnelName(funnelName) == false) {
            NxLogcat.w("Funnel Container already have that FunnelName! FunnelName : " + funnelName);
            return true;
        }

        int stateCode = 1;
        Map<String ,Object> reqLogBody = null;
        if(ret) {
            stateCode = 2;
            reqLogBody = new HashMap<>();
            // This is a fixed "Mobile_Funnel" log. The name goes under "funnelstagename", and info
            // goes under "funnelinfo" only when it is non-null.
            reqLogBody.put("funnelstagename", funnelName);

            if(info != null) {
                reqLogBody.put("funnelinfo", info);
            }
        }

        onHandledLog(3, makeRequestLog("Mobile_Funnel", stateCode, reqLogBody, true));

        return ret;
    }

    /**
     * assign data to send Info_User log.
     * @param key Info_User keyname.
     * @param value Info_User val.
     * @return game Info User enqueue state.
     */
    public boolean assignInfoUser(String key, Object value) {
        NxLogcat.i("assignInfoUser() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        if(NxUtils.isNullOrEmpty(key) || NxUtils.isNull(value)) {
            NxLogcat.e("info user data is empty!");
            return false;
        }

        // Each call carries exactly one key/value pair, sent as what 5 with summary type 0.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put(key, value);

        onHandledLog(5, makeRequestLog("Info_User", 0, body, true));

        return true;
    }

    /**
     * send systemsnapshot log.
     * @param extraData extra data.
     * @return current stage state.
     */
    public boolean enqueueSystemInfoLog(Object extraData) {
        NxLogcat.i("EnqueueSystemInfoLog() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        // When the manifest metadata turned snapshots off, nothing is posted and the call returns
        // false.
        if(NxSystemInfo.getInstance().isSystemsnapshotOn() == false) {
            NxLogcat.e("NexonAnalyticsSDK is not use SystemSnapshot!");
            return false;
        }

        Map<String, Object> body = new HashMap<>();

        if(extraData != null) {
            body.put("extras", extraData);
        }

        // The body is empty unless extras are given.
        onHandledLog(4, makeRequestLog("NXLog_SystemSnapshotM", 0, body, false));

        return true;
    }

    /**
     * send dev log if level is not lower than the current dev log level.
     * @param level dev log level.
     * @param msg game msg.
     * @return current stage state.
     */
    public boolean enqueueDevLog(int level, String msg) {
        NxLogcat.i("EnqueueDevLog() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        boolean ret = true;
        int devLogLevel = NxLogInfo.getInstance().getDevLogLevel();
        // For example, with the current level at INFO (3), WARN (4) passes and DEBUG (2) fails. If
        // the current level is OFF, every call fails.
        if(devLogLevel <= level && devLogLevel != DevLogLevel.OFF && level < DevLogLevel.OFF) {
            ret = true;
        }
        else {
            NxLogcat.w("Your Dev log Level is lower than SDK Dev Log level or is OFF!");
            ret = false;
        }

        if(NxUtils.isNullOrEmpty(msg)) {
            NxLogcat.e("Your message is empty!");
            ret = false;
        }

        // A rejected dev log is still posted, with summary type 1 and a null body. A passing one
        // carries its level and message.
        Map<String ,Object> reqLogBody = null;
        int stateCode = 1;
        if(ret) {
            stateCode = 2;
            reqLogBody = new HashMap<>();
            reqLogBody.put("level", level);
            reqLogBody.put("message", msg);
        }

        onHandledLog(3, makeRequestLog("NXLog_DevLog", stateCode, reqLogBody, true));

        return ret;
    }

    protected boolean enqueueInnerLog(NxRequestLog nxlog) {

        NxLogcat.i("enqueueInnerLog() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        // The prebuilt log is posted unchanged as what 7, with no checks on its content.
        onHandledLog(7, nxlog);

        return true;
    }


    // NON CALLBACK INTERFACES
    /**
     * set DevLog Level
     * @param devLogLevel in INFO, TRACE, DEBUG and so on
     * @return succ to set devLogLevel
     */
    public boolean setDevLogLevel(int devLogLevel) {
        NxLogcat.i("setDevLogLevel() called by NexonAnalyticsSDK, Set Level : " + devLogLevel);
        // The level is stored without a module-state check or range check. Setting OFF silences
        // enqueueDevLog.
        NxLogInfo.getInstance().setDevLogLevel(devLogLevel);
        return  true;
    }

    /**
     * get DevLog Level
     * @return current devlog level.
     */
    public int getDevLogLevel() {
        return NxLogInfo.getInstance().getDevLogLevel();
    }

    /**
     * set user information
     * @return succ to set userInfo
     */
    public boolean setUserInfo(NxUserInfo userInfo) {
        NxLogcat.i("setUserInfo() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        NxLogInfo logInfo = NxLogInfo.getInstance();

        // Passing null clears the user info, refreshes the identifier and posts a snapshot; the
        // result of that snapshot post is ignored.
        if(userInfo == null) {
            NxLogcat.i("Current User Info is Null, Remove User Info!");
            logInfo.setUserInfo(null);
            logInfo.loadResourceUserIdentifier();
            enqueueSystemInfoLog("Remove User Info!");

            return true;
        }

        Map<String, Object> pUserInfo = logInfo.getUserInfo();
        Map<String, Object> cUserInfo = userInfo.info();

        boolean isSameUserInfo = false;
        if(pUserInfo == null) {
            NxLogcat.i("Prev UserInfo is Null!");
        }
        else if(cUserInfo.keySet().size() != pUserInfo.keySet().size()) {
            NxLogcat.i("UserInfo size is not same! (current, prev)");
        }
        else {
            // The two are equal only if they have the same number of keys and every current key
            // maps to an equal, non-null previous value. With equal counts this means both key
            // sets match.
            isSameUserInfo = true;
            for(String key : cUserInfo.keySet()) {
                Object pUserVal = pUserInfo.get(key);
                if(pUserVal == null || cUserInfo.get(key).equals(pUserVal) == false) {
                    NxLogcat.i("Key:" + key + ", Other value, prev val:" + pUserVal + ", cur val:" + cUserInfo.get(key));
                    isSameUserInfo = false;
                    break;
                }
                else {
                    NxLogcat.i("Key:" + key + ", Same value, prev val:" + pUserVal + ", cur val:" + cUserInfo.get(key));
                }
            }
        }

        // Identical info does nothing. Changed info is stored, the identifier is reloaded and a
        // snapshot log is sent. The method returns true in both cases.
        if(isSameUserInfo == false) {
            NxLogcat.i("Change User Info!");
            logInfo.setUserInfo(cUserInfo);
            logInfo.loadResourceUserIdentifier();
            enqueueSystemInfoLog("Change User Info!");
        }

        return true;
    }

    /**
     * set user Extra information(custom set key and value)
     * @return succ to set userExtraInfo
     */
    public boolean setUserExtraInfo(String key, String value) {
        NxLogcat.i("setUserExtraInfo() called by NexonAnalyticsSDK");

        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        if(NxUtils.isNullOrEmpty(key) || NxUtils.isNullOrEmpty(value)) {
            NxLogcat.e("Key or value is not entered!");
            return false;
        }

        // The result comes straight from NxLogInfo.setExtraUserInfo.
        return NxLogInfo.getInstance().setExtraUserInfo(key, value);
    }

    public boolean restartLogSender(long period, TimeUnit timeUnit) {
        if(NxStateManager.getInstance().isValidModule() == false) {
            return false;
        }

        if(period <= 0 || timeUnit == null) {
            NxLogcat.e("period value Error! or TimeUnit null value!");
            return false;
        }

        // The period and the TimeUnit object travel in the body of a what 6 message with a null
        // type name, so the handler thread applies the change.
        Map<String, Object> reqLogBody = new HashMap<>();
        reqLogBody.put("external_period", period);
        reqLogBody.put("external_timeunit", timeUnit);

        onHandledLog(6, makeRequestLog(null, 0, reqLogBody, false));

        NxLogcat.i("NexonAnalyticsSDK call to restart LogSender period!");

        return true;
    }

    /**
     * Every public call funnels through here. The message comes from the handler's pool, and a
     * false result from sendMessage means the looper is exiting, so the log is dropped and only an
     * error is written.
     */
    private void onHandledLog(int what, NxRequestLog logData) {
        Handler logMsgHandler = msgHandlerThread.getNxMsgHandler();
        Message msg = logMsgHandler.obtainMessage();
        msg.what = what;
        msg.obj = logData;

        if(logMsgHandler.sendMessage(msg) == false) {
            // 루퍼가 종료된 경우
            NxLogcat.e("Processing looper is exited!");
        }
    }


    private void setMetaDataValue(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // GET_META_DATA fills appInfo.metaData with the manifest's application meta-data
            // entries.
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // SystemSnapshotOn Value (meta-data가 없으면 기본값 true)
            boolean systemSnapShotOn = appInfo.metaData == null
                    || appInfo.metaData.getBoolean("com.callalin.platform.AnalyticsSystemSnapshotOn", true);
            NxLogcat.i("SystemSnapshot META DATA setting ON : " + systemSnapShotOn);
            NxSystemInfo.getInstance().setSystemsnapshotOn(systemSnapShotOn);

            // Touch Event On Value
            boolean touchEventOn = appInfo.metaData == null
                    || appInfo.metaData.getBoolean("com.callalin.platform.AnalyticsTouchEventOn", true);
            NxLogcat.i("Touch Event META DATA setting ON : " + touchEventOn);
            NxDisplayEventInfo.touchEventCollectionOn = touchEventOn;
        } catch(PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, both flags keep whatever values they already had.
            NxLogcat.e("Exception in MetaData setting : " + e.toString());
        }
    }

    /**
     * Across the callers, checkState means 2 for valid input, 1 for input that failed checks and 0
     * for internal logs. The creation time is taken on the calling thread, before the handler sees
     * the log.
     */
    protected NxRequestLog makeRequestLog(String typeName, int checkState, Map body, boolean isNxlogTypeJson) {
        NxRequestLog reqLog = new NxRequestLog();
        reqLog.setCreateUpTime(SystemClock.elapsedRealtime());
        reqLog.setTypeName(typeName);
        reqLog.setSummaryType(checkState);
        reqLog.setNxLogBody(body);
        reqLog.setNxlogType(isNxlogTypeJson);

        return reqLog;
    }








    //***************************************************************************************
    // ****************************** START TEST
    //***************************************************************************************
    public boolean initialize_TEST(Application application, NxGameClientInfo clientInfo, Map<String, Object> inputVal) {
        // The counters are zeroed first, so getSDKResult_TEST reflects only this run.
        initTestInfos_TEST();

        // This writes into the caller's clientInfo. A non-null map makes initialize post what 8
        // with "config".
        clientInfo.customConfig = inputVal;

        return initialize(application, clientInfo);
    }

    /**
     * This takes a snapshot of the test counters under fixed keys: DeletedCount, TryCount,
     * CompletedCount, RemainCount and isFirstOk.
     */
    public HashMap<String, Object> getSDKResult_TEST() {
        NxTESTInfos testInfos = NxTESTInfos.getInstance();
        HashMap<String, Object> retVal = new HashMap<>();

        long deletedLogCount = testInfos.getDeletedLogCount();
        long sendTryLogCount = testInfos.getSendTryLogCount();
        long sendCompletedLogCount = testInfos.getSendCompletedLogCount();
        long remainLogCount = testInfos.getRemainLogCount();
        boolean isFirstSendCompletedFlag = testInfos.isFirstSendCompletedFlag();

        retVal.put("DeletedCount", deletedLogCount);
        retVal.put("TryCount", sendTryLogCount);
        retVal.put("CompletedCount", sendCompletedLogCount);
        retVal.put("RemainCount", remainLogCount);
        retVal.put("isFirstOk", isFirstSendCompletedFlag);

        return retVal;
    }

    /**
     * This sets all four counters to 0 and clears the first-send flag.
     */
    public void initTestInfos_TEST() {
        NxTESTInfos testInfos = NxTESTInfos.getInstance();

        testInfos.setDeletedLogCount(0L);
        testInfos.setSendTryLogCount(0L);
        testInfos.setSendCompletedLogCount(0L);
        testInfos.setRemainLogCount(0L);
        testInfos.setFirstSendCompletedFlag(false);
    }
    //***************************************************************************************
    // ****************************** END TEST
    //***************************************************************************************



}
