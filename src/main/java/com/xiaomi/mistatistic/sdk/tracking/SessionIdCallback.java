/*
 * Handles the fetched session: a non-empty one stores its time on the controller and moves on to
 * the upload request, while a null or empty one clears the started flag, ending the attempt.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import android.text.TextUtils;

import com.xiaomi.mistatistic.sdk.tracking.remote.SessionCallback;

class SessionIdCallback implements SessionCallback {
    final StatController manager;

    SessionIdCallback(StatController manager) {
        this.manager = manager;
    }

    @Override
    public void onSessionFetched(String session, long sessionTime) {
        if (!TextUtils.isEmpty(session)) {
            this.manager.sessionTime = sessionTime;
            this.manager.track(session);
        } else {
            StatController.started = false;
        }
    }
}
