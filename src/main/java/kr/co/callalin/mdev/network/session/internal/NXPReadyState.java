/*
 * Names the five lifecycle states of a session socket connection.
 */
package kr.co.callalin.mdev.network.session.internal;

public enum NXPReadyState {
    NOT_YET_CONNECTED, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
}
