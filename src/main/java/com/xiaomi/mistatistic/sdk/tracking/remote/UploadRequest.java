/*
 * Posts the session id to /track and tells the callback whether the server answered 200.
 */
package com.xiaomi.mistatistic.sdk.tracking.remote;

import com.xiaomi.mistatistic.sdk.tracking.Job;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Reports a session to the stats server. */
public class UploadRequest implements Job {
    private final String session;
    private final UploadCallback callback;

    public UploadRequest(String session, UploadCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void execute() {
        String body;
        try {
            // The id is URL-encoded, so "a b&c" is sent as "session=a+b%26c". UTF-8 is always
            // supported, so the catch is not reached in practice.
            body = "session=" + URLEncoder.encode(session, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        callback.onUploadFinished(StatsClient.post("/track", "application/x-www-form-urlencoded", body) != null);
    }
}
