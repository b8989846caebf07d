/*
 * Builds either the spam or the not-spam confirmation from the folder type stored in the
 * arguments. All three texts switch together, and both forms share one "don't ask again" key.
 */
package com.pelverel.email2018.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.mail.emailapp.emaillite.R;

/**
 * Asks before the selected mails are moved to spam, or, when they are already in the spam folder
 * (type 3), out of it ("not spam"); "don't ask again" stores KEY_DONT_ASK_CONFIRM_SPAM.
 */
public class ConfirmSpamDialog extends ConfirmDialog {

    /**
     * Argument key for the folder type of the selected mails.
     */
    private static final String ARG_TYPE = "type";

    public static ConfirmSpamDialog newInstance(int currentType) {
        ConfirmSpamDialog dialog = new ConfirmSpamDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, currentType);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any type other than 3 gives the move-to-spam texts.
        boolean inSpam = getArguments().getInt(ARG_TYPE) == 3;
        // Both directions use the same key, so ticking the box in one silences the other too.
        return buildDialog(inSpam ? R.string.dialog_title_not_spam : R.string.dialog_title_spam,
                getString(inSpam ? R.string.dialog_msg_not_spam : R.string.dialog_msg_spam),
                inSpam ? R.string.dialog_btn_not_spam : R.string.dialog_btn_spam, "KEY_DONT_ASK_CONFIRM_SPAM");
    }
}
