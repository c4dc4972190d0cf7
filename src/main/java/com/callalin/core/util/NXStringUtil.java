/*
 * Null-or-empty string checks.
 */
package com.callalin.core.util;

public class NXStringUtil {

    /**
     * Empty counts as null: isNull("") is true.
     */
    public static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotNull(String value) {
        return !isNull(value);
    }

    /**
     * Same result as isNotNull.
     */
    public static boolean isNotEmpty(String value) {
        return !isNull(value);
    }
}
