package com.xiaomi.mistatistic.sdk.tracking.remote;

/**
 * Runs once per request, on the thread that executes the UploadRequest.
 */
public interface UploadCallback {
    /** Called with whether the stats server accepted the report. */
    void onUploadFinished(boolean accepted);
}
