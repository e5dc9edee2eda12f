package com.welvirix.dig.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared helpers of the screens: the network check, HTTP fetches of text and images, and toasts.
 */
public class C {

	private final static String TAG = "C";

	/**
	 * True only when there is an active network and it reports itself connected. No active network
	 * gives null, which reads as not connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The body of an HTTP GET as UTF-8, or "" when the request fails. */
	public static String getStringFromURL(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until the stream ends, 4096 bytes at a time, and holds the whole body in
			// memory.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			// An HTTP error status makes getInputStream throw, so it also ends here. An empty body
			// and a failure both give "", and callers cannot tell them apart.
			Log.w(TAG, "fetch failed: " + url, e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The image at path decoded with opts as its sample size, or null when it fails. */
	public static Bitmap getBitMap(String path, int opts) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes a 1920x1080 image as 960x540, a quarter of the pixels.
			// Values of 1 or less decode at full size.
			options.inSampleSize = opts;
			InputStream in = conn.getInputStream();
			// Data that is not an image decodes to null, which is returned as it is.
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			Log.w(TAG, "image failed: " + path, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void msgbox(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
