/*
 * Builds a fresh map of device model, OS release, app label and version, plus a locale and country
 * name set from outside. The handler thread merges that map into snapshot logs.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Device and app facts that fill a system snapshot.
 */
public class NxSystemInfo {

    private static final NxSystemInfo instance = new NxSystemInfo();

    private String appLocale;
    private String countryName;
    private volatile boolean systemsnapshotOn = true;

    public static NxSystemInfo getInstance() {
        return instance;
    }

    public static String getApplicationName(Context context) {
        // loadLabel gives a CharSequence, which valueOf turns into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields null, which the snapshot stores under app_version.
            return null;
        }
    }

    public void setAppLocale(String appLocale) {
        this.appLocale = appLocale;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public boolean isSystemsnapshotOn() {
        return systemsnapshotOn;
    }

    public void setSystemsnapshotOn(boolean systemsnapshotOn) {
        this.systemsnapshotOn = systemsnapshotOn;
    }

    /**
     * Returns a new map on each call, so the handler thread can add keys to it without touching
     * shared state.
     */
    public Map<String, Object> getSystemInfo(Context context) {
        Map<String, Object> info = new HashMap<>();
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("app_name", getApplicationName(context));
        info.put("app_version", getAppVersionName(context));
        // Null until the setters run; HashMap accepts null values.
        info.put("applocale", appLocale);
        info.put("countryname", countryName);
        return info;
    }
}
