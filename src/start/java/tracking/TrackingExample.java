package tracking;

import android.app.Activity;

import com.xiaomi.mistatistic.sdk.tracking.ContextHolder;
import com.xiaomi.mistatistic.sdk.tracking.SessionTracker;
import com.xiaomi.mistatistic.sdk.tracking.StatController;
import com.xiaomi.mistatistic.sdk.tracking.TaskExecutors;
import com.xiaomi.mistatistic.sdk.tracking.UploadPolicy;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * The README's example of the tracking library: the calls an app makes, run against the stand-in
 * stats server. The app shows and leaves the pages of the setting "pages", comes back after the
 * setting "gap" (ms, past the session timeout by default), which stores the old session and its
 * path, and uploads when the policy allows it. Then it prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    @Test
    public void run() throws Exception {
        StubServer stats = StubServer.start();
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            String[] pages = System.getProperty("pages", "Home,List,List,Detail").split(",");

            // This must come before the tracker stores anything, since each EventStore reads the
            // context when it is built.
            ContextHolder.setContext(activity);                  // once, when the app starts
            UploadPolicy.getInstance().setPolicy(1, 0L);         // upload whenever connected
            SessionTracker tracker = SessionTracker.getInstance();
            for (String page : pages) {
                tracker.pageShown(activity, activity.getPackageName() + "." + page);
                // Each page is left at once, so all of them fall in one session.
                tracker.pageLeft(activity);
            }
            // Real time passes here. The default 31000 ms is 1 s past sessionTimeout, and a gap of
            // 30000 ms or less keeps the old session going.
            Thread.sleep(Long.getLong("gap", 31000L));
            tracker.pageShown(activity, activity.getPackageName() + "." + pages[0]);
            // Returns once the primary worker has run everything posted before, the page view
            // above included.
            waitFor(TaskExecutors.getPrimary());
            if (UploadPolicy.getInstance().shouldUpload())
                new StatController().start();

            // Polls every 20 ms until the upload cycle is over.
            while (StatController.isStarted())
                Thread.sleep(20);
            System.out.println("sessions given out: " + stats.sessions);
            System.out.println("sessions reported: " + stats.reports);
            System.out.println("event batches: " + stats.batches);
        } finally {
            stats.stop();
        }
    }

    private static void waitFor(TaskExecutors worker) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Posted last to a one-thread worker, the countdown runs after every job posted before it.
        worker.post(done::countDown);
        done.await();
    }
}
