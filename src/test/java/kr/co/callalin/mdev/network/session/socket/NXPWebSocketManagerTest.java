/*
 * Tests the session socket manager against a local session server under Robolectric, with the
 * game's foreground state driving the connection. Before each test a server starts on a free port,
 * the session URL property points at it, and the lifecycle manager is registered; startGame builds
 * a manager, brings up one shared activity, and waits for a new connection path. await idles the
 * main looper between 20 ms sleeps, and idleFor advances the looper's clock to fire delayed work
 * such as ten-second retries and thirty-second pings without real waiting.
 */
package kr.co.callalin.mdev.network.session.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.callalin.core.android.NXPGameActivityLifecycleCallbackManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.socket.WebSocketInterface;
import com.callalin.core.socket.callback.SessionMessageObserver;
import com.callalin.stubs.SessionServerStub;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.co.callalin.core.requestpostman.request.NXPSessionURL;

/**
 * Each test plays a game against the stand-in session server: the core gets the Application, the
 * lifecycle manager is registered, and a real activity brings the game to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class NXPWebSocketManagerTest {

    private SessionServerStub server;
    private ActivityController<Activity> game;
    /**
     * A thread-safe list, since the observer may append from a thread other than the one polling
     * it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final SessionMessageObserver observer = messages::add;

    @Before
    public void startServer() throws Exception {
        server = new SessionServerStub(0);
        // Set before any manager is created, so it connects to this test's server.
        System.setProperty(NXPSessionURL.PROPERTY_SESSION_URL, server.url());
        Application application = RuntimeEnvironment.getApplication();
        NXToyCommonPreferenceController.getInstance().initialize(application);
        application.registerActivityLifecycleCallbacks(NXPGameActivityLifecycleCallbackManager.getInstance());
    }

    @After
    public void stopGame() throws Exception {
        if (game != null) {
            game.pause().stop();
        }
        server.stop();
    }

    /** Starts the game with a new manager and waits until it is connected. */
    private WebSocketInterface startGame(String uuid) {
        // Counting paths first makes the wait below catch this manager's own new connection, not
        // an earlier one.
        int connections = server.paths.size();
        WebSocketInterface manager = new NXPWebSocketManager();
        manager.initialize(uuid);
        // The activity is built once per test; a later manager reuses it because it is already in
        // the foreground.
        if (game == null) {
            game = Robolectric.buildActivity(Activity.class).setup();
        }
        await(() -> server.paths.size() > connections);
        return manager;
    }

    /** Runs the main looper while waiting, as a game's main thread would. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out");
    }

    private static void idleFor(int seconds) {
        // Advances the looper's clock and runs what comes due, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int count(List<String> texts, String part) {
        int count = 0;
        for (String text : texts) {
            if (text.contains(part)) {
                count++;
            }
        }
        return count;
    }

    private void awaitAck(String id, int count) {
        // Matches the JSON prefix of an ack the manager sends back for a message id.
        await(() -> count(server.received, "{\"id\":\"" + id + "\",\"type\":\"ACK\"") >= count);
    }

    @Test
    public void connectionFollowsTheGameAndRetriesADrop() throws Exception {
        startGame("uuid-connect");
        assertEquals("/session/uuid-connect", server.paths.get(0));

        // Going to the background closes the socket, and eleven seconds of looper time must bring
        // no reconnect while the game stays stopped.
        game.pause().stop();
        await(() -> server.getConnections().isEmpty());
        idleFor(11);
        Thread.sleep(200);
        assertEquals(1, server.paths.size());

        game.restart().resume();
        await(() -> server.paths.size() == 2);

        // A drop the game did not cause is expected to be retried, giving a third path.
        for (WebSocket connection : server.getConnections()) {
            connection.close();
        }
        await(() -> server.paths.size() == 3);
    }

    @Test
    public void refusedReconnectIsRetriedAtOnceThenEveryTenSeconds() throws Exception {
        startGame("uuid-retry");
        game.pause().stop();
        await(() -> server.getConnections().isEmpty());
        Thread.sleep(200);
        int port = server.getPort();
        server.stop();

        game.restart().resume();
        // About half a second of looper runs lets the immediate retry fail before the server
        // returns on the same port.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        server = new SessionServerStub(port);
        // Ten seconds of looper time is the expected retry delay, after which the reconnect
        // reaches the new server.
        idleFor(10);
        await(() -> server.paths.size() == 1);
    }

    @Test
    public void tokenIsLinkedAndUnlinked() throws Exception {
        WebSocketInterface manager = startGame("uuid-link");
        manager.registerMessageObserver(observer);
        manager.setDebuggingMode(true);
        // setUserInfo is expected to reject a map without npToken and an npToken that is not a
        // string.
        try {
            manager.setUserInfo(Collections.singletonMap("token", "t"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            manager.setUserInfo(Collections.singletonMap("npToken", 7));
            fail();
        } catch (IllegalArgumentException expected) {
        }

        manager.setUserInfo(Collections.singletonMap("npToken", "token-1"));
        await(() -> count(messages, "LINK_ACK") == 1);
        // Repeating the linked token and waiting 11 seconds must send no second LINK, because the
        // LINK_ACK was consumed.
        manager.setUserInfo(Collections.singletonMap("npToken", "token-1"));
        idleFor(11);
        manager.setUserInfo(null);
        await(() -> count(messages, "UNLINK_ACK") == 1);

        assertEquals(1, count(server.received, "\"type\":\"LINK\", \"npToken\":\"token-1\""));
        assertEquals(1, count(server.received, "\"type\":\"UNLINK\""));
    }

    @Test
    public void skippedAcksResendTheLink() throws Exception {
        WebSocketInterface manager = startGame("uuid-skip");
        // With acks skipped, the ack wait is expected to be ten seconds, so idleFor(10) brings the
        // token a second time.
        manager.skipServerAckProcessing(true);
        manager.setUserInfo(Collections.singletonMap("npToken", "token-2"));
        await(() -> count(server.received, "token-2") == 1);
        idleFor(10);
        await(() -> count(server.received, "token-2") == 2);
    }

    @Test
    public void serverMessagesReachObserversOnceAndUnicastIsAcked() throws Exception {
        WebSocketInterface manager = startGame("uuid-message");
        List<String> second = new CopyOnWriteArrayList<>();
        manager.registerMessageObserver(observer);
        manager.registerMessageObserver(second::add);

        // m1 twice checks duplicates, BROADCAST m2 should get no ack, m3 lacks publishTimestamp
        // and should be dropped unacked, and m4's npsn must be echoed in its ack.
        server.push("m1", "UNICAST", "hello");
        server.push("m1", "UNICAST", "hello");
        server.push("m2", "BROADCAST", "all");
        server.broadcast("{\"id\":\"m3\",\"type\":\"UNICAST\",\"payload\":\"no time\"}");
        server.broadcast("{\"id\":\"m4\",\"type\":\"UNICAST\",\"payload\":\"p\",\"publishTimestamp\":\"1\",\"npsn\":42}");
        // Both m1 copies are acked even though the observer sees m1 once.
        awaitAck("m4", 1);
        awaitAck("m1", 2);
        await(() -> count(second, "\"m4\"") == 1);

        assertEquals(1, count(messages, "\"m1\""));
        assertEquals(1, count(messages, "\"m2\""));
        assertEquals(0, count(messages, "\"m3\""));
        assertEquals(2, count(server.received, "\"id\":\"m1\",\"type\":\"ACK\",\"uuid\":\"uuid-message\""));
        assertEquals(1, count(server.received, "\"id\":\"m4\",\"type\":\"ACK\",\"npsn\":42"));
        assertEquals(0, count(server.received, "\"m2\""));
        assertEquals(0, count(server.received, "\"m3\""));

        // After unregistering, only the second observer gets m5, though it is still acked.
        manager.unregisterMessageObserver(observer);
        server.push("m5", "UNICAST", "later");
        awaitAck("m5", 1);
        await(() -> count(second, "\"m5\"") == 1);
        assertEquals(0, count(messages, "\"m5\""));
    }

    @Test
    public void cachedMessagesReachALateObserverAndIdsOutliveTheManager() throws Exception {
        WebSocketInterface manager = startGame("uuid-cache");
        // c1 arrives before any observer registers and is expected to be cached until one does.
        server.push("c1", "UNICAST", "waiting");
        awaitAck("c1", 1);
        manager.registerMessageObserver(observer);
        await(() -> count(messages, "\"c1\"") == 1);

        game.pause().stop();
        await(() -> server.getConnections().isEmpty());
        Thread.sleep(200);
        // The earlier manager is not shut down, so both connect on resume.
        WebSocketInterface next = new NXPWebSocketManager();
        next.initialize("uuid-next");
        next.registerMessageObserver(observer);
        game.restart().resume();
        await(() -> server.getConnections().size() == 2);
        server.push("c1", "UNICAST", "again");
        // Both managers ack c1, the new one with uuid-next, giving three acks in all, yet the
        // observer keeps one delivery, so seen ids outlive the first manager.
        await(() -> count(server.received, "\"id\":\"c1\",\"type\":\"ACK\",\"uuid\":\"uuid-next\"") == 1);
        awaitAck("c1", 3);
        assertEquals(1, count(messages, "\"c1\""));
    }

    @Test
    public void debuggingModeSendsDebugMessages() {
        // The observer and debugging mode are set before initialize, so the DEBUG messages sent
        // while opening are caught.
        WebSocketInterface manager = new NXPWebSocketManager();
        manager.registerMessageObserver(observer);
        manager.setDebuggingMode(true);
        manager.initialize("uuid-debug");
        game = Robolectric.buildActivity(Activity.class).setup();
        await(() -> count(messages, "\"type\":\"DEBUG\"") > 0 && count(messages, "onOpen") == 1);
    }

    @Test
    public void pingIsSentOnEveryTick() throws Exception {
        startGame("uuid-ping");
        // No ping comes before the first interval, and each 30 seconds of looper time adds one.
        Thread.sleep(200);
        assertEquals(0, server.pings.get());
        idleFor(30);
        await(() -> server.pings.get() == 1);
        idleFor(30);
        await(() -> server.pings.get() == 2);
    }
}
