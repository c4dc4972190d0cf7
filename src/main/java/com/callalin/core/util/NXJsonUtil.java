package com.callalin.core.util;

import org.json.JSONObject;

public class NXJsonUtil {

    /**
     * A list becomes JSON array text, a map JSON object text.
     */
    public static String toJsonString(Object object) {
        return String.valueOf(JSONObject.wrap(object));
    }
}
