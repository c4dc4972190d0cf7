// STAND-IN: a plain replacement for a game's session server, used by the tests and the example (see README).
package com.callalin.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a game's session server, on 127.0.0.1: answers LINK with
 * LINK_ACK and UNLINK with UNLINK_ACK, keeps every text it receives (client ACKs among them),
 * counts pings, and pushes messages to the connected clients.
 */
public class SessionServerStub extends WebSocketServer {

    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"(\\w+)\"");

    public final List<String> received = new CopyOnWriteArrayList<>();
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final AtomicInteger pings = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    /** @param port 0 for a free one. */
    public SessionServerStub(int port) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        start();
        started.await();
    }

    /** @return the base URL that the uuid is appended to. */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/session/";
    }

    /** Sends a server message to every connected client. */
    public void push(String id, String type, String payload) {
        broadcast("{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"payload\":\"" + payload
                + "\",\"publishTimestamp\":\"" + System.currentTimeMillis() + "\"}");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        paths.add(handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        Matcher type = TYPE.matcher(message);
        if (type.find() && (type.group(1).equals("LINK") || type.group(1).equals("UNLINK"))) {
            conn.send("{\"type\":\"" + type.group(1) + "_ACK\"}");
        }
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        pings.incrementAndGet();
        super.onWebsocketPing(conn, f);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
