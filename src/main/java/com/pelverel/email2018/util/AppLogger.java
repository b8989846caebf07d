/*
 * Thin static wrappers over android.util.Log, all writing under the shared TAG; the varargs
 * methods join their values with single spaces.
 */
package com.pelverel.email2018.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logging helper: every call writes its arguments, joined by spaces, to logcat under TAG.
 */
public class AppLogger {

    /**
     * Public and not final, so assigning it changes the tag of every later call in the process.
     */
    public static String TAG = "Email";

    public static void log(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void logValue(String message, int value) {
        // For example, logValue("count", 3) logs "count 3".
        Log.d(TAG, message + " " + value);
    }

    public static void info(Object... values) {
        Log.i(TAG, join(values));
    }

    public static void debug(Object... values) {
        Log.d(TAG, join(values));
    }

    public static void warn(Object... values) {
        Log.w(TAG, join(values));
    }

    private static String join(Object[] values) {
        return TextUtils.join(" ", values);
    }
}
