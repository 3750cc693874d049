package com.utility.ly.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Looper;

import eventserver.EventServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LyEventsReporterTest {
    /**
     * ips lists the server addresses. The tests treat fore and back as send intervals in seconds
     * while the app is in the foreground and in the background; 30 and 300 here equal the floors
     * checked in intervalsHaveFloors.
     */
    private static final String CONFIG = "{'ips':['127.0.0.1'],'fore':30,'back':300}";

    /**
     * getInstance gives one shared object, and each test calls initialize on it again.
     */
    private final LyEventsReporter reporter = LyEventsReporter.getInstance();
    private Application app;
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new EventServer();
        // the reporter trusts the stand-in server's self-signed certificate
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(EventServer.KEYSTORE)) {
            keyStore.load(in, EventServer.KEYSTORE_PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own; only the trust
        // managers built from EventServer.KEYSTORE are set.
        tls.init(null, trust.getTrustManagers(), null);
        // This changes the JVM-wide default for new HttpsURLConnection instances, so it covers
        // connections the reporter opens that way.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 8095 so the next test's EventServer can bind it again.
        server.stop();
    }

    private void start(String config) throws JSONException {
        reporter.initialize(app, new JSONObject(config));
    }

    /** Moves the clock of the reporter's worker and runs what falls due. */
    private void pass(int seconds) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The isAlive check skips a worker thread that has already ended, so only the running
            // worker's clock moves.
            if (looper.getThread().getName().equals("lyreport_worker") && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(Duration.ofSeconds(seconds));
            }
        }
    }

    private List<Map<String, Object>> received() {
        List<Map<String, Object>> events = new ArrayList<>();
        // Iterating a Collections.synchronizedList needs its lock held by hand, because the
        // server's handler thread may add reports meanwhile.
        synchronized (server.reports) {
            for (Map<String, Object> report : server.reports) {
                // Each report holds its events as a list under "events"; the events of all reports
                // are flattened in arrival order.
                events.addAll((List<Map<String, Object>>) report.get("events"));
            }
        }
        return events;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> event : received()) {
            names.add((String) event.get("name"));
        }
        return names;
    }

    /** Params of the last event of that name the server received. */
    private Map<String, Object> params(String name) {
        // A later match overwrites params, and the result is null when no event of that name
        // arrived.
        Map<String, Object> params = null;
        for (Map<String, Object> event : received()) {
            if (event.get("name").equals(name)) {
                params = (Map<String, Object>) event.get("params");
            }
        }
        return params;
    }

    private String[] cacheFiles() {
        String[] files = new File(app.getCacheDir(), "eventcache").list();
        // File.list gives null when the folder does not exist, which counts here as no cache
        // files.
        return files == null ? new String[0] : files;
    }

    @Test
    public void eventsAndFirstSessionReachTheServer() throws Exception {
        start(CONFIG);
        reporter.logEvent("level_done", Collections.singletonMap("level", "3"));
        Map<String, Object> typed = new HashMap<>();
        typed.put("score", 7);
        typed.put("dropped", new Object());
        // The number 7 is expected to survive and come back as a Long from the server's parser, as
        // params("score") checks. The plain Object, which has no JSON form, is expected to be
        // dropped.
        reporter.logEventInJsonType("score", typed);
        // Nothing is expected to be sent at 29 s. At 30 s, the fore interval, one report is
        // expected to carry firstin, level_done and score together.
        pass(29);
        assertTrue(server.reports.isEmpty());

        pass(1);
        assertEquals(1, server.reports.size());
        Map<String, Object> report = server.reports.get(0);
        assertEquals(app.getPackageName(), report.get("app"));
        // AdvertisingIdClient here returns a random id, so idfa is expected to hold it and not the
        // fallback "unknow-adid".
        assertNotEquals("unknow-adid", report.get("idfa"));
        assertFalse(report.containsKey("userid"));
        assertTrue(names().containsAll(List.of("firstin", "level_done", "score")));
        assertEquals(Map.of("level", "3"), params("level_done"));
        assertEquals(Map.of("score", 7L), params("score"));
        assertEquals("android", params("firstin").get("platform"));
        // The first session's id is expected to equal the install time that firstin carries.
        assertEquals(params("firstin").get("install_time"), params("firstin").get("session_id"));
        // After a successful send no cache file is expected to remain.
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void eventsWaitInTheirCacheWhileTheServerIsDown() throws Exception {
        // The server is stopped before initialize, so the first send fails and the events are
        // expected to wait in one cache file.
        server.stop();
        start(CONFIG);
        reporter.logEvent("offline", null);
        pass(30);
        assertEquals(1, cacheFiles().length);

        server = new EventServer();
        // A new server and a second initialize are expected to send the cached events together
        // with a sessionStart.
        start(CONFIG);
        pass(30);
        assertTrue(names().containsAll(List.of("firstin", "offline", "sessionStart")));
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void aFullCacheIsSentFromItsFile() throws Exception {
        start(CONFIG);
        // firstin plus MAX_LINES_IN_MEM + 1 bulk events and then after are expected to fill two
        // cache files. These go out as two reports holding MAX_LINES_IN_MEM + 3 events in all.
        for (int i = 0; i < LyEventsReporter.MAX_LINES_IN_MEM + 1; i++) {
            reporter.logEvent("bulk", null);
        }
        reporter.logEvent("after", null);
        assertEquals(2, cacheFiles().length);

        pass(30);
        assertEquals(2, server.reports.size());
        assertEquals(LyEventsReporter.MAX_LINES_IN_MEM + 3, names().size());
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void backgroundEndsTheSessionAndForegroundRenewsIt() throws Exception {
        start(CONFIG);
        pass(30);
        Object firstSession = params("firstin").get("session_id");

        // Application.onTrimMemory passes the level to registered component callbacks, so this
        // plays the app going to the background. pass(0) then runs only what is already due on the
        // worker.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pass(0);
        // sessionEnd is expected to be sent at once on background, without waiting out an
        // interval.
        assertEquals("sessionEnd", names().get(names().size() - 1));

        // setup drives the activity through to resumed, which counts as a return to the
        // foreground.
        Robolectric.buildActivity(Activity.class).setup();
        pass(30);
        // After a short absence, the sessionStart is expected to reuse the first session's id.
        assertEquals(firstSession, params("sessionStart").get("session_id"));

        // after 30 minutes away a new session starts
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pass(0);
        long end = app.getSharedPreferences("cc_logs", Context.MODE_PRIVATE).getLong("ly_last_session_end", 0);
        // Moving the stored end time back by 31 * 60 * 1000 = 1,860,000 ms fakes a 31-minute
        // absence without waiting. commit writes the change synchronously, before the activity
        // resumes.
        app.getSharedPreferences("cc_logs", Context.MODE_PRIVATE).edit().putLong("ly_last_session_end", end - 31 * 60 * 1000).commit();
        Robolectric.buildActivity(Activity.class).setup();
        pass(30);
        assertNotEquals(firstSession, params("sessionStart").get("session_id"));
    }

    @Test
    public void intervalsHaveFloors() throws Exception {
        // fore and back values of 1 are expected to be raised to 30 s and 300 s. An event logged
        // in the foreground therefore arrives only at 30 s, and one logged in the background only
        // at 300 s.
        start("{'ips':['127.0.0.1'],'fore':1,'back':1}");
        pass(30);
        reporter.logEvent("fore", null);
        pass(29);
        assertFalse(names().contains("fore"));
        pass(1);
        assertTrue(names().contains("fore"));

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pass(30);
        reporter.logEvent("back", null);
        pass(299);
        assertFalse(names().contains("back"));
        pass(1);
        assertTrue(names().contains("back"));
    }

    @Test
    public void updateServerIpsMovesSendingToTheNewList() throws Exception {
        start("{'ips':['127.0.0.2'],'fore':30}");
        pass(30);
        assertTrue(server.reports.isEmpty());

        reporter.updateServerIps(new JSONObject(CONFIG));
        pass(30);
        assertTrue(names().contains("firstin"));
    }

    @Test
    public void appTokenIsSentOnlyWhenSet() throws Exception {
        start(CONFIG);
        // A null token is expected to leave app_token out of the report.
        reporter.setCustomUserId("user1", null);
        pass(30);
        assertFalse(server.reports.get(0).containsKey("app_token"));

        reporter.setCustomUserId("user1", "token1");
        // The x event is logged so that a second report goes out to carry the token.
        reporter.logEvent("x", null);
        pass(30);
        assertEquals("token1", server.reports.get(1).get("app_token"));
    }

    @Test
    public void printDebugInfosLogsTheCacheCounts() throws Exception {
        start(CONFIG);
        reporter.logEvent("x", null);
        // pass(0) lets the worker take the event in before the counts are printed.
        pass(0);
        reporter.printDebugInfos();
        List<String> lines = new ArrayList<>();
        // ShadowLog keeps what android.util.Log wrote, so the LYEVENT lines can be read back and
        // matched.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LYEVENT")) {
            lines.add(item.msg);
        }
        assertTrue(lines.contains("EventCache count 1"));
        assertTrue(lines.contains("History Files 1, 1 in Memory"));
    }

    @Test
    public void abTestGroupsAreReportedAndStored() throws Exception {
        start(CONFIG);
        // Only non-empty string values are expected to be reported, each as <key>_Player with the
        // group under "type". n, a number, and empty, an empty string, are not.
        new LyABTestSupport(new JSONObject("{'btn':'A','color':'red','n':1,'empty':''}")).reportTestGroup(app);
        pass(30);
        assertTrue(names().containsAll(List.of("btn_Player", "color_Player")));
        assertFalse(names().contains("n_Player") || names().contains("empty_Player"));
        assertEquals(Map.of("type", "A"), params("btn_Player"));

        // a known test is an AppOpen; one no longer running is dropped from the store
        new LyABTestSupport(new JSONObject("{'btn':'B'}")).reportTestGroup(app);
        pass(30);
        assertEquals(Map.of("type", "B"), params("btn_AppOpen"));
        String stored = app.getSharedPreferences("cc_logs", Context.MODE_PRIVATE).getString("lyabtest", null);
        assertEquals("{\"btn\":\"B\"}", stored);
    }
}
