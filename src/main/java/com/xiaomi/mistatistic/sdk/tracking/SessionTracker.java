package com.xiaomi.mistatistic.sdk.tracking;

import android.app.Activity;

/**
 * Page views and sessions: an app calls pageShown when a page comes up and pageLeft when it goes.
 */
public class SessionTracker {
    /** A page shown more than this long after the last one left begins a new session. */
    static final long sessionTimeout = 30000L;

    private static SessionTracker instance = null;

    private SessionTracker() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one tracker.
     */
    public static synchronized SessionTracker getInstance() {
        if (instance == null)
            instance = new SessionTracker();
        return instance;
    }

    /** Records the page view on the primary worker; name may be null for the activity's class name. */
    public void pageShown(Activity activity, String name) {
        // This goes to the same single-thread worker as pageLeft, so shows and leaves are handled
        // in the order they were called.
        TaskExecutors.getPrimary().post(new PageViewTask(this, activity, name));
    }

    /** Stores when the page was left, on the primary worker, after the views posted before it. */
    public void pageLeft(final Activity activity) {
        TaskExecutors.getPrimary().post(new Job() {
            @Override
            public void execute() {
                // Wall-clock milliseconds, so changing the device clock shifts this time.
                PrefUtils.putLong(activity.getApplicationContext(), "last_deactivate", System.currentTimeMillis());
            }
        });
    }

    void recordSession(Activity activity, long begin, long end) {
        // Stored as "begin-end", e.g. "1000-61000".
        new EventStore().add("session", begin + "-" + end);
    }

    /** The path with the page's name appended. */
    String appendPage(String path, String name) {
        // "" with Home gives "Home", then "Home" with List gives "Home,List".
        return path.isEmpty() ? name : path + "," + name;
    }

    /** Stores the path of a finished session as an event. */
    void recordPath(Activity activity, String path) {
        new EventStore().add("path", path);
    }
}
