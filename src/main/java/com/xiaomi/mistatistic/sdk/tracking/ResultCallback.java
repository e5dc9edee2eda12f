/*
 * Ends an upload request: if accepted, the controller posts an UploadTask; otherwise the started
 * flag is cleared, letting shouldUpload return true again.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import com.xiaomi.mistatistic.sdk.tracking.remote.UploadCallback;

class ResultCallback implements UploadCallback {
    final StatController manager;

    ResultCallback(StatController manager) {
        this.manager = manager;
    }

    @Override
    public void onUploadFinished(boolean accepted) {
        if (accepted) {
            this.manager.upload();
            return;
        }
        StatController.started = false;
    }
}
