/*
 * Builds the delete confirmation from a count stored in the fragment arguments, so the text
 * survives the dialog being recreated. The button handling and the "don't ask again" storage come
 * from ConfirmDialog.
 */
package com.pelverel.email2018.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mail.emailapp.emaillite.R;

/**
 * Asks before the selected mails are deleted; "don't ask again" stores KEY_DONT_ASK_CONFIRM_DELETE.
 */
public class ConfirmDeleteDialog extends ConfirmDialog {

    /**
     * Argument key for the number of selected mails.
     */
    private static final String ARG_COUNT = "count";

    /**
     * The count goes into arguments rather than a field, because arguments are restored when the
     * fragment is recreated.
     */
    public static ConfirmDeleteDialog newInstance(int count) {
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_COUNT, count);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = getArguments().getInt(ARG_COUNT);
        // The count is passed twice: once to choose the plural form, once to fill it in. For
        // example, 1 gives the singular text and 5 gives the plural text showing 5.
        return buildDialog(R.string.dialog_title_delete,
                getResources().getQuantityString(R.plurals.dialog_msg_delete_emails, count, count),
                R.string.dialog_btn_delete, "KEY_DONT_ASK_CONFIRM_DELETE");
    }
}
