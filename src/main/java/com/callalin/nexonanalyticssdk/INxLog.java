package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * A game log that the game sends through NexonAnalytics.enqueueNxLog.
 */
public interface INxLog {

    String getTypeName();

    Map getNxLogBody();
}
