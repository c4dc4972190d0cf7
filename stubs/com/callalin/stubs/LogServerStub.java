// STAND-IN: a plain replacement for a game's log server, used by the tests and the example (see README).
package com.callalin.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for a game's log server, on 127.0.0.1: keeps each posted body (a JSON array of logs)
 * and answers 200.
 */
public class LogServerStub {

    private final HttpServer server;
    private final List<String> posts = new ArrayList<>();

    /** @param port 0 for a free one. */
    public LogServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (posts) {
                    posts.add(body);
                }
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** @return the posted bodies, oldest first. */
    public List<String> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
