/*
 * Recognises a server ack by parsing the message as JSON and comparing its message type with the
 * link and unlink keys.
 */
package kr.co.callalin.mdev.network.session.socket;

import org.json.JSONObject;

import kr.co.callalin.mdev.network.session.internal.NXPSessionUtil;

/**
 * A server ack is a JSON message whose type is LINK_ACK or UNLINK_ACK.
 */
public class NXPWebSocketMessageProcessing implements NXPWebSocketMessagePostProcessingInterface {

    @Override
    public boolean isServerAck(String message) {
        JSONObject jsonObject = NXPSessionUtil.stringToJsonObject(message);
        // Text that is not a JSON object is never an ack.
        if (jsonObject == null) {
            return false;
        }
        String type = jsonObject.optString(NXPWebSocketManager.KEY_MESSAGE_TYPE);
        return type.equals(NXPWebSocketManager.KEY_LINK) || type.equals(NXPWebSocketManager.KEY_UNLINK);
    }
}
