/*
 * Callback that receives one message string per onMessage call.
 */
package com.callalin.core.socket.callback;

public interface SessionMessageObserver {

    void onMessage(String message);
}
