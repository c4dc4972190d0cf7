/*
 * Contract of a web-socket client that is initialized with a uuid, takes optional user info, and
 * lets SessionMessageObserver instances be registered and unregistered, plus debugging and
 * acknowledgement switches.
 */
package com.callalin.core.socket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.socket.callback.SessionMessageObserver;

import java.util.Map;

public interface WebSocketInterface {

    void initialize(@NonNull String uuid);

    void setUserInfo(@Nullable Map<String, Object> userInfoMap) throws IllegalArgumentException;

    void registerMessageObserver(@NonNull SessionMessageObserver sessionMessageObserver);

    void unregisterMessageObserver(@NonNull SessionMessageObserver sessionMessageObserver);

    void setDebuggingMode(boolean debuggingMode);

    void skipServerAckProcessing(boolean isSkipAck);
}
