/*
 * Local storage access over a shared EmailDatabase for emails, accounts, folders and signatures.
 * Most public methods wrap a private helper in Observable.create. The helper runs on the io
 * scheduler, and for reads it pushes one DAO result through the emitter to a Consumer on the
 * Android main thread. Writes mostly run fire-and-forget, with failures sent to AppLogger.
 * searchEmails instead builds a raw SQL string from its filter flags, escaping quotes first, and
 * returns the DAO's LiveData. findEmail also returns the DAO's LiveData directly. Callers obtain
 * the repository through getInstance, which creates it once.
 */
package com.pelverel.email2018.data.local;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.text.TextUtils;

import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.model.MailFolder;
import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.ListUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Disposables returned by the subscribe calls are not kept, so callers cannot cancel a
 * subscription; each one runs until its work finishes.
 */
@SuppressLint("CheckResult")
public class EmailRepository {
    /**
     * Created on the first getInstance call and returned for every later call.
     */
    private static EmailRepository instance;
    /**
     * Assigned once in the constructor from EmailDatabase.getInstance(); every DAO call in this
     * class goes through it.
     */
    public EmailDatabase database;

    private EmailRepository() {
        if (database == null)
            database = EmailDatabase.getInstance();
    }

    public static EmailRepository getInstance() {
        if (instance == null) {
            //use single tone to hold only one instance of database
            instance = new EmailRepository();
        }
        return instance;
    }

    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a raw SELECT over the Email table for one account and folder. It adds optional
     * keyword and flag filters, sorts newest first and pages by start and end. The DAO returns the
     * result as LiveData.
     */
    public LiveData<List<Email>> searchEmails(String accountEmail, String folderName, String keyword, boolean from, boolean to, boolean subject, boolean unread, boolean flagged, boolean attachment, int start, int end) {
        // Escaping happens before any value is appended; keyword is escaped once and reused in
        // every LIKE clause below.
        accountEmail = escapeSql(accountEmail);
        folderName = escapeSql(folderName);
        keyword = escapeSql(keyword);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").
                append("emailId, isUnRead, isFlagged, isContainAttachment, folderName, dateLong, date, snippet, subject, accountEmail, fromAddress, fromName, toAddress, type, syncWithServerState").append(" FROM ").append("Email").append(" WHERE ");
        // No % is added around the account and folder values, so the LIKE acts as a whole-value
        // match (ASCII case-insensitive in SQLite) rather than a substring search.
        sql.append(" accountEmail LIKE '").append(accountEmail).append("' ");

        sql.append(" AND ");
        sql.append(" folderName LIKE '").append(folderName).append("' ");


        // With all three flags set, the keyword may match sender, recipient, cc or subject. The OR
        // group is parenthesised so it stays a single AND term.
        if (from && to && subject) {
            sql.append(" AND ( ");
            sql.append(" fromAddress LIKE '%").append(keyword).append("%' ");
            sql.append(" OR ");
            sql.append(" toAddress LIKE '%").append(keyword).append("%' ");
            sql.append(" OR ");
            sql.append(" ccAddress LIKE '%").append(keyword).append("%' ");
            sql.append(" OR ");
            sql.append(" subject LIKE '%").append(keyword).append("%' ");
            sql.append(" ) ");
        } else {
            // Otherwise only the first true flag in the order from, to, subject is applied. For
            // example, from=true, to=false, subject=true filters on fromAddress alone, and all
            // three false adds no keyword filter.
            if (from) {
                sql.append(" AND ");
                sql.append(" fromAddress LIKE '%").append(keyword).append("%' ");
            } else if (to) {
                // The recipient search also covers ccAddress, grouped in parentheses so the OR
                // does not loosen the preceding AND conditions.
                sql.append(" AND ( ");
                sql.append(" toAddress LIKE '%").append(keyword).append("%' ");
                sql.append(" OR ");
                sql.append(" ccAddress LIKE '%").append(keyword).append("%' ");
                sql.append(" ) ");
            } else if (subject) {
                sql.append(" AND ");
                sql.append(" subject LIKE '%").append(keyword).append("%' ");
            }
        }

        // Each flag only narrows the result to rows where that column is 1; a false flag adds
        // nothing rather than requiring 0.
        if (unread) {
            sql.append(" AND ");
            sql.append(" isUnRead").append(" = ").
                    append(1).append(" ");
        }

        if (flagged) {
            sql.append(" AND ");
            sql.append(" isFlagged").append(" = ").
                    append(1).append(" ");
        }

        if (attachment) {
            sql.append(" AND ");
            sql.append(" isContainAttachment").append(" = ").
                    append(1).append(" ");
        }


        // The ORDER BY has to precede LIMIT and OFFSET for the statement to be valid SQL.
        sql.append(" ORDER BY dateLong DESC ");
        // Paging applies only when both bounds are non-negative, and end is exclusive. For
        // example, start=20 and end=40 gives LIMIT 20 OFFSET 20, which is rows 20 to 39. Passing
        // -1 for either bound returns every match.
        if ((start >= 0) && (end >= 0)) {
            sql.append(" LIMIT " + (end - start));
            sql.append(" OFFSET " + start);
        }
        return database.emailDao().observeEmailsByQuery(sql.toString());
    }

    /**
     * Delegates straight to the DAO; the caller observes the returned LiveData, so no scheduler is
     * set here.
     */
    public LiveData<Email> findEmail(String emailId, String accountEmail) {
        return database.emailDao().observeEmailByIdAndAccount(emailId, accountEmail);
    }

    public void deleteFolder(MailFolder folder) {
        // removeFolder never calls onNext, so the success lambda does not run; only an error
        // thrown by the DAO reaches the warning log.
        Observable.create(emitter -> removeFolder(folder, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("EmailRepository deleteFolder failed", error.getMessage()));
    }

    private void removeFolder(MailFolder folder, ObservableEmitter emitter) {
        database.folderDao().delete(folder);
    }

    /**
     * The lookup runs on the io scheduler, and action receives the list once on the main thread
     * when the query returns.
     */
    public void loadEmailsByIds(List<String> ids, String folderName, Consumer<List<Email>> action) {
        Observable.<List<Email>>create(emitter -> {
            queryEmailsByIds(ids, folderName, emitter);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private void queryEmailsByIds(List<String> ids, String folderName, ObservableEmitter emitter) {
        emitter.onNext(database.emailDao().getEmailsByIdsAndFolder(ids, folderName));
    }

    /**
     * Unlike the other writes, this calls the DAO directly, so it blocks the calling thread until
     * the update returns.
     */
    public void updateEmailFields(String emailId, String folderName, String body, String snippet) {
        database.emailDao().updateBodyAndSnippet(emailId, folderName, body, snippet);
    }

    /**
     * The helper takes folderName first, like this method.
     */
    public void loadEmailsByFolder(String folderName, String accountEmail, Consumer<List<Email>> action) {
        Observable.<List<Email>>create(emitter -> queryEmailsByFolder(folderName, accountEmail, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private void queryEmailsByFolder(String folderName, String accountEmail, ObservableEmitter emitter) {
        // The DAO takes accountEmail first, so the two arguments are passed on in swapped order.
        emitter.onNext(database.emailDao().getEmailsByAccountAndFolder(accountEmail, folderName));
    }

    /**
     * Same flow as loadEmailsByFolder, but it reads rows from getEmailSummariesByAccountAndFolder
     * instead of full emails.
     */
    public void loadEmailsByAccount(String accountEmail, String folderName, Consumer<List<Email>> action) {
        Observable.<List<Email>>create(emitter -> queryEmailsByAccount(folderName, accountEmail, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private void queryEmailsByAccount(String folderName, String accountEmail, ObservableEmitter emitter) {
        emitter.onNext(database.emailDao().getEmailSummariesByAccountAndFolder(accountEmail, folderName));
    }

    public void saveAccounts(List<Account> accountList) {
        Observable.create(emitter -> insertAccounts(accountList, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("EmailRepository saveAccounts failed", error.getMessage()));
    }

    private void insertAccounts(List<Account> accountList, ObservableEmitter emitter) {
        database.accountDao().insertAll(accountList);
    }

    public void saveEmails(List<Email> emailList) {
        Observable.create(emitter -> insertEmailsIfValid(emailList, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("EmailRepository saveEmails failed", error.getMessage()));
    }

    /**
     * Nothing is inserted when ListUtils.isEmpty reports the list empty.
     */
    private void insertEmailsIfValid(List<Email> emailList, ObservableEmitter emitter) {
        if (ListUtils.isEmpty(emailList)){
            return;
        }

        // The whole batch is skipped if any email has an empty messageId. For example, one such
        // email among ten leaves all ten unsaved.
        for (Email email : emailList) {
            if (TextUtils.isEmpty(email.messageId)) {
                return;
            }
        }

        database.emailDao().insertAll(emailList);
    }

    /**
     * Converts the address-to-name map into signature rows on io. The attached Observer has empty
     * callbacks, so neither the ids nor an error is passed back.
     */
    public void saveSignatures(HashMap<String, String> contacts) {
        Observable.<List<Long>>create(emitter -> insertContacts(contacts, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Long>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<Long> longs) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Each map key becomes the address of a new AccountSignature and its value becomes the name;
     * the ids returned by insertAll are emitted.
     */
    private void insertContacts(HashMap<String, String> contacts, ObservableEmitter<List<Long>> emitter) {
        List<AccountSignature> contactList = new ArrayList<>();
        for (String address : contacts.keySet()) {
            AccountSignature contact = new AccountSignature(address);
            contact.name = contacts.get(address);
            contactList.add(contact);
        }
        emitter.onNext(database.accountSignatureDao().insertAll(contactList));
    }

    public void loadSignatures(Consumer<List<AccountSignature>> action) {
        Observable.<List<AccountSignature>>create(emitter -> queryContacts(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    /**
     * A null from the DAO is replaced with an empty list, because RxJava 2 does not allow null to
     * be emitted through onNext.
     */
    private void queryContacts(ObservableEmitter emitter) {
        List<AccountSignature> contactList = database.accountSignatureDao().getAll();
        if (contactList == null) {
            contactList = new ArrayList<>();
        }
        emitter.onNext(contactList);
    }

    public void confirmAccount(String account, String uid, Consumer<Boolean> action) {
        Observable.<Boolean>create(emitter -> emitTrue(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private static void emitTrue(ObservableEmitter emitter) {
        emitter.onNext(true);

    }

    /**
     * Loads one email by id within a folder; the DAO receives emailId first and folderName second.
     */
    public void loadEmail(String folderName, String emailId, Consumer<Email> action) {
        Observable.<Email>create(emitter -> queryEmail(folderName, emailId, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private void queryEmail(String folderName, String emailId, ObservableEmitter emitter) {
        emitter.onNext(database.emailDao().getEmailByIdAndFolder(emailId, folderName));
    }

    /**
     * Passes account through to getAccounts and delivers the resulting list on the main thread.
     */
    public void loadAccounts(String account, Consumer<List<Account>> action) {
        Observable.<List<Account>>create(emitter -> queryAccounts(account, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action);
    }

    private void queryAccounts(String account, ObservableEmitter emitter) {
        emitter.onNext(database.accountDao().getAccounts(account));
    }


    /**
     * Used by deleteAccountsByList; it emits nothing, so only failures are observable.
     */
    private void removeAccounts(List<Account> deleteList, ObservableEmitter emitter) {
        database.accountDao().deleteAll(deleteList);
    }


    /**
     * Batch delete on io; results are not reported back, and failures are only logged.
     */
    public void deleteEmails(List<Email> deleteList) {
        Observable.create(emitter -> removeEmails(deleteList, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("EmailRepository deleteEmails failed", error.getMessage()));
    }

    private void removeEmails(List<Email> deleteList, ObservableEmitter emitter) {
        database.emailDao().deleteAll(deleteList);
    }

    /**
     * The consumer receives true only after the insert returns. An exception thrown by insert is
     * routed by Observable.create to the error lambda, so in that case the consumer is not called.
     */
    public void saveEmail(Email email,
                          Consumer<Boolean> consumer) {
        Observable.<Boolean>create(emitter -> persistEmail(email, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, error -> AppLogger.warn("EmailRepository saveEmail failed", error.getMessage()));
    }

    private void persistEmail(Email email, ObservableEmitter emitter) {
        database.emailDao().insert(email);
        emitter.onNext(true);
    }

    /**
     * Same contract as saveEmail: true after the delete, or a logged warning and no consumer call
     * on failure.
     */
    public void deleteEmail(Email email,
                            Consumer<Boolean> consumer) {
        Observable.<Boolean>create(emitter -> removeEmail(email, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, error -> AppLogger.warn("EmailRepository deleteEmail failed", error.getMessage()));
    }

    private void removeEmail(Email email, ObservableEmitter emitter) {
        database.emailDao().delete(email);
        emitter.onNext(true);
    }

    public void deleteAccountsByList(List<Account> deleteList) {
        Observable.create(emitter -> removeAccounts(deleteList, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("EmailRepository deleteAccountsByList failed", error.getMessage()));
    }
}
