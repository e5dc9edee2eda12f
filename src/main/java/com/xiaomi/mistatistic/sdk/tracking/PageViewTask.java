/*
 * Records a page view and keeps session bounds in preferences under session_begin, last_deactivate
 * and pv_path, the accumulated page path. A missing begin time starts a session now; a begin time
 * without a deactivate time restarts it and flushes the stored path; a gap since the last
 * deactivate above SessionTracker.sessionTimeout records the old session from its begin to that
 * deactivate time, flushes the path and starts a new session. The given name, or else the class
 * name, is then appended to the path unless the path already ends with it.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import android.app.Activity;
import android.text.TextUtils;

class PageViewTask implements Job {
    final SessionTracker tracker;
    final Activity activity;
    final String activityName;

    PageViewTask(SessionTracker tracker, Activity activity, String activityName) {
        this.tracker = tracker;
        this.activity = activity;
        this.activityName = activityName;
    }

    @Override
    public void execute() {
        long currentTimeMillis = System.currentTimeMillis();
        long sessionBegin = PrefUtils.getLong(activity.getApplicationContext(), "session_begin", 0L);
        long lastDeactivate = PrefUtils.getLong(activity.getApplicationContext(), "last_deactivate", 0L);
        String pvPath = PrefUtils.getString(activity.getApplicationContext(), "pv_path", "");
        if (sessionBegin <= 0L) {
            PrefUtils.putLong(activity.getApplicationContext(), "session_begin", currentTimeMillis);
        } else if (lastDeactivate <= 0L) {
            PrefUtils.putLong(activity.getApplicationContext(), "session_begin", currentTimeMillis);
            if (!TextUtils.isEmpty(pvPath)) {
                tracker.recordPath(activity, pvPath);
                pvPath = "";
            }
        }
        if ((lastDeactivate > 0L) && (currentTimeMillis - lastDeactivate > SessionTracker.sessionTimeout)) {
            tracker.recordSession(activity, sessionBegin, lastDeactivate);
            if (!TextUtils.isEmpty(pvPath)) {
                tracker.recordPath(activity, pvPath);
                pvPath = "";
            }
            PrefUtils.putLong(activity.getApplicationContext(), "session_begin", currentTimeMillis);
        }
        String name;
        if (!TextUtils.isEmpty(this.activityName))
            name = this.activityName;
        else
            name = this.activity.getClass().getName();
        String packageName = this.activity.getPackageName();
        // Every occurrence of the package name is removed, e.g. package com.a and class com.a.Main
        // give .Main.
        if (name.startsWith(packageName))
            name = name.replace(packageName, "");
        if (!pvPath.endsWith(name)) {
            String newPath = tracker.appendPage(pvPath, name);
            PrefUtils.putString(activity.getApplicationContext(), "pv_path", newPath);
        }
    }
}
