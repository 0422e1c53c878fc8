/*
 * Writes all output at error level under the tag mware_lib, whichever method is called;
 * error(Exception) adds the prefix "error:" and the stack trace.
 */
package com.fc.mware.lib;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "mware_lib";

    public static void test(String log) {
        Log.e(TAG, log);
    }

    public static void debug(String log) {
        Log.e(TAG, log);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Exception e) {
        error("error:", e);
    }

    public static void error(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }
}
