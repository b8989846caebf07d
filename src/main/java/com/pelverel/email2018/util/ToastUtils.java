/*
 * Static toast helpers that use the application instance as context.
 */
package com.pelverel.email2018.util;

import android.widget.Toast;

import com.pelverel.email2018.BaseApplication;

/**
 * Short toasts shown on the application context, so callers need no Context.
 */
public class ToastUtils {

    public static void show(int messageResId) {
        // Toast.makeText needs a thread with a Looper, so these should be called from the main
        // thread.
        Toast.makeText(BaseApplication.getInstance(), messageResId, Toast.LENGTH_SHORT).show();
    }

    public static void show(String message) {
        Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
}
