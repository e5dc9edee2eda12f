package com.xiaomi.mistatistic.sdk.tracking.remote;

/**
 * Runs on the thread that executes the SessionRequest. A failure gives an empty id with time 0.
 */
public interface SessionCallback {
    /** Called with the new session's id and time, or with an empty id when the request failed. */
    void onSessionFetched(String session, long sessionTime);
}
