/*
 * Mutable bean with no validation. The handler thread reads its fields to build a stored record
 * and may replace its body.
 */
package com.callalin.nexonanalyticssdk.log;

import java.util.Map;

/**
 * One log on its way from a public call to the handler thread.
 */
public class NxRequestLog {
    /**
     * Uptime at creation; NxLogInfo.getLogTime turns it into wall-clock time.
     */
    private long createUpTime;
    private String typeName;
    private int summaryType;
    /**
     * Raw Map; for snapshot messages the handler thread replaces it with a merged map.
     */
    private Map nxLogBody;
    /**
     * Written to the record's nxlog field.
     */
    private boolean nxlogType;

    public long getCreateUpTime() {
        return createUpTime;
    }

    public void setCreateUpTime(long createUpTime) {
        this.createUpTime = createUpTime;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int summaryType) {
        this.summaryType = summaryType;
    }

    public Map getNxLogBody() {
        return nxLogBody;
    }

    public void setNxLogBody(Map nxLogBody) {
        this.nxLogBody = nxLogBody;
    }

    public boolean isNxlogType() {
        return nxlogType;
    }

    public void setNxlogType(boolean nxlogType) {
        this.nxlogType = nxlogType;
    }
}
