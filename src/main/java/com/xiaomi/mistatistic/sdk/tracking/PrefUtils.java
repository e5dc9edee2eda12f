/*
 * Reads and writes ints, longs and strings in the app-private preferences file "tracking", and
 * returns the given default when a key is absent.
 */
package com.xiaomi.mistatistic.sdk.tracking;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's values, kept in one preferences file. */
class PrefUtils {
    private static final String FILE = "tracking";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    static void putInt(Context context, String key, int value) {
        // commit writes to disk before it returns, so it blocks the calling thread. Reading a key
        // with a getter of a different type than the one it was stored with throws
        // ClassCastException.
        prefs(context).edit().putInt(key, value).commit();
    }

    static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
