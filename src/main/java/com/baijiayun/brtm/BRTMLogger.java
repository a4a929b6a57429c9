package com.baijiayun.brtm;

import android.util.Log;

/** SDK logging through android.util.Log; only errors are logged unless enableLog is set. */
public class BRTMLogger {
    private static final String TAG = "BRTM";
    /**
     * Mutable static and off by default: until it is set, d and v do nothing and e always logs.
     */
    public static boolean enableLog;

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        // String.valueOf logs a null message as "null" instead of passing null to Log.
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        if (enableLog) Log.d(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        if (enableLog) Log.v(TAG, String.valueOf(msg));
    }
}
