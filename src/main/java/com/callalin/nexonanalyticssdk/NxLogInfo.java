package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The state that every log is stamped with.
 */
public class NxLogInfo {

    private static final NxLogInfo instance = new NxLogInfo();

    private static final Set<String> funnelNames = new HashSet<>();
    private static final Set<String> onlyOnceTypes = new HashSet<>();

    private String toyVersion;
    private String logServer;
    private Map<String, Object> clientInfo = new HashMap<>();
    private long initUpTime;
    private long baseTime;
    private long currentLogKey;
    private int prevStage = -9999;
    private int devLogLevel = NexonAnalytics.DevLogLevel.INFO;
    private Map<String, Object> userInfo;
    private final Map<String, Object> extraUserInfo = new HashMap<>();
    private String userIdentifier;

    public static NxLogInfo getInstance() {
        return instance;
    }

    public static void setFunnelNames(Collection<String> names) {
        synchronized (funnelNames) {
            funnelNames.clear();
            funnelNames.addAll(names);
        }
    }

    /**
     * @return true when the funnel name is new; it is then remembered.
     */
    public static boolean checkAndSetFunnelName(String funnelName) {
        synchronized (funnelNames) {
            return funnelNames.add(funnelName);
        }
    }

    /**
     * @return true when the type is new; it is then remembered.
     */
    public static boolean checkAndSetOnlyOnceType(String typeName) {
        synchronized (onlyOnceTypes) {
            return onlyOnceTypes.add(typeName);
        }
    }

    public synchronized void initialize(Context context, Map<String, Object> clientInfo) {
        this.clientInfo = clientInfo;
    }

    public String getToyVersion() {
        return toyVersion;
    }

    public void setToyVersion(String toyVersion) {
        this.toyVersion = toyVersion;
    }

    public String getLogServer() {
        return logServer;
    }

    public void setLogServer(String logServer) {
        this.logServer = logServer;
    }

    public void setInitUpTime(long initUpTime) {
        this.initUpTime = initUpTime;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    /**
     * @return the wall-clock time of a log made at the given uptime.
     */
    public long getLogTime(long createUpTime) {
        return baseTime + (createUpTime - initUpTime);
    }

    public long getCurrentLogKey() {
        return currentLogKey;
    }

    public void setCurrentLogKey(long currentLogKey) {
        this.currentLogKey = currentLogKey;
    }

    public int getPrevStage() {
        return prevStage;
    }

    public void setPrevStage(int prevStage) {
        this.prevStage = prevStage;
    }

    public int getDevLogLevel() {
        return devLogLevel;
    }

    public void setDevLogLevel(int devLogLevel) {
        this.devLogLevel = devLogLevel;
    }

    public synchronized Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public synchronized void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    public synchronized boolean setExtraUserInfo(String key, String value) {
        extraUserInfo.put(key, value);
        return true;
    }

    /**
     * The identifier joins the current user's values in key order; none without a user.
     */
    public synchronized void loadResourceUserIdentifier() {
        userIdentifier = userInfo == null ? null : TextUtils.join(":", new TreeMap<>(userInfo).values());
    }

    /**
     * @return the client info with the toy version, the user info, the extra user info and the
     * user identifier beside it.
     */
    public synchronized Map<String, Object> getHeader() {
        Map<String, Object> header = new HashMap<>(clientInfo);
        header.put("toyVersion", toyVersion);
        header.put("userInfo", userInfo);
        header.put("extraUserInfo", new HashMap<>(extraUserInfo));
        header.put("userIdentifier", userIdentifier);
        return header;
    }
}
