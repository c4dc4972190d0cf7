/*
 * Null and emptiness checks for strings, maps and any object.
 */
package com.callalin.nexonanalyticssdk;

import java.util.Map;

public class NxUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The raw Map type accepts maps of any key and value types.
     */
    public static boolean isNullOrEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNull(Object value) {
        return value == null;
    }
}
