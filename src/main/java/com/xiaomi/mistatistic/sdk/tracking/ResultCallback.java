package com.xiaomi.mistatistic.sdk.tracking;

import com.xiaomi.mistatistic.sdk.tracking.remote.UploadCallback;

class ResultCallback implements UploadCallback {
    final StatController manager;

    ResultCallback(StatController manager) {
        this.manager = manager;
    }

    @Override
    public void onUploadFinished(boolean paramBoolean) {
        // A successful track moves on to the event upload; failure ends the cycle.
        if (paramBoolean) {
            this.manager.upload();
            return;
        }
        StatController.started = false;
    }
}
