/*
 * Base for the confirmation dialogs: a subclass supplies the title, message, button and Paper key,
 * and buildDialog adds a "don't ask again" check box below the message. Confirming writes the key
 * when the box is ticked, then calls the listener; cancelling does neither.
 */
package com.pelverel.email2018.ui.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.mail.emailapp.emaillite.R;

import io.paperdb.Paper;

/**
 * A confirmation with a "don't ask again" box: confirming with the box ticked stores the given
 * Paper key, after which MailActionHelper acts without asking.
 */
public abstract class ConfirmDialog extends DialogFragment {

    /**
     * Set by the caller after creating the dialog; it stays null after the dialog is recreated.
     */
    private OnConfirmListener listener;

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * title and positiveButton are string resource ids; message is text already resolved, so a
     * plural can be passed.
     */
    protected Dialog buildDialog(int title, CharSequence message, int positiveButton, String dontAskKey) {
        // Inflated without a parent because the dialog builder takes the view and places it
        // itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_dont_ask_again, null);
        CheckBox dontAskAgain = view.findViewById(R.id.cb_dont_ask_again);
        // The box's state is read when the button is pressed, not when the dialog is built.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(positiveButton, (d, which) -> confirm(dontAskAgain.isChecked(), dontAskKey))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
    }

    /**
     * The key is written before the listener runs, so the action already sees the stored choice.
     */
    private void confirm(boolean dontAskAgain, String dontAskKey) {
        if (dontAskAgain) {
            // Only true is ever written; cancelling or confirming with the box unticked leaves an
            // earlier stored value in place.
            Paper.book().write(dontAskKey, true);
        }
        // The listener is lost when the dialog is recreated (e.g. on rotation).
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
