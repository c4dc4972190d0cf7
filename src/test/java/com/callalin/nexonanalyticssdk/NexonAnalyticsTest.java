/*
 * Tests the analytics SDK end to end under Robolectric. Before each test the state manager is
 * reset, the singleton is initialised against a local log server, and the send period drops to 50
 * ms; each test then enqueues logs and polls what the server received. sent parses every posted
 * JSON array and keeps entries by their type field, awaitLog polls sent, and awaitMarker relies on
 * in-order sending, so once a marker arrives all earlier logs have too. The log server is static
 * and shared, so sent also sees posts from earlier tests, and assertions pick the last matching
 * logs or filter by a unique name.
 */
package com.callalin.nexonanalyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.callalin.stubs.LogServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts the SDK as a game does and reads what the stand-in log server received.
 */
@RunWith(RobolectricTestRunner.class)
public class NexonAnalyticsTest {

    /**
     * Static, so one server on one port serves every test; it is created lazily and replaced only
     * by the unreachable-server test.
     */
    private static LogServerStub logServer;

    /**
     * The SDK is a singleton, so its state carries over between tests, and each test
     * re-initialises it.
     */
    private final NexonAnalytics analytics = NexonAnalytics.getInstance();
    private Application application;

    @Before
    public void startGame() throws Exception {
        if (logServer == null) {
            logServer = new LogServerStub(0);
        }
        application = RuntimeEnvironment.getApplication();
        // Resetting the state to 0 lets initialize succeed again, since
        // initializeTakesOnlyAGoodFirstCall shows a repeat is refused while the state stays set.
        NxStateManager.getInstance().setCurrentState(0);
        assertTrue(analytics.initialize(application, clientInfo("service-1")));
        // A 50 ms period keeps each wait in awaitLog short.
        assertTrue(analytics.restartLogSender(50, TimeUnit.MILLISECONDS));
    }

    private NxGameClientInfo clientInfo(String serviceId) {
        NxGameClientInfo info = new NxGameClientInfo();
        info.serviceId = serviceId;
        // The log server's URL serves as the region domain, which is where the SDK posts its logs.
        info.regionDomain = logServer.url();
        return info;
    }

    /** @return every log of the type that the log server received so far. */
    private static List<JSONObject> sent(String type) throws Exception {
        // Each post body is a JSON array of log objects; entries of any other type are skipped.
        List<JSONObject> logs = new ArrayList<>();
        for (String post : logServer.posts()) {
            JSONArray array = new JSONArray(post);
            for (int i = 0; i < array.length(); i++) {
                if (type.equals(array.getJSONObject(i).optString("type"))) {
                    logs.add(array.getJSONObject(i));
                }
            }
        }
        return logs;
    }

    /** @return the last log of the type, once the log server has received one. */
    private static JSONObject awaitLog(String type) throws Exception {
        // Polls up to 200 times at 25 ms, about five seconds, before failing.
        for (int i = 0; i < 200; i++) {
            List<JSONObject> logs = sent(type);
            if (!logs.isEmpty()) {
                // The last match is taken because the shared server keeps logs of the same type
                // from earlier tests.
                return logs.get(logs.size() - 1);
            }
            Thread.sleep(25);
        }
        fail("The log server received no " + type);
        // fail throws, so this return is never reached.
        return null;
    }

    /** Logs are stored and sent in order, so once this marker arrives everything before it has. */
    private void awaitMarker(String marker) throws Exception {
        analytics.enqueueLog(marker, Collections.singletonMap("marker", true));
        awaitLog(marker);
    }

    private static Map<String, Object> body(String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        body.put(key, value);
        return body;
    }

    @Test
    public void initializeTakesOnlyAGoodFirstCall() throws Exception {
        // Two refused calls must leave the state at 0; one good call moves it to 2, and a repeat
        // is refused.
        NxStateManager.getInstance().setCurrentState(0);
        assertFalse(analytics.initialize(application, null));
        assertFalse(analytics.initialize(application, clientInfo("")));
        assertEquals(0, NxStateManager.getInstance().getCurrentState());

        NxGameClientInfo info = clientInfo("service-init");
        // customConfig is expected back under body.config of the initialize log.
        info.customConfig = body("mode", "config-check");
        assertTrue(analytics.initialize(application, info));
        assertFalse(analytics.initialize(application, info));
        assertEquals(2, NxStateManager.getInstance().getCurrentState());

        // initialize restarts the send loop at its default period, so the log waits for it.
        analytics.restartLogSender(50, TimeUnit.MILLISECONDS);
        awaitMarker("initialize-marker");
        JSONObject log = null;
        // Several initialize logs may be on the shared server, so the one with this test's
        // serviceid is picked; the loop keeps the last.
        for (JSONObject initLog : sent("initialize")) {
            if (initLog.getJSONObject("header").optString("serviceid").equals("service-init")) {
                log = initLog;
            }
        }
        assertEquals("config-check", log.getJSONObject("body").getJSONObject("config").getString("mode"));
        // os_name is expected as Android followed by the release string.
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, log.getJSONObject("body").getString("os_name"));
    }

    @Test
    public void sendingPostsStoredLogsAndDeletesThem() throws Exception {
        // A zero period and a null time unit are both refused.
        assertFalse(analytics.restartLogSender(0, TimeUnit.SECONDS));
        assertFalse(analytics.restartLogSender(1, null));

        analytics.enqueueLog("send-check", body("n", 1));
        JSONObject log = awaitLog("send-check");
        assertEquals(1, log.getJSONObject("body").getInt("n"));
        // The posted logKey should match the SDK's current log key, and a RemainCount of 0 shows
        // the stored log was deleted after sending.
        assertEquals(NxLogInfo.getInstance().getCurrentLogKey(), log.getLong("logKey"));
        assertEquals(0L, analytics.getSDKResult_TEST().get("RemainCount"));
    }

    @Test
    public void unreachableLogServerKeepsLogsUntilItAnswers() throws Exception {
        // Keeping the port lets a new server reopen at the URL the SDK already holds.
        int port = logServer.port();
        logServer.stop();
        // Expected to zero the test counters, since the loop below waits for TryCount to leave 0.
        analytics.initTestInfos_TEST();
        analytics.enqueueLog("kept-check", body("n", 1));
        // Waits for one send attempt; with the server down, nothing may complete and the log must
        // stay stored.
        while ((Long) analytics.getSDKResult_TEST().get("TryCount") == 0L) {
            Thread.sleep(25);
        }
        assertEquals(0L, analytics.getSDKResult_TEST().get("CompletedCount"));
        assertTrue((Long) analytics.getSDKResult_TEST().get("RemainCount") >= 1L);

        // Assigning the static field also makes later tests use the new server.
        logServer = new LogServerStub(port);
        awaitLog("kept-check");
    }

    @Test
    public void stabilityLogsChainTheirStages() throws Exception {
        assertFalse(analytics.enqueueStageLog(-9999, null));
        assertFalse(analytics.enqueueErrorLog(-9999, null));
        assertTrue(analytics.enqueueStageLog(101, "first"));
        assertTrue(analytics.enqueueStageLog(102, "second"));
        assertTrue(analytics.enqueueErrorLog(500, "broken"));

        awaitMarker("stability-marker");
        List<JSONObject> logs = sent("stability");
        // Counting back from the end: size - 1 is the error, size - 2 the stage 102 log, size - 3
        // stage 101, and size - 4 a log from the refused error call, expected with summaryType 1.
        JSONObject refusedError = logs.get(logs.size() - 4);
        JSONObject second = logs.get(logs.size() - 2).getJSONObject("body");
        JSONObject error = logs.get(logs.size() - 1).getJSONObject("body");
        assertEquals(1, refusedError.getInt("summaryType"));
        // Each stage log is expected to carry the stage before it, and the error log the stage
        // current when it was sent.
        assertEquals(101, second.getInt("prevStage"));
        assertEquals(102, second.getInt("stage"));
        assertEquals(500, error.getInt("errorCode"));
        assertEquals(102, error.getInt("stage"));
    }

    @Test
    public void gameLogsFunnelAndOnceOnlyLogsAreSent() throws Exception {
        assertTrue(analytics.enqueueLog("game-check", body("gold", 10)));
        assertTrue(analytics.enqueueNxLog(new INxLog() {
            @Override
            public String getTypeName() {
                return "nxlog-check";
            }

            @Override
            public Map getNxLogBody() {
                return body("level", 3);
            }
        }));
        assertTrue(analytics.enqueueLogOnlyOnce("login-check", body("first", true)));
        assertTrue(analytics.enqueueLogOnlyOnce("login-check", body("first", false)));
        // The second funnel log under the same name is accepted but expected not to be sent, so
        // only step 1 arrives.
        assertTrue(analytics.enqueueFunnelLog("tutorial-check", body("step", 1)));
        assertTrue(analytics.enqueueFunnelLog("tutorial-check", body("step", 2)));

        awaitMarker("game-marker");
        assertEquals(10, sent("game-check").get(0).getJSONObject("body").getInt("gold"));
        assertEquals(3, sent("nxlog-check").get(0).getJSONObject("body").getInt("level"));
        // Once-only logs are expected under the type OncePerKeyLog_ plus the key, with only the
        // first body sent.
        assertEquals(1, sent("OncePerKeyLog_login-check").size());
        assertTrue(sent("OncePerKeyLog_login-check").get(0).getJSONObject("body").getBoolean("first"));
        int funnels = 0;
        for (JSONObject funnel : sent("Mobile_Funnel")) {
            if (funnel.getJSONObject("body").getString("funnelstagename").equals("tutorial-check")) {
                funnels++;
                // Filtering by name ignores funnel logs that other tests left on the shared
                // server.
                assertEquals(1, funnel.getJSONObject("body").getJSONObject("funnelinfo").getInt("step"));
            }
        }
        assertEquals(1, funnels);
    }

    @Test
    public void funnelNameSentBeforeADatabaseReopenIsRefusedAfter() throws Exception {
        assertTrue(analytics.enqueueFunnelLog("reopen-check", null));
        awaitMarker("reopen-marker");
        // Closing the database and setting the funnel names to an empty list means the repeat
        // below can be refused only if sent names are read back from storage.
        NxDatabase.getInstance(application).close();
        NxLogInfo.setFunnelNames(Collections.<String>emptyList());

        NxStateManager.getInstance().setCurrentState(0);
        assertTrue(analytics.initialize(application, clientInfo("service-1")));
        analytics.restartLogSender(50, TimeUnit.MILLISECONDS);
        assertTrue(analytics.enqueueFunnelLog("reopen-check", null));
        awaitMarker("reopen-marker-2");
        int funnels = 0;
        for (JSONObject funnel : sent("Mobile_Funnel")) {
            if (funnel.getJSONObject("body").getString("funnelstagename").equals("reopen-check")) {
                funnels++;
            }
        }
        // Exactly one funnel log for the name shows the repeat after the reopen was refused.
        assertEquals(1, funnels);
    }

    @Test
    public void devLogsFollowTheLevel() throws Exception {
        // With level WARN, an INFO dev log is refused while an ERROR one is accepted.
        assertTrue(analytics.setDevLogLevel(NexonAnalytics.DevLogLevel.WARN));
        assertEquals(NexonAnalytics.DevLogLevel.WARN, analytics.getDevLogLevel());
        assertFalse(analytics.enqueueDevLog(NexonAnalytics.DevLogLevel.INFO, "dev-info"));
        assertTrue(analytics.enqueueDevLog(NexonAnalytics.DevLogLevel.ERROR, "dev-error"));

        awaitMarker("dev-marker");
        List<JSONObject> logs = sent("NXLog_DevLog");
        // The refused INFO call still leaves a log with summaryType 1 just before the error, which
        // has summaryType 2.
        assertEquals(1, logs.get(logs.size() - 2).getInt("summaryType"));
        JSONObject error = logs.get(logs.size() - 1);
        assertEquals(2, error.getInt("summaryType"));
        assertEquals("dev-error", error.getJSONObject("body").getString("message"));
    }

    @Test
    public void userInfoStampsLogsAndAChangeSendsASnapshot() throws Exception {
        NxUserInfo user = new NxUserInfo();
        user.userId = "user-7";
        user.characterId = "char-3";
        assertTrue(analytics.setUserInfo(user));
        assertTrue(analytics.setUserInfo(user));
        assertTrue(analytics.setUserExtraInfo("guild", "red"));
        assertTrue(analytics.assignInfoUser("vip", 2));

        // Logs are stamped with the user info when they are stored.
        JSONObject infoUser = awaitLog("Info_User");
        assertEquals(2, infoUser.getJSONObject("body").getInt("vip"));
        JSONObject header = infoUser.getJSONObject("header");
        assertEquals("red", header.getJSONObject("extraUserInfo").getString("guild"));
        assertEquals("char-3", header.getJSONObject("userInfo").getString("characterid"));
        // userIdentifier is expected as characterId, a colon, then userId: char-3:user-7.
        assertEquals("char-3:user-7", header.getString("userIdentifier"));

        // Removing the user should add a Remove snapshot after the Change snapshot, and logs
        // stored afterwards carry a null userIdentifier.
        assertTrue(analytics.setUserInfo(null));
        awaitMarker("user-marker");
        List<JSONObject> snapshots = sent("NXLog_SystemSnapshotM");
        // size - 2 is the snapshot for the change to user-7, and size - 1 the one for the removal.
        JSONObject change = snapshots.get(snapshots.size() - 2).getJSONObject("body");
        assertEquals("Change User Info!", change.getString("extras"));
        assertEquals("user-7", change.getJSONObject("userInfo").getString("userid"));
        assertEquals("Remove User Info!", snapshots.get(snapshots.size() - 1).getJSONObject("body").getString("extras"));
        assertTrue(awaitLog("user-marker").getJSONObject("header").isNull("userIdentifier"));
    }

    @Test
    public void systemSnapshotCarriesDeviceFactsUnlessSwitchedOff() throws Exception {
        assertTrue(analytics.enqueueSystemInfoLog("snapshot-check"));
        JSONObject body = awaitLog("NXLog_SystemSnapshotM").getJSONObject("body");
        assertEquals("snapshot-check", body.getString("extras"));
        assertEquals(android.os.Build.MODEL, body.getString("model"));

        Bundle metaData = new Bundle();
        metaData.putBoolean("com.callalin.platform.AnalyticsSystemSnapshotOn", false);
        // Robolectric's package info is edited in place, so the next initialize reads the flag
        // switched off and the SDK is expected to refuse snapshot logs.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        NxStateManager.getInstance().setCurrentState(0);
        assertTrue(analytics.initialize(application, clientInfo("service-1")));
        assertFalse(analytics.enqueueSystemInfoLog("off"));
    }

    /**
     * Two distinct activity classes, so the diff log can name both.
     */
    public static class LobbyActivity extends Activity {
    }

    public static class BattleActivity extends Activity {
    }

    @Test
    public void activityChangeSendsTheTouchesOfTheActivityLeft() throws Exception {
        Activity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // Two ACTION_DOWN touches on the lobby's decor view; the diff log should count 2 once the
        // battle activity takes over.
        for (int i = 0; i < 2; i++) {
            lobby.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        Robolectric.buildActivity(BattleActivity.class).setup();

        JSONObject body = awaitLog("NXLog_ActivityDiff").getJSONObject("body");
        assertEquals(LobbyActivity.class.getName(), body.getString("prevActivity"));
        assertEquals(BattleActivity.class.getName(), body.getString("currentActivity"));
        assertEquals(2, body.getInt("touchCount"));
    }

    @Test
    public void testCountersReportTheSendLoop() throws Exception {
        NxStateManager.getInstance().setCurrentState(0);
        // After initialize_TEST the period is set to 50 ms again, and the loop waits until
        // DeletedCount reaches 2 before the counters are read.
        assertTrue(analytics.initialize_TEST(application, clientInfo("service-1"), body("test", true)));
        analytics.restartLogSender(50, TimeUnit.MILLISECONDS);
        awaitMarker("counter-marker");
        while ((Long) analytics.getSDKResult_TEST().get("DeletedCount") < 2L) {
            Thread.sleep(25);
        }

        Map<String, Object> result = analytics.getSDKResult_TEST();
        // Every try is expected to have completed, and isFirstOk to be set, since the server
        // answered throughout.
        assertEquals(result.get("TryCount"), result.get("CompletedCount"));
        assertEquals(Boolean.TRUE, result.get("isFirstOk"));
    }
}
