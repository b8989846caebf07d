/*
 * Static entry points that pair a mail operation on the DataManager singleton with the matching
 * change to the local email table. Saving, masking and moving first start the DataManager request
 * with its own server callback. They then run the email DAO work inside an RxJava Single on the io
 * scheduler and deliver the local outcome on the Android main thread to a second callback, so the
 * two callbacks can fire in either order. The fetch helpers pick message ids by empty body or
 * snippet before handing them to DataManager; the rest forward directly to DataManager or
 * EmailRepository.
 */
package com.pelverel.email2018.ui.main;

import android.text.TextUtils;

import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Attachment;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.detail.attachment.listener.DownloadCallback;
import com.pelverel.email2018.util.AppPrefs;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; every method is static and reaches storage only through the EmailRepository and
 * DataManager singletons.
 */
public class MailActions {

    /**
     * The server append is started first and runs independently of the local insert. The insert's
     * result, failure included, goes to emailResultCallback.
     */
    public static void saveEmails(List<Email> emailList, ResultCallback<List<Email>> emailResultCallback,
                                  ResultCallback<List<Email>> serverCallback) {
        DataManager.getInstance().maskMessages(emailList, serverCallback);
        // isOk is always true because insertEmails only emits true; an exception thrown by
        // insertAll inside the create lambda is routed by Single.create to the error branch
        // instead.
        Single.create((SingleOnSubscribe<Object>) emitter -> insertEmails(emailList, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(isOk -> notifySuccessList(emailResultCallback, emailList, (Boolean) isOk),
                        error -> notifyFailureList(emailResultCallback, emailList, error));
    }

    /**
     * The ids returned by insertAll are discarded; success is signalled as soon as the call
     * returns.
     */
    private static void insertEmails(List emailsToAdd, SingleEmitter emitter) {
        EmailRepository.getInstance().database.emailDao().insertAll(emailsToAdd);
        emitter.onSuccess(true);
    }

    public static void maskEmail(Email email,
                                 ResultCallback<Email> emailResultCallback,
                                 ResultCallback<Email> serverCallback) {
        // As in saveEmails, the server request is issued before the local Single is built, so a
        // local failure does not cancel it.
        DataManager.getInstance().maskMessage(email, serverCallback);
        Single.create((SingleOnSubscribe<Object>) emitter -> maskEmailInDb(email, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(isOk -> notifyMaskSuccess(emailResultCallback, email, (Boolean) isOk),
                        error -> notifyMaskFailure(emailResultCallback, email, error));
    }

    /**
     * Succeeds only when the DAO update changed at least one row; zero rows means the email is not
     * stored, and this becomes an error whose message reaches notifyMaskFailure.
     */
    private static void maskEmailInDb(Email emailToMask, SingleEmitter emitter) {
        int rowsUpdated = EmailRepository.getInstance().database.emailDao()
                .update(emailToMask);

        if (rowsUpdated > 0) {
            emitter.onSuccess(true);
        } else {
            emitter.onError(new Throwable("Not found email to mask on DB"));
        }
    }

    /**
     * isOk is ignored; the callback receives the same Email instance the caller passed to
     * maskEmail.
     */
    private static void notifyMaskSuccess(ResultCallback emailResultCallback, Email emailToMask, Boolean isOk) {
        emailResultCallback.onSuccess(emailToMask);
    }

    private static void notifyMaskFailure(ResultCallback emailResultCallback, Email maskedEmail, Throwable error) {
        emailResultCallback.onFailure(maskedEmail, error.getMessage());
    }

    public static void saveAttachment(Email email, Attachment attachment, DownloadCallback<Attachment> callback) {
        DataManager.getInstance().downloadAttachment(email, attachment, callback);
    }

    public static void downloadAttachments(String emailId, String folderLabel, List<Attachment> attachments, DownloadCallback<List<Attachment>> callback) {
        DataManager.getInstance().downloadAttachments(emailId, folderLabel, attachments, callback);
    }

    /**
     * The local folder change in assignFolder runs whatever the server move returns, so callback
     * reports only the local result and serverCallback reports the server result.
     */
    public static void moveEmails(List<Email> emails, String dst, String src,
                                  ResultCallback<List<Email>> callback,
                                  ResultCallback<List<Email>> serverCallback) {
        DataManager.getInstance().moveEmails(emails, dst, src, serverCallback);
        assignFolder(emails, dst, callback);
    }

    /**
     * Usable on its own to relabel emails locally without any server request.
     */
    public static void assignFolder(List<Email> emails, String dst, ResultCallback<List<Email>> callback) {
        Single.create((SingleOnSubscribe<Object>) emitter -> copyEmailsToFolder(emails, dst, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(isOk -> notifySuccessList(callback, emails, (Boolean) isOk),
                        error -> notifyFailureList(callback, emails, error));
    }

    /**
     * Copies are built before the delete so the caller's originals keep their old folder; the
     * callback later receives those originals. Example: two INBOX emails moved to Trash leave the
     * list showing INBOX while the table holds two Trash rows.
     */
    private static void copyEmailsToFolder(List emailsToMove, String dst, SingleEmitter emitter) {
        List<Email> copiedEmails = new ArrayList<>();
        for (Email e : (List<Email>)emailsToMove) {
            Email newE = new Email(e);
            newE.folder = dst;
            copiedEmails.add(newE);
        }

        //delete from current folder
        EmailRepository.getInstance().database.emailDao().deleteAll(emailsToMove);

        //insert to new folder
        List<Long> ids = EmailRepository.getInstance().database.emailDao().insertAll(copiedEmails);
        // insertAll's id list decides the outcome, so an empty input list ends in the error branch
        // after the delete has already run.
        if (ids != null && ids.size() > 0) {
            emitter.onSuccess(true);
        } else {
            emitter.onError(new Throwable("Not found email to mask on DB"));
        }
    }

    /**
     * Shared by saveEmails and assignFolder; the Boolean is not used and the original list is
     * passed on.
     */
    private static void notifySuccessList(ResultCallback emailResultCallback, List emails, Boolean isOk) {
        emailResultCallback.onSuccess(emails);
    }

    private static void notifyFailureList(ResultCallback emailResultCallback, List emails, Throwable error) {
        emailResultCallback.onFailure(emails, error.getMessage());
    }

    /**
     * A null or empty list is returned at once, unchanged and synchronously; otherwise the
     * callback fires later from the account load.
     */
    public static void filterNewEmails(List<Email> emailList, ResultCallback<List<Email>> callback) {
        if (emailList == null || emailList.isEmpty()) {
            callback.onSuccess(emailList);
            return;
        }
        // The first email's account is taken to stand for the whole list.
        String accEmail = emailList.get(0).accountEmail;
        EmailRepository.getInstance().loadAccounts(accEmail, acc -> saveNewEmails(emailList, callback, acc));
    }

    /**
     * Emails for which AppPrefs.belongsTo is true with the loaded accounts are moved to the
     * current account's default folder and saved locally; only the others reach the callback, and
     * they are not saved here.
     */
    private static void saveNewEmails(List<Email> emailList, ResultCallback<List<Email>> callback, List<Account> accounts) {
        Account currentAccount = AccountManager.getCurrentAccount();
        List<Email> keptEmails = new ArrayList<>();
        List<Email> movedEmails = new ArrayList<>();
        for (Email e : emailList) {
            if (AppPrefs.belongsTo(e, accounts)) {
                // moveMail is called before e.folder is overwritten, so the server receives the
                // email's original folder as the source.
                DataManager.getInstance().moveMail(e, currentAccount.getDefaultFolder(), e.folder, AppPrefs.callbackFor(Email.class));
                e.folder = currentAccount.getDefaultFolder();
                movedEmails.add(e);
            } else {
                keptEmails.add(e);
            }
        }
        EmailRepository.getInstance().saveEmails(movedEmails);
        // The callback may be null on this path, but filterNewEmails calls it without a check on
        // empty input.
        if (callback != null) {
            callback.onSuccess(keptEmails);
        }
    }

    public static void markFetchedBodies(List<Email> emailResults) {
        // Only emails with a non-empty body have their messageId recorded through addFetchedBodyId.
        // Nothing is removed here.
        for (Email e : emailResults) {
            if (!TextUtils.isEmpty(e.body)) {
                DataManager.getInstance().addFetchedBodyId(e.messageId);
            }
        }
    }

    public static void fetchBodies(List<Email> emails, String folder) {
        List<String> uids = new ArrayList<>();
        for (Email e : emails) {
            // Only emails with no body are requested. An empty id list is still passed on.
            if (e.body == null || e.body.equals("")) {
                uids.add(e.messageId);
            }
        }
        DataManager.getInstance().fetchBodies(uids, folder);
    }

    public static void clearCache() {
        DataManager.getInstance().clearCache();
    }

    public static void deleteLocal(List<Email> emails) {
        EmailRepository.getInstance().deleteEmails(emails);
    }

    public static void fetchAll() {
        DataManager.getInstance().fetchAll();
    }

    /**
     * Unlike fetchBodies, this selects emails by a missing snippet rather than a missing body.
     */
    public static void restartBodyFetch(List<Email> emails, String folder) {
        List<String> uids = new ArrayList<>();
        for (Email e : emails) {
            // Only emails with no snippet are requested. An empty id list is still passed on.
            if (e.snippet == null || e.snippet.equals("")) {
                uids.add(e.messageId);
            }
        }
        DataManager.getInstance().restartBodyFetch(uids, folder);
    }

    /**
     * Re-saves the given emails through EmailRepository, the counterpart of deleteLocal.
     */
    public static void restoreLocal(List<Email> emails) {
        EmailRepository.getInstance().saveEmails(emails);
    }
}
