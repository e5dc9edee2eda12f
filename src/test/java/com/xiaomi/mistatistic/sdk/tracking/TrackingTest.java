/*
 * Exercises the tracking library's page-path recording, upload policies and upload cycle against a
 * StubServer acting as the stats host through the JVM proxy. StatController.started and the
 * UploadPolicy singleton are static, so setUp and tearDown reset them to keep one test's cycle
 * from reaching the next. Work posted to TaskExecutors is awaited with drain, and a running cycle
 * with awaitCycle, before anything is asserted. The tests read the results back from PrefUtils,
 * EventStore and the server's recorded sessions, reports and batches.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** The tracking library's jobs, through its public calls, against the stand-in stats server. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private StubServer server;
    private Activity activity;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = activity.getApplicationContext();
        // ContextHolder gets the activity before any tracking call is made, and started is cleared
        // because a static flag keeps its value from earlier tests.
        ContextHolder.setContext(activity);
        StatController.started = false;
    }

    @After
    public void tearDown() throws Exception {
        UploadPolicy.getInstance().policy = 3; // ends any chain of periodic uploads
        // Waiting out any cycle before server.stop keeps a late request from reaching a closed
        // port, because stop clears the proxy properties.
        awaitCycle();
        server.stop();
    }

    /**
     * Posts a latch count-down and waits for it, which assumes the worker runs tasks in the order
     * they were posted.
     */
    private static void drain(TaskExecutors worker) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        worker.post(done::countDown);
        done.await();
    }

    private static void awaitCycle() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, for the cycle to end; then drains the primary
        // worker so that work queued by the cycle also finishes.
        for (int i = 0; i < 500 && StatController.isStarted(); i++)
            Thread.sleep(10);
        assertFalse(StatController.isStarted());
        drain(TaskExecutors.getPrimary());
    }

    private JSONArray sentEvents() throws Exception {
        // Sends the stored events and returns the events array of the newest batch; with no batch
        // received, the index is -1 and get throws.
        new EventStore().send(7L);
        return server.batches.get(server.batches.size() - 1).getJSONArray("events");
    }

    @Test
    public void pagesBuildThePathAndATimeoutStoresTheSession() throws Exception {
        SessionTracker tracker = SessionTracker.getInstance();
        String app = activity.getPackageName();
        // Expected path: the package prefix is dropped, the repeated .List is stored once and
        // other.Page is kept whole, giving ".Home,.List,other.Page".
        for (String page : new String[] {app + ".Home", app + ".List", app + ".List", "other.Page"}) {
            tracker.pageShown(activity, page);
            tracker.pageLeft(activity);
        }
        drain(TaskExecutors.getPrimary());
        assertEquals(".Home,.List,other.Page", PrefUtils.getString(context, "pv_path", ""));
        // So far the path lives only in preferences, not as a stored event.
        assertEquals(0, new EventStore().getCount());

        long begin = PrefUtils.getLong(context, "session_begin", 0L);
        // left is set 1 s earlier than the timeout allows, so the next page shown counts as a
        // return after the session expired.
        long left = System.currentTimeMillis() - SessionTracker.sessionTimeout - 1000L;
        PrefUtils.putLong(context, "last_deactivate", left); // the user comes back after the timeout
        tracker.pageShown(activity, app + ".Home");
        drain(TaskExecutors.getPrimary());

        assertEquals(".Home", PrefUtils.getString(context, "pv_path", ""));
        assertTrue(PrefUtils.getLong(context, "session_begin", 0L) > left);
        JSONArray events = sentEvents();
        assertEquals(2, events.length());
        // The expired session's event holds "begin-left", sent before the old path.
        assertEquals(begin + "-" + left, events.getJSONObject(0).getString("value"));
        assertEquals(".Home,.List,other.Page", events.getJSONObject(1).getString("value"));
        assertEquals(0, new EventStore().getCount());
    }

    @Test
    public void policyPersistsAndLoads() throws Exception {
        UploadPolicy policy = UploadPolicy.getInstance();
        policy.setPolicy(4, 3600000L);
        drain(TaskExecutors.getPrimary());
        // The fields are overwritten after saving so that only a real read by loadPolicy can
        // restore 4 and 3600000.
        policy.policy = 0;
        policy.interval = -1L;
        policy.loadPolicy();
        drain(TaskExecutors.getPrimary());
        assertEquals(4, policy.policy);
        assertEquals(3600000L, policy.getInterval());

        policy.setPolicy(3, 3600000L);
        drain(TaskExecutors.getPrimary());
        // Under policy 3 getInterval reports -1 even though 3600000 was passed.
        assertEquals(-1L, policy.getInterval());
        policy.loadPolicy();
        drain(TaskExecutors.getPrimary());
        awaitCycle();
        assertEquals("loading policy 3 runs one upload cycle", 1, server.reports.size());
    }

    @Test
    public void shouldUploadAnswersByPolicy() throws Exception {
        UploadPolicy policy = UploadPolicy.getInstance();
        policy.policy = 0;
        assertTrue(policy.shouldUpload());
        StatController.started = true;
        // With policy 0 the only bar is a cycle already running.
        assertFalse("never while a cycle runs", policy.shouldUpload());
        StatController.started = false;

        policy.policy = 1;
        assertTrue(policy.shouldUpload());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With policy 1, an active network is also required.
        assertFalse(policy.shouldUpload());

        policy.policy = 2;
        EventStore store = new EventStore();
        // With policy 2, 49 stored events are not enough and the 50th makes the answer true.
        for (int i = 0; i < 49; i++)
            store.add("path", ".Page" + i);
        assertFalse(policy.shouldUpload());
        store.add("path", ".Page49");
        assertTrue(policy.shouldUpload());

        policy.policy = 3;
        assertFalse(policy.shouldUpload());

        policy.policy = 0;
        // markActive runs while policy is 0, before switching to 4; then a 60 s interval has not
        // passed, but a 10 ms one has after a 30 ms sleep.
        policy.markActive();
        policy.policy = 4;
        policy.interval = 60000L;
        assertFalse(policy.shouldUpload());
        policy.interval = 10L;
        Thread.sleep(30);
        assertTrue(policy.shouldUpload());
    }

    @Test
    public void policyFourRunsItsJobsAfterTheInterval() throws Exception {
        UploadPolicy.getInstance().setPolicy(4, 500L);
        drain(TaskExecutors.getPrimary());
        assertTrue(server.sessions.isEmpty());
        // Polls up to about 5 s for two reports, which at a 500 ms interval needs the first cycle
        // and one more.
        for (int i = 0; i < 500 && server.reports.size() < 2; i++)
            Thread.sleep(10);
        assertTrue("a cycle after the interval, and one after each cycle's interval", server.reports.size() >= 2);
        UploadPolicy.getInstance().policy = 3;
        Thread.sleep(600); // the periodic job still queued finds policy 3 and ends the chain
    }

    @Test
    public void uploadCycleSendsTheStoredEventsWithTheSessionTime() throws Exception {
        new EventStore().add("path", ".Home,.List");
        new EventStore().add("session", "1-2");
        // A single start runs one full cycle: fetch a session, report it, then send the stored
        // events as one batch.
        new StatController().start();
        assertTrue(StatController.isStarted());
        awaitCycle();

        assertEquals(1, server.sessions.size());
        String session = server.sessions.keySet().iterator().next();
        assertEquals(session, server.reports.get(0));
        JSONObject batch = server.batches.get(0);
        // The batch carries the time the server gave out with the session.
        assertEquals((long) server.sessions.get(session), batch.getLong("time"));
        assertEquals(".Home,.List", batch.getJSONArray("events").getJSONObject(0).getString("value"));
        assertEquals(0, new EventStore().getCount());
    }

    @Test
    public void aFailedSessionOrReportEndsTheCycleAndKeepsTheEvents() throws Exception {
        new EventStore().add("path", ".Home");
        // The report fails: the server has forgotten the session by the time it is reported.
        CountDownLatch hold = new CountDownLatch(1);
        // The latch parks the secondary worker, so the cycle's later steps wait behind it while
        // the primary is drained and the sessions are cleared.
        TaskExecutors.getSecondary().post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        new StatController().start();
        drain(TaskExecutors.getPrimary());
        // Holding the server's lock, which handle also takes, keeps the clear from interleaving
        // with a request in progress.
        synchronized (server) {
            server.sessions.clear();
        }
        hold.countDown();
        awaitCycle();
        assertTrue(server.reports.isEmpty());
        assertEquals(1, new EventStore().getCount());

        // The session fetch fails: nothing answers at the stats server's address.
        String port = System.getProperty("http.proxyPort");
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        new StatController().start();
        awaitCycle();
        assertEquals(1, new EventStore().getCount());
        // A fresh server gives tearDown something to stop and sets the proxy properties again.
        server = StubServer.start();
    }
}
