/*
 * Runs the mail actions chosen for a selection of emails: marking read, flagging, moving, deleting
 * and toggling spam. performAction drops a call that comes too soon after the previous one,
 * rebuilds the static result callbacks, takes a snapshot of the list and routes the action code,
 * sometimes through a confirmation or folder dialog first. Moves and deletes change local storage
 * and the UI at once, then show a snackbar: the server call runs only on commit, while undo writes
 * the snapshot back. Read, flag and spam moves go to storage and server with no undo step, and
 * callers learn of changes through ActionCallback.
 */
package com.pelverel.email2018.ui.main.action;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.AppPrefs;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.ui.customview.SnackbarHelper;
import com.pelverel.email2018.ui.customview.SnackbarHelper.SnackbarCallback;
import com.pelverel.email2018.ui.dialog.ConfirmDeleteDialog;
import com.pelverel.email2018.ui.dialog.ConfirmSpamDialog;
import com.pelverel.email2018.ui.main.MailActions;
import com.pelverel.email2018.ui.main.customview.FolderSelector;
import com.mail.emailapp.emaillite.R;

import io.paperdb.Paper;

import java.util.List;

public class MailActionHelper {

    /**
     * Shared result callbacks passed to MailActions and DataManager; they are replaced on every
     * performAction call, and a snackbar commit reads these static fields when it fires, so it
     * uses whichever instances are current at that moment.
     */
    private static ResultCallback<List<Email>> localSaveCallback;
    private static ResultCallback<List<Email>> serverMaskCallback;
    private static ResultCallback<List<Email>> serverDeleteCallback;
    private static ResultCallback<List<Email>> localMoveCallback;
    private static ResultCallback<List<Email>> serverMoveCallback;
    private static ResultCallback<List<Email>> inboxCallback;

    /**
     * Time in milliseconds of the latest call, whether accepted or dropped; it starts at 0, so the
     * first call is never dropped.
     */
    private static long lastActionTime;

    /**
     * Action codes match those sent by MainActionModeCallback: 1 read, 2 move, 3 flag, 4 spam
     * toggle, 5 delete; any other code only updates the repeat timer and rebuilds the callbacks.
     */
    public static void performAction(Context context, FragmentManager fragmentManager, View root, int action, List<Email> emails, ActionCallback callback) {

        if (isRapidRepeat()) return;

        AppLogger.logValue("ActionWithMailHelper onAction", action);

        initCallbacks();

        // snapshot used to restore the emails on undo
        List<Email>old=AppPrefs.copyList(emails);
        switch (action) {
            case 2: // move
                chooseFolderAndMove(fragmentManager, root, emails,old, callback);
                break;
            case 5: // delete
                confirmDelete(fragmentManager, root, emails,old, callback);
                break;
            case 1: // read
                AppPrefs.markRead(emails);
                // The UI is told of the change before the save starts, so the list updates without
                // waiting for storage or the server.
                callback.onItemsChanged(emails);
                MailActions.saveEmails(emails, localSaveCallback, serverMaskCallback);
                break;
            case 3: // flag
                AppPrefs.markFlagged(emails);
                callback.onItemsChanged(emails);
                MailActions.saveEmails(emails, localSaveCallback, serverMaskCallback);
                break;
            case 4: // spam / not spam
                confirmMarkSpam(context, fragmentManager, emails, callback);
                break;
        }
    }

    // Ignores an action that follows the previous one within 500 ms.
    private static boolean isRapidRepeat() {
        // lastActionTime is overwritten even when the call is dropped, so after an accepted tap at
        // 1000 ms, taps at 1400 and 1800 ms are both dropped, because each is measured from the
        // tap just before it.
        final long now = System.currentTimeMillis();
        boolean result = now - lastActionTime < 500;
        lastActionTime = now;
        return result;
    }

    /**
     * Builds fresh instances each time; the error handlers only pass on to ResultCallback's own
     * onError, and the success handlers have empty bodies.
     */
    private static void initCallbacks() {
        localSaveCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onSuccess(List<Email> results) {

            }

            @Override
            public void onError(List<Email> results, String error) {

            }
        };

        serverMaskCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onError(List<Email> results, String error) {
                super.onError(results, error);
            }

            @Override
            public void onSuccess(List<Email> results) {
            }
        };

        serverDeleteCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onError(List<Email> results, String error) {
                super.onError(results, error);
            }

            @Override
            public void onSuccess(List<Email> results) {
            }
        };

        localMoveCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onError(List<Email> results, String error) {
                super.onError(results, error);
            }

            @Override
            public void onSuccess(List<Email> results) {
            }
        };

        serverMoveCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onError(List<Email> results, String error) {
                super.onError(results, error);
            }

            @Override
            public void onSuccess(List<Email> results) {
            }
        };

        inboxCallback = new ResultCallback<List<Email>>() {
            @Override
            public void onError(List<Email> results, String error) {
                super.onError(results, error);
            }

            @Override
            public void onSuccess(List<Email> results) {
            }
        };
    }

    private static void chooseFolderAndMove(FragmentManager fragmentManager, View root, List<Email> emails,List<Email>old, ActionCallback callback) {
        // An empty selection returns without showing the selector.
        if (emails.size() == 0) return;

        // The first email's folder stands for the whole selection and is given to the selector as
        // the current folder.
        String currentFolderName = emails.get(0).folder;
        FolderSelector dialog = FolderSelector.newInstance(currentFolderName);

        // Nothing is moved until the listener receives a folder name from the selector.
        dialog.setOnFolderSelectedListener(folderName -> moveToFolder(root, emails,old, callback, folderName));

        dialog.show(fragmentManager, null);
    }

    private static void moveToFolder(View root, List<Email> emails,List<Email>old, ActionCallback callback, String targetFolderName) {
        moveWithUndo(root, targetFolderName, emails,old, callback);
    }

    private static void confirmDelete(FragmentManager fragmentManager, View root, List<Email> emails, List<Email>old,ActionCallback callback) {
        if (emails.size() == 0) return;

        // Only the presence of the key is checked, not its stored value; when it is present the
        // delete runs without a dialog.
        if (Paper.book().contains("KEY_DONT_ASK_CONFIRM_DELETE")) {
            deleteOrMoveToTrash(root, emails,old, callback);
        } else {
            ConfirmDeleteDialog dialog = ConfirmDeleteDialog.newInstance(emails.size());
            dialog.setOnConfirmListener(() -> deleteAfterConfirm(root, emails,old, callback));
            // If showing the dialog throws, the exception is printed and no delete takes place.
            try {
                dialog.show(fragmentManager, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteAfterConfirm(View root, List<Email> emails,List<Email>old, ActionCallback callback) {
        deleteOrMoveToTrash(root, emails,old, callback);
    }

    // Emails of type 5 or 6 are deleted for good, all others are moved to the trash folder.
    private static void deleteOrMoveToTrash(View root, List<Email> emails, List<Email>old,ActionCallback callback) {
        Account acc = AccountManager.getCurrentAccount();
        // The first email's type decides the path for the whole selection.
        int currentType = emails.get(0).getType();
        if (currentType == 5 || currentType == 6) {
            deleteWithUndo(root, emails,old, callback);
        } else {
            moveWithUndo(root, acc.getTrashFolder(), emails,old, callback);
        }
    }

    private static void confirmMarkSpam(Context context, FragmentManager fragmentManager, List<Email> emails, ActionCallback callback) {
        if (emails.size() == 0) return;

        // The type is read before the dialog opens, and this same value reaches markSpam after
        // confirmation.
        int currentType = emails.get(0).getType();

        if (Paper.book().contains("KEY_DONT_ASK_CONFIRM_SPAM")) {
            markSpam(context, emails, callback, currentType);
        } else {
            ConfirmSpamDialog dialog = ConfirmSpamDialog.newInstance(currentType);
            dialog.setOnConfirmListener(() -> markSpamAfterConfirm(context, emails, callback, currentType));
            dialog.show(fragmentManager, "");
        }
    }

    private static void markSpamAfterConfirm(Context context, List<Email> emails, ActionCallback callback, int currentType) {
        markSpam(context, emails, callback, currentType);
    }

    // Type 3 is the spam folder: emails there are moved back, all others are moved to spam.
    private static void markSpam(Context context, List<Email> emails, ActionCallback callback, int currentType) {
        if (currentType != 3) {
            moveToSpam(context, emails, callback);
        } else {
            moveOutOfSpam(context, emails, callback);
        }
    }

    private static void moveToSpam(Context context, List<Email> emails, ActionCallback callback) {
        Account acc = AccountManager.getCurrentAccount();
        String currentFolderName = emails.get(0).folder;

        // The server move, removal of the local copies and the UI update start in this order with
        // no undo snackbar; the source folder is the first email's folder.
        MailActions.moveEmails(emails, acc.getSpamFolder(), currentFolderName, localMoveCallback, serverMoveCallback);
        MailActions.deleteLocal(AppPrefs.mapEmails(emails));
        callback.onItemsChanged(emails);
    }

    private static void moveOutOfSpam(Context context, List<Email> emails, ActionCallback callback) {
        Account acc = AccountManager.getCurrentAccount();
        String currentFolderName = emails.get(0).folder;

        MailActions.moveEmails(emails, acc.getInboxFolder(), currentFolderName, localMoveCallback, serverMoveCallback);
        // The restored local copies belong to the inbox; copies kept under the spam folder would
        // bring the mail back into the spam list.
        List<Email> restored = AppPrefs.mapEmails(emails);
        for (Email e : restored) {
            e.folder = acc.getInboxFolder();
        }
        // restoreLocal gets the copies with the inbox folder, while the UI callback still receives
        // the original list.
        MailActions.restoreLocal(restored);
        callback.onItemsChanged(emails);
    }

    private static void deleteWithUndo(View root, List<Email> emails, List<Email>old,ActionCallback callback) {
        // Local removal and the UI update happen first; the server delete waits for the snackbar
        // commit.
        EmailRepository.getInstance().deleteEmails(emails);
        callback.onItemsChanged(emails);
        SnackbarHelper.show(root, BaseApplication.getInstance().getString(R.string.msg_deleted), new SnackbarCallback() {
            @Override
            public void onCommit() {
                // Emails of type 6 are removed only locally; every other type is also deleted on
                // the server at commit.
                if (emails.get(0).getType() != 6) {
                    DataManager.getInstance().deleteMessages(emails, serverDeleteCallback);
                }
            }

            @Override
            public void onUndo() {
                // Undo writes back the snapshot taken in performAction.
                EmailRepository.getInstance().saveEmails(old);
            }
        });
    }

    private static void moveWithUndo(View root, String targetFolderName, List<Email> emails,List<Email>old, ActionCallback callback) {
        // The local folder change is written at once; the server is told only when the snackbar
        // commits.
        MailActions.assignFolder(emails, targetFolderName, localMoveCallback);
        callback.onItemsChanged(emails);

        // The target folder name is appended after a space to the localized message text.
        final String message = BaseApplication.getInstance().getString(R.string.snack_message_email_has_been_moved_to) + " " + targetFolderName;
        SnackbarHelper.show(root, message, new SnackbarCallback() {
            @Override
            public void onCommit() {
                // The source folder comes from the snapshot's first email, which holds the folder
                // as it was before the move.
                DataManager.getInstance().moveEmails(emails, targetFolderName, old.get(0).folder, serverMoveCallback);
            }

            @Override
            public void onUndo() {
                // The copies assignFolder wrote to the target folder are removed again.
                List<Email> moved = AppPrefs.copyList(old);
                for (Email e : moved) {
                    e.folder = targetFolderName;
                }
                MailActions.deleteLocal(moved);
                // The snapshot is saved only after the target-folder copies are deleted, then
                // onComplete tells the caller the undo has finished.
                EmailRepository.getInstance().saveEmails(old);
                callback.onComplete();
            }
        });
    }

    /**
     * Public entry for closing the snackbar opened by a move or delete.
     */
    public static void dismissSnackbar() {
        SnackbarHelper.dismiss();
    }

    /**
     * Both methods are empty by default, so callers override only what they need; onItemsChanged
     * follows each local change, and onComplete is called only after a move is undone.
     */
    public static abstract class ActionCallback {
        public void onItemsChanged(List<Email> results) {
        }

        public void onComplete() {
        }
    }
}
