/*
 * Defers every dismiss by 150 ms on the caller's looper. It logs the stack trace instead of
 * throwing if the late dismiss fails.
 */
package com.pelverel.email2018.ui.base;

import android.os.Handler;

public class DelayedDismissDialogFragment extends BaseDialogFragment {

    @Override
    public void dismiss() {
        new Handler().postDelayed(this::dismissSafely, 150);
    }

    private void dismissSafely() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
