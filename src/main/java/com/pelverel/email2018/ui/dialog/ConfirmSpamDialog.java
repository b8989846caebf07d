package com.pelverel.email2018.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.mail.emailapp.emaillite.R;

import io.paperdb.Paper;

/**
 * Asks before the selected mails are moved to spam, or, when they are already in the spam folder
 * (type 3), out of it ("not spam"). Ticking "don't ask again" and confirming stores
 * KEY_DONT_ASK_CONFIRM_SPAM, after which MailActionHelper acts without asking.
 */
public class ConfirmSpamDialog extends DialogFragment {

    private static final String ARG_TYPE = "type";

    private OnConfirmListener listener;

    public static ConfirmSpamDialog newInstance(int currentType) {
        ConfirmSpamDialog dialog = new ConfirmSpamDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, currentType);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean inSpam = getArguments().getInt(ARG_TYPE) == 3;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_dont_ask_again, null);
        CheckBox dontAskAgain = view.findViewById(R.id.cb_dont_ask_again);
        return new AlertDialog.Builder(getActivity())
                .setTitle(inSpam ? R.string.dialog_title_not_spam : R.string.dialog_title_spam)
                .setMessage(inSpam ? R.string.dialog_msg_not_spam : R.string.dialog_msg_spam)
                .setView(view)
                .setPositiveButton(inSpam ? R.string.dialog_btn_not_spam : R.string.dialog_btn_spam,
                        (d, which) -> confirm(dontAskAgain.isChecked()))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
    }

    private void confirm(boolean dontAskAgain) {
        if (dontAskAgain) {
            Paper.book().write("KEY_DONT_ASK_CONFIRM_SPAM", true);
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
