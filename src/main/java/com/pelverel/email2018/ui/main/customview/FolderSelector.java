/*
 * Single-choice dialog for picking a mail folder. newInstance stores the current full name in the
 * arguments, and onCreateDialog builds index-aligned display-name and full-name lists from the
 * current account, leaving out one folder type. A tap goes to select, which dismisses the dialog
 * and reports only a changed choice. The caller sets the listener after newInstance, and only the
 * field holds it.
 */
package com.pelverel.email2018.ui.main.customview;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.model.MailFolder;
import com.mail.emailapp.emaillite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current account's server folders by display name, the current one checked. Picking
 * another folder hands its full name to the listener; picking the current one only closes the
 * list.
 */
public class FolderSelector extends DialogFragment {

    private static final String ARG_CURRENT_FOLDER = "current_folder";

    private OnFolderSelectedListener listener;

    public static FolderSelector newInstance(String currentFolderName) {
        FolderSelector selector = new FolderSelector();
        Bundle args = new Bundle();
        args.putString(ARG_CURRENT_FOLDER, currentFolderName);
        selector.setArguments(args);
        return selector;
    }

    public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String currentFolderName = getArguments().getString(ARG_CURRENT_FOLDER);
        List<String> names = new ArrayList<>();
        // Kept index-aligned with names, so the dialog's item position which maps to
        // fullNames.get(which).
        List<String> fullNames = new ArrayList<>();
        for (MailFolder folder : AccountManager.getCurrentAccount().folders) {
            // Type 6 is the local outbox, which does not exist on the server.
            if (folder.type != 6) {
                names.add(folder.name);
                fullNames.add(folder.fullName);
            }
        }
        // indexOf gives -1 when the current folder is absent or null, and -1 leaves no item
        // checked in the list.
        int checked = fullNames.indexOf(currentFolderName);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_choose_folder)
                .setSingleChoiceItems(names.toArray(new String[0]), checked,
                        (dialog, which) -> select(fullNames.get(which), currentFolderName))
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
    }

    private void select(String folderName, String currentFolderName) {
        // Dismissing first closes the dialog even when no listener is set or the same folder was
        // tapped. TextUtils.equals treats two nulls as equal.
        dismiss();
        // The listener is lost when the dialog is recreated (e.g. on rotation).
        if (listener != null && !TextUtils.equals(folderName, currentFolderName)) {
            listener.onFolderSelected(folderName);
        }
    }

    public interface OnFolderSelectedListener {
        void onFolderSelected(String folderName);
    }
}
