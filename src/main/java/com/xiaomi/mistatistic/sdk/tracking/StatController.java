package com.xiaomi.mistatistic.sdk.tracking;

/**
 * Drives one upload cycle: fetch a session, track it, then send stored events; started stays true
 * until the cycle ends or fails.
 */
public class StatController {
    static boolean started = false;
    long sessionTime;

    public static boolean isStarted() {
        return started;
    }

    private void fetchSession() {
        TaskExecutors.getPrimary().post(new com.xiaomi.mistatistic.sdk.tracking.remote.SessionRequest(UploadPolicy.getInstance().getInterval(), new SessionIdCallback(this)));
    }

    final void track(String paramString) {
        TaskExecutors.getSecondary().post(new com.xiaomi.mistatistic.sdk.tracking.remote.UploadRequest(paramString, new ResultCallback(this)));
    }

    final void upload() {
        TaskExecutors.getPrimary().post(new UploadTask(this));
    }

    public void start() {
        // Set before fetching so shouldUpload returns false while this cycle runs.
        started = true;
        fetchSession();
        UploadPolicy.getInstance().markActive();
    }
}
