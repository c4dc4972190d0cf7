/*
 * Holds the client fields that the caller fills in before NexonAnalytics.initialize. info() builds
 * the lowercase-keyed map passed to NxLogInfo.initialize. toyVersion, appLocale, countryName and
 * regionDomain are also read directly by initInfo, and customConfig is read by initialize.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Map;

public class NxGameClientInfo {
    public String serviceId = null;
    public String sessionId = null;
    public String mid = null;
    public String accountNo = null;
    public String accountType = null;

    public String nxlogVersion = null;
    public String toyVersion = null;

    public String appLocale = null;
    public String countryName = null;

    public String regionDomain = null;

    public Map customConfig = null;

    /**
     * serviceid is always put, even when null. Every other field is added only when it is non-null
     * and non-empty, so a blank mid never appears as a key.
     */
    public Map<String, Object> info() {
        Map<String, Object> result = new HashMap<>();
        result.put("serviceid", serviceId);

        if(sessionId != null && !sessionId.isEmpty())
            result.put("sessionid", sessionId);

        if(mid != null && !mid.isEmpty())
            result.put("mid", mid);

        if(accountNo != null && !accountNo.isEmpty())
            result.put("accountno", accountNo);

        if(accountType != null && !accountType.isEmpty())
            result.put("accounttype", accountType);

        if(nxlogVersion != null && !nxlogVersion.isEmpty())
            result.put("version", nxlogVersion);

        if(appLocale != null && !appLocale.isEmpty())
            result.put("applocale", appLocale);

        if(countryName != null && !countryName.isEmpty())
            result.put("countryname", countryName);

        return result;
    }
}
