// Stand-in for Crashlytics (not served): writes to logcat only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String msg) {
        Log.d("Crashlytics", msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
