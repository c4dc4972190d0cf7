/*
 * Keeps one client WebSocket session to a URL made from NXPSessionURL plus the uuid, opening it on
 * initialize and on game resume and closing it on game pause. Each incoming text frame is checked
 * in order: a server ack ends the pending ack timeout, non-JSON or incomplete frames become debug
 * messages, already seen ids are only acknowledged, and the rest are recorded, delivered to
 * observers on the main thread and acknowledged when UNICAST. readyState is written under lock and
 * read from caller threads, socket callbacks and main-handler runnables. LINK and UNLINK are sent
 * only while connected, and each arms a ten second timer that sends them again if no ack arrives.
 * After a close that was not forced, the first reconnect is posted at once and later ones wait ten
 * seconds.
 */
package kr.co.callalin.mdev.network.session.socket;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.android.NXPGameActivityLifecycleCallbackInterface;
import com.callalin.core.android.NXPGameActivityLifecycleCallbackManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.socket.WebSocketInterface;
import com.callalin.core.socket.callback.SessionMessageObserver;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import kr.co.callalin.core.requestpostman.request.NXPSessionURL;
import kr.co.callalin.mdev.network.session.internal.NXPReadyState;
import kr.co.callalin.mdev.network.session.internal.NXPSessionEventTimer;
import kr.co.callalin.mdev.network.session.internal.NXPSessionUtil;
import kr.co.callalin.mdev.network.session.internal.callback.NXPTimerEvent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebSocketInterface on top of a WebSocketClient, sharing the mutable fields below
 * between the socket's callback thread and the main thread.
 */
public class NXPWebSocketManager implements WebSocketInterface {

    /**
     * Keys passed as alternating key/value arguments to ToyLog.i for the info logs written on
     * connect, open, close and message receipt.
     */
    private static final String KEY_INFO_LOG_ACTION = "action";
    private static final String KEY_INFO_LOG_PURPOSE = "purpose";
    private static final String KEY_INFO_LOG_READYSTATE = "webSocketReadyState";
    private static final String KEY_INFO_LOG_LATENCY = "latency";
    private static final String KEY_INFO_LOG_MESSAGE_ID = "messageId";
    private static final String KEY_INFO_LOG_MESSAGE_TYPE = "messageType";
    private static final String KEY_INFO_LOG_MESSAGE_PAYLOAD = "messagePayload";


    /**
     * Keys of the server message JSON; validateServerMessage requires id, publishTimestamp,
     * payload and type to be present before a message is handled.
     */
    public static final String KEY_MESSAGE_TYPE = "type";
    public static final String KEY_MESSAGE_ID = "id";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_PUBLISH_TIMESTAMP = "publishTimestamp";
    public static final String KEY_LINK = "LINK_ACK";
    public static final String KEY_UNLINK = "UNLINK_ACK";
    /**
     * npToken is read from the map given to setUserInfo; npsn is read from incoming messages to
     * choose the shape of the client ack.
     */
    private static final String KEY_NPTOKEN = "npToken";
    private static final String KEY_NPSN = "npsn";

    /**
     * Multiplied by 1000 for Handler.postDelayed, so a non-first retry runs 10 * 1000 = 10000 ms
     * after it is scheduled.
     */
    private final int RETRY_CONNECTION_INTERVAL = 10; // 재시도 간격 10초
    /**
     * Also multiplied by 1000: the ack timeout fires 10000 ms after a LINK or UNLINK is sent
     * unless an ack cancels it.
     */
    private final int WAIT_SERVER_ACKNOWLEDGE = 10;     // 서버 인증절차 완료를 기다리는 시간 10초

    /**
     * Created on the first connect and kept afterwards; every later connect reuses it through
     * reconnect().
     */
    private WebSocketClient webSocket; //socket client
    /**
     * An empty token means no user is linked: onOpen sends LINK only when it is non-empty, and
     * setUserInfo compares against it to skip repeated tokens.
     */
    private String npToken = ""; //유저의 토큰
    private String uuid = "";    //연결 URL에 붙는 uuid
    /**
     * Set by pause and cleared by resume; handleWebSocketOnCloseEvent reads it to choose between
     * cancelling and scheduling a retry, and resets it to false.
     */
    private boolean isForceClose = false; //강제로 구현체가 닫혔는지 여부 onPause에 의해서 강제로 종료중일때 자동 재접속을 방지하기 위함
    /**
     * Set true by each successful onOpen and consumed by retryConnection, so only the first retry
     * after a working connection skips the delay.
     */
    private boolean firstRetryConnection = false;       // 첫번째 재접속은 실패 콜백 즉시 시도하도록 설정한다.
    /**
     * Both timestamps are in milliseconds; if an error is recorded at 1000 and the next open at
     * 1600, the logged reconnect latency is 600 and onErrorTimestamp returns to 0.
     */
    private long onOpenTimestamp;                       // 소켓 오픈 시점
    private long onErrorTimestamp;                      // 소켓 실패 시점
    /**
     * Keeps at most one delayed retryConnectionRunnable posted on mainHandler.
     */
    private boolean hasPendingRetryConnectionRunnable = false;  // 펜딩된 재시도연결 Runnable이 있는지 여부
    /**
     * Keeps at most one waitServerAckRunnable posted, so a second request while one is armed does
     * not push the timeout back.
     */
    private boolean needServerAck = false;              // 서버 ack 대기 타이머가 걸려있는지 여부
    private boolean debuggingMode = false;

    /**
     * Held while readyState is written together with the socket call that causes the change, so
     * callbacks that take the same lock see the new state.
     */
    private final Object lock = new Object();
    /**
     * Volatile so the many unlocked reads see the latest state written under lock.
     */
    private volatile NXPReadyState readyState;
    private NXPSessionEventTimer sessionEventTimer;
    private List<SessionMessageObserver> sessionMessageObserverList;
    private Handler mainHandler;
    private NXPWebSocketMessagePostProcessingInterface messageProcessing;
    /**
     * cachedTempMessage holds server messages that arrived with no observer registered,
     * cachedTempDebugMessage holds debug envelopes built with no observer, and cachedServerMessage
     * holds up to 20 recent message ids also stored in preferences.
     */
    private List<String> cachedTempMessage;
    private List<String> cachedTempDebugMessage;
    private List<String> cachedServerMessage;

    /**
     * Sets the initial state, creates the timer, observer list and main-thread handler, and loads
     * the stored message ids used to detect duplicates.
     */
    public NXPWebSocketManager() {
        synchronized (lock) {
            readyState = NXPReadyState.NOT_YET_CONNECTED;
        }

        sessionEventTimer = new NXPSessionEventTimer();
        sessionMessageObserverList = new CopyOnWriteArrayList<>();
        // Bound to the main looper, so observer delivery, the retry runnable and the ack timeout
        // all run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        messageProcessing = new NXPWebSocketMessageProcessing();

        //메시지 캐싱
        cachedTempMessage = new CopyOnWriteArrayList<>();
        cachedTempDebugMessage = new CopyOnWriteArrayList<>();

        //중복 메시지를 관리 하기위한 부분
        cachedServerMessage = new CopyOnWriteArrayList<>();
        // Reads back the JSON array written by cachingServerMessage, so ids seen before the
        // process restarted still count as duplicates; if parsing fails, ids added before the
        // failing entry stay in the list.
        String cachedMessage = NXToyCommonPreferenceController.getInstance().getCachedSessionMessage();
        try {
            JSONArray jsonArray = new JSONArray(cachedMessage);
            for (int i = 0; i < jsonArray.length(); i++) {
                cachedServerMessage.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            ToyLog.d("WebSocket - checkDuplicateMessage 중복 메세지 확인을 위한 데이터가 잘못 저장되었습니다");
        }
    }

    /**
     * Stores the uuid that is appended to the session URL, registers the resume and pause
     * callbacks, then starts the first connection.
     */
    @Override
    public void initialize(@NonNull String uuid) {
        ToyLog.d("WebSocket - initialize. uuid:" + uuid);
        this.uuid = uuid;

        // 게임 프로세스의 resume / pause 에 따라 연결하거나 해제한다.
        NXPGameActivityLifecycleCallbackManager.getInstance().addGameActivityLifecycleCallbacks(new NXPGameActivityLifecycleCallbackInterface() {
            // isForceClose is cleared before connecting, so a close during this connection leads
            // to an automatic retry.
            @Override
            public void onGameProcessResume() {
                printDebuggingMessage("WebSocket - onGameProcessResume 이벤트가 콜백 되었습니다. session 서버로 연결을 시도합니다.");
                isForceClose = false;
                connect();
            }

            // isForceClose is set first so that the close caused by disconnect() cancels retries
            // instead of scheduling one; when the state cannot be disconnected, only a pending
            // retry is removed.
            @Override
            public void onGameProcessPause() {
                isForceClose = true;
                if (NXPSessionUtil.canDisconnectable(readyState)) {
                    printDebuggingMessage("WebSocket - onGameProcessPause 이벤트가 콜백 되었습니다. session 연결을 해제합니다.");
                    disconnect();
                } else {
                    printDebuggingMessage("WebSocket - onGameProcessPause 이벤트가 콜백 되었습니다. 재연결 시도를 중지합니다.");
                    cancelRetryConnection();
                }


            }
        });

        connect();
    }

    /**
     * A null map means no user and becomes an empty token; for example, going from token "A" to
     * null cancels the ack wait, stores "", and sends UNLINK only if connected, otherwise the
     * token is just kept for the next onOpen.
     */
    @Override
    public void setUserInfo(@Nullable Map<String, Object> userInfoMap) throws IllegalArgumentException {
        ToyLog.d("WebSocket - setUserInfo :" + userInfoMap);

        String newNpToken = "";
        if (userInfoMap != null) {
            // Throws before any field changes, so an invalid map leaves the current token and
            // timers as they were.
            validateUserInfo(userInfoMap);
            newNpToken = (String) userInfoMap.get(KEY_NPTOKEN);
        }

        // 같은 토큰이면 리턴한다.
        if (npToken.equals(newNpToken)) {
            return;
        }
        // 다른 토큰이면 대기중이던 서버인증 대기 상태를 종료 후에
        cancelWaitServerAck();
        // 토큰을 갱신한다.
        npToken = newNpToken;

        if (NXPSessionUtil.isConnected(readyState)) {
            // 연결된 상태일때 처리한다.
            if (NXStringUtil.isNull(newNpToken)) {
                unlinkRequest();
            } else {
                linkRequest(newNpToken);
            }
        }

    }

    /**
     * Requires the npToken key with a String value; a key mapped to null also fails the instanceof
     * check and throws.
     */
    private void validateUserInfo(Map<String, Object> mapInfo) throws IllegalArgumentException {
        if (!mapInfo.containsKey(KEY_NPTOKEN)) {
            throw new IllegalArgumentException("'npToken' key does not contain in userInfoMap. mapInfo:" + mapInfo);
        } else {
            Object value = mapInfo.get(KEY_NPTOKEN);
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("'npToken' value is not String type. :" + value);
            }
        }
    }

    /**
     * Adding the same observer twice does nothing; cached messages are flushed only when this add
     * makes the list size exactly one while connected.
     */
    @Override
    public void registerMessageObserver(@NonNull SessionMessageObserver sessionMessageObserver) {
        ToyLog.d("WebSocket - registerSessionMessageObserver :" + sessionMessageObserver);
        if (sessionMessageObserverList.contains(sessionMessageObserver)) {
            return;
        }
        sessionMessageObserverList.add(sessionMessageObserver);
        notifyCachedMessage();
    }

    /**
     * Removal takes effect for later posts; a delivery runnable already queued reads the list when
     * it runs.
     */
    @Override
    public void unregisterMessageObserver(@NonNull SessionMessageObserver sessionMessageObserver) {
        ToyLog.d("WebSocket - unregisterSessionMessageObserver :" + sessionMessageObserver);
        sessionMessageObserverList.remove(sessionMessageObserver);
    }

    /**
     * Flushing here lets debug messages buffered while debugging was off be delivered as soon as
     * debugging is turned on.
     */
    @Override
    public void setDebuggingMode(boolean debuggingMode) {
        ToyLog.d("WebSocket - setDebuggingMode:" + debuggingMode);
        this.debuggingMode = debuggingMode;
        notifyCachedMessage();
    }

    /**
     * Replaces the strategy whose isServerAck onMessage consults, so the change applies from the
     * next received frame.
     */
    @Override
    public void skipServerAckProcessing(boolean isSkipAck) {
        ToyLog.d("WebSocket - skipServerAckProcessing:" + isSkipAck);
        if (isSkipAck) {
            messageProcessing = new NXPWebSocketSkipServerAckMessageProcessing();
        } else {
            messageProcessing = new NXPWebSocketMessageProcessing();
        }
    }


    /**
     * Returns without change when the state cannot connect, reconnects the existing client when
     * there is one, and otherwise builds a new client for the session URL and starts it.
     */
    private void connect() {
        final String LOG_ACTION = "connect";

        ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, LOG_ACTION, KEY_INFO_LOG_PURPOSE, "checkConnectCall", KEY_INFO_LOG_READYSTATE, readyState);

        if (NXPSessionUtil.canNotConnectable(readyState)) {
            return;
        }

        if (webSocket != null) {
            printDebuggingMessage("WebSocket - retryConnect 가 요청 되었습니다.");
            // The state is set under the lock before reconnecting, so callbacks and checks on
            // other threads see CONNECTING and not a stale state. reconnect() waits for the old
            // connection's onClose, which takes the lock, so it runs outside it.
            synchronized (lock) {
                readyState = NXPReadyState.CONNECTING;
            }
            webSocket.reconnect();
            return;
        }

        URI connectURI;

        // Any failure while building the URL ends connect silently: no client is created, the
        // state stays as it was and no retry is scheduled.
        try {
            NXPSessionURL nxpSessionURL = new NXPSessionURL();
            connectURI = new URI(nxpSessionURL.getUrl() + uuid);
            printDebuggingMessage("WebSocket - getUrl, connectURI : " + connectURI.toString());
        } catch (Exception e) {
            return;
        }

        // Captured for onOpen, where older Android versions check this host against the server
        // certificate.
        String host = connectURI.getHost();

        // Each callback below runs on the client's own thread, which is why state changes take
        // lock and main-thread work goes through mainHandler.
        webSocket = new WebSocketClient(connectURI) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                final String LOG_ACTION = "onOpen";
                printDebuggingMessage("WebSocket - onOpen, handshakeData : " + handshakedata.getHttpStatusMessage());

                synchronized (lock) {
                    // Below API N the SSL parameters hook skips the superclass, so the host is
                    // checked here with the default HostnameVerifier; on a mismatch the socket is
                    // closed and onClose goes through handleWebSocketOnCloseEvent like any other
                    // close.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        SSLSession sslSession = ((SSLSocket) getSocket()).getSession();

                        if (!hostnameVerifier.verify(host, sslSession)) {
                            readyState = NXPReadyState.DISCONNECTING;
                            close(CloseFrame.NORMAL, "No subjectAltNames on the certificate match");
                            return;
                        }
                    }

                    // Under lock, the state change, the LINK request and the ping timer start
                    // happen as one step with respect to other locked code.
                    readyState = NXPReadyState.CONNECTED; //접속 성공하였을떄는 무조건 connected
                    // 연결된 상태일때 처리한다.
                    if (NXStringUtil.isNotNull(npToken)) {
                        linkRequest(npToken);
                    }

                    startSendPingTimer();   //ping메시지 전송 시작
                }

                // Removes a delayed retry left from an earlier failure, since the connection is
                // already up.
                cancelRetryConnection();
                onOpenTimestamp = getCurrentSystemTime();

                // A non-zero onErrorTimestamp means this open follows an error, so the gap between
                // them is logged as reconnect latency.
                if (onErrorTimestamp != 0) {
                    ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, LOG_ACTION, KEY_INFO_LOG_PURPOSE, "checkReconnectLatency", KEY_INFO_LOG_LATENCY, onOpenTimestamp - onErrorTimestamp);
                    onErrorTimestamp = 0;
                } else {
                    ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, LOG_ACTION, KEY_INFO_LOG_PURPOSE, "checkOnOpen");
                }

                //다음에 연결이 끊기면 첫 재접속은 즉시 시도한다.
                firstRetryConnection = true;

                //caching된 메시지를 전달한다
                notifyCachedMessage();
            }

            // Handles one text frame; the order of the checks matters because each return skips
            // the caching, delivery and ack that follow.
            @Override
            public void onMessage(String message) {
                ToyLog.d("WebSocket - didReceiveMessage : " + message);

                // Acks are checked before JSON parsing; an ack clears the pending ack timeout and
                // is then shown only as a debug message.
                if (messageProcessing.isServerAck(message)) {
                    printDebuggingMessage(message);
                    cancelWaitServerAck();
                    return;
                }

                JSONObject jsonObject = NXPSessionUtil.stringToJsonObject(message);
                if (jsonObject == null) {
                    //json형식이 아닌 메시지를 전송했을때
                    printDebuggingMessage(message);
                    return;
                }

                //전문 프로토콜의 규격따라 키 값이 없을떄
                if (!validateServerMessage(jsonObject)) {
                    printDebuggingMessage(message);
                    return;
                }

                //중복된 메시지 일때 ack메시지를 전송하고 작업을 중단한다.
                if (checkDuplicateMessage(jsonObject)) {
                    // 중복된 메시지를 filter하고 ack을 보낸다
                    sendClientAck(jsonObject);
                    // A duplicate id is still acknowledged but never cached or delivered to
                    // observers again.
                    return;
                }

                //수신가능한 멧세지 일때 서버 메시지 저장
                cachingServerMessage(jsonObject);
                // JSONObject 형태의 데이터를 전송
                notifySessionMessage(jsonObject);
                // client ack를 전송
                sendClientAck(jsonObject);
            }

            // Only logs and hands off; a close code or remote flag does not change what happens
            // next.
            @Override
            public void onClose(int code, String reason, boolean remote) {
                printDebuggingMessage("WebSocket - onClose" +
                        ", code : " + code +
                        ", reason : " + reason +
                        ", remote : " + remote +
                        ", isForceClose:" + isForceClose);
                handleWebSocketOnCloseEvent();
            }

            // Records the error time for the latency log; if onClose also fires,
            // handleWebSocketOnCloseEvent acts only for the first of the two.
            @Override
            public void onError(Exception ex) {
                printDebuggingMessage("WebSocket - onError : " + ex.getMessage());
                onErrorTimestamp = getCurrentSystemTime();
                handleWebSocketOnCloseEvent();
            }

            // From API N the superclass parameters are applied; below it they are skipped and
            // onOpen verifies the host itself.
            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    super.onSetSSLParameters(sslParameters);
                }
            }
        };

        // The callbacks take the same lock, so none of them can run before CONNECTING is written.
        synchronized (lock) {
            readyState = NXPReadyState.CONNECTING;
            webSocket.connect();
        }
    }

    /**
     * Returns early when already DISCONNECTED, so onError followed by onClose stops the ping timer
     * and schedules a retry only once.
     */
    private void handleWebSocketOnCloseEvent() {
        synchronized (lock) {
            if (readyState == NXPReadyState.DISCONNECTED) {
                return;
            }
            readyState = NXPReadyState.DISCONNECTED;
        }

        ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, "onClose", KEY_INFO_LOG_PURPOSE, "checkClose");
        sessionEventTimer.cancelSendPingTimer();

        // A forced close cancels retries and resets the flag, so the next close that is not forced
        // retries again; otherwise a retry is scheduled and the ack timeout is dropped.
        if (isForceClose) {
            cancelRetryConnection();
            isForceClose = false;
        } else {
            retryConnection();
            cancelWaitServerAck();
        }
    }

    /**
     * Does nothing without a client or when NXPSessionUtil.canNotDisconnectable reports the
     * current state; the resulting onClose then sees isForceClose as set by the caller.
     */
    private void disconnect() {
        if (webSocket == null || NXPSessionUtil.canNotDisconnectable(readyState)) {
            return;
        }

        synchronized (lock) {
            readyState = NXPReadyState.DISCONNECTING;
            webSocket.close();
        }
    }

    /**
     * Sends LINK with the given token only while connected; the ack timer is armed before the send
     * so an ack that arrives right after the send finds a timer to cancel.
     */
    private void linkRequest(String token) {
        final String LOG_ACTION = "linkRequest";
        if (webSocket == null || NXPSessionUtil.isNotConnected(readyState)) {
            printDebuggingMessage("WebSocket - linkRequest : 연결 상태가 CONNECTED 가 아닌데도 불구하고 linkRequest 요청이 호출 되었습니다.");
            return;
        }

        try {
            //서버 ack를 기다리는 타이머를 시작한다.
            waitServerAck();
            webSocket.send("{\"type\":\"LINK\", \"npToken\":\"" + token + "\"}");
            printDebuggingMessage("WebSocket - linkRequest token:" + token);
        } catch (WebsocketNotConnectedException wne) {
            ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, LOG_ACTION, KEY_INFO_LOG_PURPOSE, "checkWebsocketNotConnectedException");
            // The socket is closed, which leads to onClose; the ack timer may still fire, but its
            // runnable does nothing when the state is not connected.
            abnormalCaseDisconnect();
        }
    }

    /**
     * Same flow as linkRequest with a token-free UNLINK message.
     */
    private void unlinkRequest() {
        final String LOG_ACTION = "unlinkRequest";

        if (webSocket == null || NXPSessionUtil.isNotConnected(readyState)) {
            printDebuggingMessage("WebSocket - unlinkRequest : 연결 상태가 CONNECTED 가 아닌데도 불구하고 unlinkRequest 요청이 호출 되었습니다.");
            return;
        }

        try {
            //서버 ack를 기다리는 타이머를 시작한다.
            waitServerAck();
            webSocket.send("{\"type\":\"UNLINK\"}");
            printDebuggingMessage("WebSocket - unlinkRequest");
        } catch (WebsocketNotConnectedException wne) {
            ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, LOG_ACTION, KEY_INFO_LOG_PURPOSE, "checkWebsocketNotConnectedException");
            abnormalCaseDisconnect();
        }
    }

    /**
     * Does not check the client or state itself; each caller reaches it only after using
     * webSocket. isForceClose is untouched, so this close normally schedules a retry.
     */
    private void abnormalCaseDisconnect() {
        synchronized (lock) {
            readyState = NXPReadyState.DISCONNECTING;
            webSocket.close();
        }
    }

    /**
     * Returns false when the id is missing; otherwise a linear search over the at most 20 ids kept
     * in cachedServerMessage.
     */
    private boolean checkDuplicateMessage(@NonNull JSONObject jsonObject) {
        String messageId;
        try {
            messageId = jsonObject.getString(KEY_MESSAGE_ID);
        } catch (JSONException e) {
            ToyLog.d(e.getMessage());
            return false;
        }

        return cachedServerMessage.contains(messageId);
    }

    /**
     * Messages of type DEBUG are neither recorded nor stored, so the same DEBUG message can be
     * delivered again if it is received again.
     */
    private void cachingServerMessage(@NonNull JSONObject jsonObject) {

        // DEBUG 메시지는 캐싱하지 않는다.
        String messageType = jsonObject.optString(KEY_MESSAGE_TYPE);
        if (messageType.equals("DEBUG")) {
            return;
        }


        String messageId;
        try {
            messageId = jsonObject.getString(KEY_MESSAGE_ID);
        } catch (JSONException e) {
            ToyLog.d(e.getMessage());
            return;
        }

        // Keeps the list at 20: with 20 ids, index 0 is dropped and the new id appended, leaving
        // 20.
        if (cachedServerMessage.size() >= 20) {
            cachedServerMessage.remove(0);
        }

        //현재 메시지의 id를 저장
        cachedServerMessage.add(messageId);

        //저장
        String processIdList = NXJsonUtil.toJsonString(cachedServerMessage);
        // The whole id list is written to preferences after every new message, in the JSON array
        // form the constructor reads back.
        NXToyCommonPreferenceController.getInstance().cachingSessionMessage(processIdList);

        // The full message is buffered only when no observer is registered; notifyCachedMessage
        // replays and clears it later.
        if (sessionMessageObserverList.size() < 1) {
            cachedTempMessage.add(jsonObject.toString());
        }

    }

    /**
     * Acknowledges only UNICAST messages, and only while connected; the ack carries the message id
     * and either the npsn or the uuid.
     */
    private void sendClientAck(@NonNull JSONObject jsonObject) {

        String messageId = jsonObject.optString(KEY_MESSAGE_ID);

        String messageType = jsonObject.optString(KEY_MESSAGE_TYPE);
        if (!messageType.equals("UNICAST")) {
            return;
        }

        if (webSocket == null || NXPSessionUtil.isNotConnected(readyState)) {
            printDebuggingMessage("WebSocket - client ack : 연결 상태가 CONNECTED 가 아닌데도 불구하고 client ack 송신이 요청 되었습니다.");
            return;
        }

        try {
            printDebuggingMessage("WebSocket - client ack");
            // NPSN 숫자형태를 지원하기 위한 부분
            long npsn = jsonObject.optLong(KEY_NPSN);
            if (npsn == 0) {
                webSocket.send("{\"id\":\"" + messageId + "\",\"type\":\"ACK\",\"uuid\":\"" + uuid + "\"}");
            } else {
                webSocket.send("{\"id\":\"" + messageId + "\",\"type\":\"ACK\",\"npsn\":" + npsn + "}");
            }
        } catch (WebsocketNotConnectedException wne) {
            ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, "sendClientAck", KEY_INFO_LOG_PURPOSE, "checkWebsocketNotConnectedException");
            abnormalCaseDisconnect();
        }
    }


    /**
     * getString throws JSONException when a key is absent, so a message lacking any of the four
     * keys returns false and is shown only as a debug message.
     */
    private boolean validateServerMessage(@NonNull JSONObject jsonObject) {
        try {
            jsonObject.getString(KEY_MESSAGE_ID);
            jsonObject.getString(KEY_PUBLISH_TIMESTAMP);
            jsonObject.getString(KEY_PAYLOAD);
            jsonObject.getString(KEY_MESSAGE_TYPE);
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Logs on the calling thread, then posts one runnable that calls every registered observer on
     * the main thread with the message text.
     */
    private void notifySessionMessage(@NonNull final JSONObject message) {
        loggingMessageIfNeed(message);

        mainHandler.post(new Runnable() {
            public void run() {
                for (int i = 0; i < sessionMessageObserverList.size(); i++) {
                    sessionMessageObserverList.get(i).onMessage(message.toString()); //핸들러 사용시 메인 스레드에서 동작하게끔 할 수 있음
                }
            }
        });
    }

    /**
     * Debug envelopes have an empty timestamp and return early; for example, with an open at 5000,
     * a message published at 4900 gives -100 and is not logged, while one published at 5200 is
     * logged with latency now minus 5200.
     */
    private void loggingMessageIfNeed(@Nullable final JSONObject message) {
        if (message == null) {
            ToyLog.d("json message is null");
            return;
        }

        String messageTimestamp = message.optString(KEY_PUBLISH_TIMESTAMP);
        if (!NXStringUtil.isNotEmpty(messageTimestamp)) {
            return;
        }

        String messagePayload = message.optString(KEY_PAYLOAD);
        String messageId = message.optString(KEY_MESSAGE_ID);
        String messageType = message.optString(KEY_MESSAGE_TYPE);

        long receiveTimeStamp = Long.valueOf(messageTimestamp);
        long connectTimeDiff = receiveTimeStamp - onOpenTimestamp;

        // 재연결 전에서 넘어온 메시지 필터
        if (connectTimeDiff >= 0) {
            ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, "onMessage",
                    KEY_INFO_LOG_PURPOSE, "checkMessageFromServer",
                    KEY_INFO_LOG_MESSAGE_ID, messageId,
                    KEY_INFO_LOG_MESSAGE_TYPE, messageType,
                    KEY_INFO_LOG_LATENCY, System.currentTimeMillis() - receiveTimeStamp,
                    KEY_INFO_LOG_MESSAGE_PAYLOAD, messagePayload);
        }
    }

    /**
     * Wraps the text in a DEBUG envelope with empty id and timestamp; with no observers it is
     * buffered, with observers it is delivered only in debugging mode and otherwise dropped.
     */
    private void printDebuggingMessage(@NonNull final String message) {
        ToyLog.d(message);

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(KEY_MESSAGE_TYPE, "DEBUG");
            jsonData.put(KEY_PAYLOAD, message);
            // 디버깅 메시지는 datetime에서 제외한다.
            jsonData.put(KEY_PUBLISH_TIMESTAMP, "");
            jsonData.put(KEY_MESSAGE_ID, "");
        } catch (JSONException e) {
            return;
        }

        String debugMessage = jsonData.toString();

        //옵저버가 없으면 캐싱해 두었다가 등록될 때 전송한다.
        if (sessionMessageObserverList.size() < 1) {
            // More than 20 entries causes one removal before each add, so the debug buffer holds
            // at most 21 entries.
            if (cachedTempDebugMessage.size() > 20) {
                cachedTempDebugMessage.remove(0);
            }
            cachedTempDebugMessage.add(debugMessage);
            return;
        }

        if (debuggingMode) {
            notifySessionMessage(jsonData);
        }
    }

    private long getCurrentSystemTime() {
        return System.currentTimeMillis();
    }

    //subscribe 하면서 캐싱된 메시지를 전송한다.
    private void notifyCachedMessage() {
        // The flush happens only when connected and exactly one observer is registered; the debug
        // buffer is kept while debugging is off, so a later setDebuggingMode(true) can still flush
        // it.
        if (readyState == NXPReadyState.CONNECTED && sessionMessageObserverList.size() == 1) {

            //캐싱된 서버 메시지를 전송한다.
            for (int i = 0; i < cachedTempMessage.size(); i++) {
                JSONObject messageJson = NXPSessionUtil.stringToJsonObject(cachedTempMessage.get(i));
                if (messageJson != null) {
                    notifySessionMessage(messageJson);
                }
            }
            cachedTempMessage.clear();

            //디버그 메시지를 전송한다
            if (debuggingMode) {
                for (int i = 0; i < cachedTempDebugMessage.size(); i++) {
                    JSONObject messageJson = NXPSessionUtil.stringToJsonObject(cachedTempDebugMessage.get(i));
                    if (messageJson != null) {
                        notifySessionMessage(messageJson);
                    }
                }
                cachedTempDebugMessage.clear();

            }
        }
    }

    /**
     * Each tick sends a ping while connected; when the state is no longer connected the tick
     * cancels its own timer, and a send failure closes the socket.
     */
    private void startSendPingTimer() {
        sessionEventTimer.startSendPingTimer(new NXPTimerEvent() {
            @Override
            public void onTick() {
                if (webSocket == null || NXPSessionUtil.isNotConnected(readyState)) {
                    printDebuggingMessage("WebSocket - WebSocket ping 전송 : 연결 상태가 CONNECTED 가 아닌데도 불구하고 sendPing 을 시도하였습니다.");
                    sessionEventTimer.cancelSendPingTimer();
                    return;
                }
                try {
                    printDebuggingMessage("WebSocket - WebSocket ping 전송");
                    webSocket.sendPing();
                } catch (WebsocketNotConnectedException wne) {
                    ToyLog.i("WebSocket", KEY_INFO_LOG_ACTION, "startSendPingTimer", KEY_INFO_LOG_PURPOSE, "checkWebSocketNotConnectedException");
                    abnormalCaseDisconnect();
                }
            }
        });
    }

    /**
     * Clears the pending flag before connecting so that a failure in this attempt can schedule the
     * next delayed retry.
     */
    private Runnable retryConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            hasPendingRetryConnectionRunnable = false;
            connect();
        }
    };

    /**
     * Posts the retry at once when firstRetryConnection is set, otherwise posts it once after the
     * interval; repeated failures therefore retry about every ten seconds.
     */
    private void retryConnection() {
        //첫번째 재 접속인 경우에는 무조건 즉시 시도한다.
        ToyLog.d("retryConnection. hasPendingRetryConnectionRunnable : " + hasPendingRetryConnectionRunnable + ", firstRetryConnection : " + firstRetryConnection);

        if (firstRetryConnection) {
            firstRetryConnection = false;
            mainHandler.post(retryConnectionRunnable);
            return;
        }

        if (!hasPendingRetryConnectionRunnable) {
            //RETRY_CONNECTION_INTERVAL * 1000ms 뒤에 실행 하도록 요청
            mainHandler.postDelayed(retryConnectionRunnable, RETRY_CONNECTION_INTERVAL * 1000);
            hasPendingRetryConnectionRunnable = true;
        }
    }

    /**
     * Also clears the flag, so the next retryConnection call can post a new delayed retry.
     */
    private void cancelRetryConnection() {
        hasPendingRetryConnectionRunnable = false;
        mainHandler.removeCallbacks(retryConnectionRunnable);
    }

    /**
     * The timer is not restarted while armed, so several requests in a row share the first
     * request's ten second deadline.
     */
    private void waitServerAck() {
        if (needServerAck) {
            return;
        }

        mainHandler.postDelayed(waitServerAckRunnable, WAIT_SERVER_ACKNOWLEDGE * 1000);
        needServerAck = true;
    }

    private void cancelWaitServerAck() {
        needServerAck = false;
        mainHandler.removeCallbacks(waitServerAckRunnable);
    }

    /**
     * On timeout while connected, sends LINK again with the current token or UNLINK when it is
     * empty; that request arms the timer again, so this repeats every ten seconds until an ack
     * arrives or the connection ends.
     */
    private Runnable waitServerAckRunnable = new Runnable() {
        @Override
        public void run() {
            //Runnable 실행 직전에 CONNECTED상태가 아니면 서버 확인 작업을 진행하지 않는다
            if (NXPSessionUtil.isNotConnected(readyState)) {
                needServerAck = false;
                return;
            }

            cancelWaitServerAck();

            //기존 토큰이 있으면 Link 호출 없으면 UnLink 호출한다.
            if (NXStringUtil.isNull(npToken)) {
                unlinkRequest();
            } else {
                linkRequest(npToken);
            }

        }
    };

}
