package kr.co.callalin.mdev.network.session.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class NXPSessionUtil {

    public static boolean isConnected(NXPReadyState readyState) {
        return readyState == NXPReadyState.CONNECTED;
    }

    public static boolean isNotConnected(NXPReadyState readyState) {
        return !isConnected(readyState);
    }

    /**
     * Only a socket that is connecting or connected can be closed.
     */
    public static boolean canDisconnectable(NXPReadyState readyState) {
        return readyState == NXPReadyState.CONNECTING || readyState == NXPReadyState.CONNECTED;
    }

    public static boolean canNotDisconnectable(NXPReadyState readyState) {
        return !canDisconnectable(readyState);
    }

    public static boolean canNotConnectable(NXPReadyState readyState) {
        return canDisconnectable(readyState) || readyState == NXPReadyState.DISCONNECTING;
    }

    /**
     * @return the parsed object, or null when the text is not a JSON object.
     */
    public static JSONObject stringToJsonObject(String message) {
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            return null;
        }
    }
}
