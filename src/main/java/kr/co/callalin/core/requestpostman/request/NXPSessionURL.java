package kr.co.callalin.core.requestpostman.request;

/**
 * The session server's base URL, to which the uuid is appended. It is read from the system
 * property "nxp.session.url", e.g. ws://127.0.0.1:9000/session/
 */
public class NXPSessionURL {

    public static final String PROPERTY_SESSION_URL = "nxp.session.url";

    public String getUrl() {
        return System.getProperty(PROPERTY_SESSION_URL);
    }
}
