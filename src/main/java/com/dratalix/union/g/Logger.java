package com.dratalix.union.g;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "UnionSDK";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
