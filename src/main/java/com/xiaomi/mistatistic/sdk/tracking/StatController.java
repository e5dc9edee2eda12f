/*
 * Drives one upload as a chain of posted jobs: start sets the flag and requests a session, whose
 * callback calls track to post the upload request, whose callback calls upload to post an
 * UploadTask; a failed step clears the flag.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import com.xiaomi.mistatistic.sdk.tracking.remote.SessionRequest;
import com.xiaomi.mistatistic.sdk.tracking.remote.UploadRequest;

public class StatController {
    static boolean started = false;
    long sessionTime;

    public static boolean isStarted() {
        return started;
    }

    private void fetchSession() {
        TaskExecutors.getPrimary().post(new SessionRequest(UploadPolicy.getInstance().getInterval(), new SessionIdCallback(this)));
    }

    final void track(String session) {
        TaskExecutors.getSecondary().post(new UploadRequest(session, new ResultCallback(this)));
    }

    final void upload() {
        TaskExecutors.getPrimary().post(new UploadTask(this));
    }

    public void start() {
        started = true;
        fetchSession();
        UploadPolicy.getInstance().markActive();
    }
}
