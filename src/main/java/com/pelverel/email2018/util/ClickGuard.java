/*
 * Static helpers. isDoubleClick keeps one process-wide timestamp that every caller shares, so
 * quick taps on two different buttons also count as a double.
 */
package com.pelverel.email2018.util;

import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

/**
 * Small helpers around taps: menu item visibility, the double-tap guard and leaving a screen
 * with the keyboard closed.
 */
public class ClickGuard {

    /** Time of the previous isDoubleClick call, ignored taps included; far back before the first. */
    private static long lastClickTime = Long.MIN_VALUE / 2;

    public static void setVisible(boolean visible, MenuItem item) {
        item.setVisible(visible);
    }

    // A tap within 500 ms of the previous one counts as a double click and is ignored by callers.
    public static boolean isDoubleClick() {
        final long now = System.currentTimeMillis();
        // Starting at Long.MIN_VALUE / 2 keeps now - lastClickTime from overflowing on the first
        // call, so the difference is huge and the result is false. Taps at 1000 and 1400 ms give
        // false, then true, and the second tap still moves the stamp to 1400.
        boolean result = now - lastClickTime < 500;
        lastClickTime = now;
        return result;
    }

    /**
     * Called after a search, on pause and on back: closes the soft keyboard the search field
     * opened.
     */
    public static void hideKeyboard(FragmentActivity activity) {
        AppPrefs.hideKeyboard(activity);
    }
}
