/*
 * Sends one POST with a UTF-8 body to a path on the fixed server. It returns the answer's text, or
 * null for any code other than 200 and for any failure.
 */
package com.xiaomi.mistatistic.sdk.tracking.remote;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts to the stats server. */
public class StatsClient {
    public static final String SERVER = "http://stats.tracking.example";

    /** The answer's body when the server answers 200, else null. */
    public static String post(String path, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            // path is appended as it is, so "/events" must carry its leading slash.
            conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Closing the output stream here ends the request body before the response code is
            // read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Other 2xx codes, such as 204, count as failure too.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                    answer.write(buffer, 0, n);
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Log.w("StatsClient", "post failed: " + path, e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
