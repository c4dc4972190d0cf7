/*
 * Runs one scripted game session under Robolectric against local log and session servers, and
 * prints what they received instead of asserting. The analytics half initialises the SDK with the
 * log server as its region domain, shortens the send period, enqueues one log of each kind and
 * sleeps so the send loop can post them. The session half points the session URL property at the
 * session server, wires the preference controller and lifecycle callbacks, then brings an activity
 * to the foreground.
 */
package com.callalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.callalin.core.android.NXPGameActivityLifecycleCallbackManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.socket.WebSocketInterface;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.NxGameClientInfo;
import com.callalin.nexonanalyticssdk.NxUserInfo;
import com.callalin.stubs.LogServerStub;
import com.callalin.stubs.SessionServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import kr.co.callalin.core.requestpostman.request.NXPSessionURL;
import kr.co.callalin.mdev.network.session.socket.NXPWebSocketManager;

/**
 * Plays a game's part against the two stand-ins and prints what they and the observer got.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playGame() throws Exception {
        LogServerStub logServer = new LogServerStub(0);
        SessionServerStub sessionServer = new SessionServerStub(0);
        Application application = RuntimeEnvironment.getApplication();

        NxGameClientInfo clientInfo = new NxGameClientInfo();
        clientInfo.serviceId = "example-service";
        clientInfo.regionDomain = logServer.url();
        NexonAnalytics analytics = NexonAnalytics.getInstance();
        analytics.initialize(application, clientInfo);
        // A 100 ms period lets the queued logs go out within the one-second sleep below.
        analytics.restartLogSender(100, TimeUnit.MILLISECONDS);
        analytics.enqueueStageLog(1, "lobby");
        analytics.enqueueErrorLog(404, "missing asset");
        analytics.enqueueLog("Battle", Collections.singletonMap("score", 120));
        analytics.enqueueLogOnlyOnce("FirstLogin", Collections.singletonMap("day", 1));
        // A repeated once-only key; the analytics tests expect only the first of these to be sent.
        analytics.enqueueLogOnlyOnce("FirstLogin", Collections.singletonMap("day", 2));
        analytics.enqueueFunnelLog("tutorial", null);
        analytics.enqueueDevLog(NexonAnalytics.DevLogLevel.ERROR, "texture failed");
        NxUserInfo user = new NxUserInfo();
        user.userId = "player-1";
        analytics.setUserInfo(user);
        analytics.enqueueSystemInfoLog("example");
        Thread.sleep(1000);
        System.out.println("== the log server received:");
        for (String post : logServer.posts()) {
            System.out.println(post);
        }
        System.out.println("== getSDKResult_TEST(): " + analytics.getSDKResult_TEST());

        // Set before the manager is initialized, so its connection targets the local session
        // server.
        System.setProperty(NXPSessionURL.PROPERTY_SESSION_URL, sessionServer.url());
        NXToyCommonPreferenceController.getInstance().initialize(application);
        application.registerActivityLifecycleCallbacks(NXPGameActivityLifecycleCallbackManager.getInstance());
        WebSocketInterface session = new NXPWebSocketManager();
        session.initialize("example-uuid");
        Robolectric.buildActivity(Activity.class).setup();
        session.setUserInfo(Collections.singletonMap("npToken", "example-token"));
        session.registerMessageObserver(message -> System.out.println("observer got: " + message));
        Thread.sleep(500);
        sessionServer.push("msg-1", "UNICAST", "reward ready");
        // A repeated id, so the observer output shows whether duplicates reach it.
        sessionServer.push("msg-1", "UNICAST", "reward ready");
        sessionServer.push("msg-2", "UNICAST", "event started");
        Thread.sleep(500);
        System.out.println("== the observer:");
        // Idling the main looper runs queued main-thread work, which is where observer output is
        // expected to appear under this heading.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== the session server received: " + sessionServer.received);

        // Stopping both servers frees their ports.
        logServer.stop();
        sessionServer.stop();
    }
}
