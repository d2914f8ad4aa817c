/*
 * Sends debug, info and warning messages to Android's log, all under the single tag GslbSdk.
 */
package com.yy.gslbsdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "GslbSdk";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
