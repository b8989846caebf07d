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
 * Asks before the selected mails are deleted. Ticking "don't ask again" and confirming stores
 * KEY_DONT_ASK_CONFIRM_DELETE, after which MailActionHelper deletes without asking.
 */
public class ConfirmDeleteDialog extends DialogFragment {

    private static final String ARG_COUNT = "count";

    private OnConfirmListener listener;

    public static ConfirmDeleteDialog newInstance(int count) {
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNT, count);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = getArguments().getInt(ARG_COUNT);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_dont_ask_again, null);
        CheckBox dontAskAgain = view.findViewById(R.id.cb_dont_ask_again);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_delete)
                .setMessage(getResources().getQuantityString(R.plurals.dialog_msg_delete_emails, count, count))
                .setView(view)
                .setPositiveButton(R.string.dialog_btn_delete, (d, which) -> confirm(dontAskAgain.isChecked()))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
    }

    private void confirm(boolean dontAskAgain) {
        if (dontAskAgain) {
            Paper.book().write("KEY_DONT_ASK_CONFIRM_DELETE", true);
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
