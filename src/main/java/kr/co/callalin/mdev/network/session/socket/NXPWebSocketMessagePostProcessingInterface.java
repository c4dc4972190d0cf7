/*
 * Decides whether a received socket message is a server ack.
 */
package kr.co.callalin.mdev.network.session.socket;

public interface NXPWebSocketMessagePostProcessingInterface {

    boolean isServerAck(String message);
}
