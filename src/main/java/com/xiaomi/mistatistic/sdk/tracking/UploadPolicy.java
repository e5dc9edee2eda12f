/*
 * Single shared holder of the upload policy code and interval; setPolicy and loadPolicy only post
 * jobs to the primary executor, which later write these fields.
 */
package com.xiaomi.mistatistic.sdk.tracking;

public class UploadPolicy {
    private static UploadPolicy instance = null;
    int policy = 3;
    long interval;
    private long lastTime;

    private UploadPolicy() {
    }

    public static synchronized UploadPolicy getInstance() {
        if (instance == null)
            instance = new UploadPolicy();
        return instance;
    }

    public void setPolicy(int policy, long interval) {
        TaskExecutors.getPrimary().post(new UploadPolicyUpdater(this, policy, interval));
    }

    public void loadPolicy() {
        TaskExecutors.getPrimary().post(new PolicyLoader(this));
    }

    public void markActive() {
        this.lastTime = System.currentTimeMillis();
        // Only policy 4 schedules a PeriodicUploadJob, delayed by the interval.
        if (this.policy == 4)
            TaskExecutors.getPrimary().postDelayed(new PeriodicUploadJob(this), this.interval);
    }

    public boolean shouldUpload() {
        boolean upload = false;
        // No new upload is allowed while one is already in progress.
        if (StatController.isStarted())
            return upload;
        // Policy 0 always uploads, 1 when NetworkUtils reports a connection, 2 once at least 50
        // events are stored, and 4 once the interval has passed since markActive, e.g. interval
        // 86400000 with the last mark 90000000 ms ago gives true; any other code, including 3,
        // returns false here.
        switch (this.policy) {
            case 0:
                upload = true;
                break;
            case 1:
                if (NetworkUtils.isConnected(ContextHolder.getContext())) {
                    upload = true;
                }
                break;
            case 2:
                if (new EventStore().getCount() >= 50) {
                    upload = true;
                }
                break;
            case 4:
                if (System.currentTimeMillis() - this.lastTime >= this.interval)
                    upload = true;
                break;
            default:
                break;
        }
        return upload;
    }

    public long getInterval() {
        return this.interval;
    }
}
