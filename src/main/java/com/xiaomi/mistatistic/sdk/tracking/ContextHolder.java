package com.xiaomi.mistatistic.sdk.tracking;

import android.content.Context;

/** The application context, set once by the app that uses the library. */
public class ContextHolder {
    private static Context context;

    public static void setContext(Context appContext) {
        // Keeps the application context, not the one passed in. getContext gives null until this
        // has run.
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
