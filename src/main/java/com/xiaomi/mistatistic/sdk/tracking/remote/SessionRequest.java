/*
 * Asks /session for a session with the given interval and hands the parsed id and time to the
 * callback.
 */
package com.xiaomi.mistatistic.sdk.tracking.remote;

import com.xiaomi.mistatistic.sdk.tracking.Job;

import org.json.JSONObject;

/** Asks the stats server for a new session. */
public class SessionRequest implements Job {
    private final long interval;
    private final SessionCallback callback;

    public SessionRequest(long interval, SessionCallback callback) {
        this.interval = interval;
        this.callback = callback;
    }

    @Override
    public void execute() {
        String answer = StatsClient.post("/session", "application/x-www-form-urlencoded", "interval=" + interval);
        String session = "";
        long time = 0L;
        // A failed post, bad JSON or a missing key all give an empty id and time 0, and the
        // callback runs in every case.
        if (answer != null) {
            try {
                JSONObject json = new JSONObject(answer);
                session = json.getString("session");
                time = json.getLong("time");
            } catch (Exception e) {
                session = "";
            }
        }
        callback.onSessionFetched(session, time);
    }
}
