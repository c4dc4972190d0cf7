package kr.co.callalin.mdev.network.session.socket;

/**
 * Consumes no server ack, so every LINK / UNLINK is resent after the ack wait.
 */
public class NXPWebSocketSkipServerAckMessageProcessing implements NXPWebSocketMessagePostProcessingInterface {

    @Override
    public boolean isServerAck(String message) {
        return false;
    }
}
