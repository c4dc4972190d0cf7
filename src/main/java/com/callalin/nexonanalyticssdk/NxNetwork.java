/*
 * Singleton HTTP client that posts a JSON body and reports success as a boolean.
 */
package com.callalin.nexonanalyticssdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NxNetwork {

    private static final NxNetwork instance = new NxNetwork();

    private int timeoutMillis;

    public static NxNetwork getInstance() {
        return instance;
    }

    public void initialize() {
        // Until this runs the timeout stays 0, which HttpURLConnection treats as no timeout.
        timeoutMillis = 10000;
    }

    /**
     * Posts the JSON text to the URL.
     * @return true on a 2xx answer.
     */
    public boolean post(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // The body is written and the stream closed before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // For example, 204 counts as success, while 302 or 500 fails, so the send loop keeps
            // those logs stored.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            NxLogcat.w("Log post failed : " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
