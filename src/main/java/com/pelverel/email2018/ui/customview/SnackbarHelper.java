/*
 * Wraps Snackbar so that the delete and move actions get one undo-or-commit decision each. show()
 * installs the undo action and a dismissal callback, and records the new bar in the shared static
 * field. That callback clears the field and, unless undo was tapped, commits.
 */
package com.pelverel.email2018.ui.customview;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.mail.emailapp.emaillite.R;

/**
 * Shows one undo snackbar at a time. The snackbar on screen is held statically so dismiss() can
 * reach it from anywhere. Going away in any way other than the undo action (timeout, swipe,
 * dismiss(), or a newer snackbar replacing it) commits the action.
 */
public class SnackbarHelper {

    /**
     * Only the most recently shown snackbar; it is set back to null when that same bar goes away.
     */
    private static Snackbar currentSnackbar;

    public static void show(View root, String message, SnackbarCallback callback) {
        Snackbar snackbar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, v -> callback.onUndo());
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar bar, int event) {
                // Compared with bar because a newer snackbar may already be stored when an older
                // one is dismissed by being replaced. Clearing without this check would lose the
                // newer one.
                if (currentSnackbar == bar) {
                    currentSnackbar = null;
                }
                // DISMISS_EVENT_ACTION is the undo tap, so only that event skips onCommit; a
                // timeout, swipe, manual or consecutive dismissal all commit.
                if (event != DISMISS_EVENT_ACTION) {
                    callback.onCommit();
                }
            }
        });
        // Stored before show() so that dismiss() reaches this bar even while an older one is still
        // being replaced.
        currentSnackbar = snackbar;
        snackbar.show();
    }

    /**
     * Dismissing ends with a non-action event, so a pending action is committed rather than
     * undone; with no snackbar on screen it does nothing.
     */
    public static void dismiss() {
        if (currentSnackbar != null) {
            currentSnackbar.dismiss();
        }
    }

    public interface SnackbarCallback {
        /** The snackbar went away without undo: the action is final. */
        void onCommit();

        /** The user chose undo. */
        void onUndo();
    }
}
