/*
 * Static helpers that page mail in from the server through DataManager and fold the results into
 * the local email table. processAndSaveEmails starts a chain of asynchronous callbacks. It stores
 * sender names seen in the batch, then loads all stored signatures to fill in missing sender
 * names. It then loads the folder's cached emails to carry over snippet, body and sync state, and
 * for server searches waits for confirmAccount first. Last, it inserts the list on the io
 * scheduler. The other methods choose server queries by filter or search fields, merge user-edited
 * name mappings, and delete rows by account or all together, logging any failure only.
 */
package com.pelverel.email2018.ui.main;

import android.text.TextUtils;
import android.util.Log;

import com.pelverel.email2018.common.MailFilter;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.AppPrefs;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MailSyncHelper {
    /**
     * Pages hold 15 emails and at most 4 pages are reloaded. Example: loadedCount 20 gives page 2
     * and limit 29; loadedCount 100 gives 7, capped to 4, so limit 59; loadedCount 0 gives limit
     * 14.
     */
    public static void syncEmails(String folder, int loadedCount, Account account, ResultCallback<List<Email>> callback) {
        AppLogger.log("MainModel syncEmails");
        // 15 emails per page
        int page = loadedCount/15 + 1;
        page = Math.min(page, 4); //maximum 4
        int limit = 15 * page - 1;
        DataManager javaMailApi = DataManager.getInstance();
        // The page fetch waits for the connect result, but fetchFolderList below starts
        // immediately and is not ordered with it.
        javaMailApi.connect(isOk -> fetchPage(folder, 0, limit, account, callback, isOk));

        DataManager.getInstance().fetchFolderList(new ResultCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                // The folder-list result replaces the current account; the account argument of
                // syncEmails is used only for the page fetch.
                AccountManager.setCurrentAccount(account);
            }
        });
    }

    private static void fetchPage(String folder, int offset, int limit, Account account,
                                 ResultCallback<List<Email>> callback, Boolean isOk) {
        // A failed connection is reported as the fetch's own error, and nothing is fetched.
        if (!isOk) {
            callback.onError("Error when get email: Store was not connected !");
            return;
        }
        // Passes false where fetchNextPage passes true, otherwise calling the same server query.
        DataManager.getInstance().getEmailsFromServer(folder, offset, limit, account, false, callback);
    }

    public static void fetchNextPage(String selectedFolder, int offset, Account account, ResultCallback<List<Email>> callback) {
        // The window spans 15 positions from offset; offset 30 gives limit 44.
        int limit = offset + 15 - 1;
        DataManager.getInstance().getEmailsFromServer(selectedFolder, offset, limit, account, true, callback);
    }

    /**
     * A null list returns silently; an empty list still saves an empty map and runs the whole
     * chain.
     */
    public static void processAndSaveEmails(String folder, List<Email> emails, boolean includeDB) {
        if (emails == null) return;
        // Keyed by address, so a later email's name replaces an earlier one for the same sender.
        HashMap<String, String> signatureMap = new HashMap<>();
        for (Email e : emails) {
            if (AppPrefs.isValidContact(e.fromAddress, e.fromName)) {
                signatureMap.put(e.fromAddress, e.fromName);
            }
        }
        EmailRepository.getInstance().saveSignatures(signatureMap);

        EmailRepository.getInstance().loadSignatures(
                dbSignatures -> mergeAndSave(signatureMap, emails, folder, includeDB, dbSignatures));
    }

    private static void mergeAndSave(HashMap<String, String> signatureMap, List<Email> emails, String folder,
                                     boolean includeDB, List<AccountSignature> dbSignatures) {
        // Stored entries only fill addresses absent from the batch, so a valid name seen in this
        // batch wins over a stored name.
        for (int i = 0 ; i < dbSignatures.size(); i++) {
            if (!signatureMap.containsKey(dbSignatures.get(i).address)) {
                signatureMap.put(dbSignatures.get(i).address, dbSignatures.get(i).name);
            }
        }
        for (Email e : emails) {
            // Only senders whose address and name fail AppPrefs.isValidContact get a name looked
            // up in the merged map.
            if (!AppPrefs.isValidContact(e.fromAddress, e.fromName)) {
                e.fromName = AppPrefs.findName(signatureMap, e.fromAddress);
            }
        }
        saveEmailsToLocal(folder, emails, includeDB);
    }

    /**
     * The flag arrives as processAndSaveEmails' includeDB and decides whether confirmAccount runs
     * before the insert.
     */
    private static void saveEmailsToLocal(String folder, List<Email> emailList, boolean retainUnsyncStatus) {
        EmailRepository.getInstance().loadEmailsByFolder(folder, AccountManager.getCurrentEmail(),
                cacheList -> applyLocalState(emailList, retainUnsyncStatus, folder, cacheList));
    }

    private static void applyLocalState(List<Email> emailList, boolean retainUnsyncStatus, String folder, List<Email> cacheList) {
        for (Email ne : emailList){
            // Cached snippet and body are copied only when either is missing, and both are
            // overwritten from the first case-insensitive messageId match.
            if (TextUtils.isEmpty(ne.snippet) || TextUtils.isEmpty(ne.body)) {
                for (int i = 0; i < cacheList.size(); i++) {
                    Email ce = cacheList.get(i);
                    // messageIds are compared ignoring case; the break keeps only the first match.
                    if(ce.messageId.equalsIgnoreCase(ne.messageId)){
                        ne.snippet = ce.snippet;
                        ne.body = ce.body;
                        // keep syncWithServerState 1 from the cached copy
                        if(ce.syncWithServerState == 1){
                            ne.syncWithServerState = 1;
                        }
                        break;
                    }
                }
            }
        }
        if (retainUnsyncStatus) {
            // An empty list falls back to the current account's email for confirmAccount.
            String accountEmail = !emailList.isEmpty() ? emailList.get(0).accountEmail : AccountManager.getCurrentEmail();

            EmailRepository.getInstance().confirmAccount(folder, accountEmail, aBoolean -> onEmailsUpdated(emailList, aBoolean));
        } else {
            saveEmailsToDB(emailList);
        }
    }

    private static void onEmailsUpdated(List<Email> emailList, Boolean aBoolean) {
        // The Boolean from confirmAccount is ignored; the insert runs whatever it reports.
        saveEmailsToDB(emailList);
    }

    /**
     * Fire-and-forget: the inserted ids and any failure are only logged, and no caller is
     * notified.
     */
    private static void saveEmailsToDB(List<Email> emailList) {
        Single.create((SingleOnSubscribe<Object>) emitter -> insertEmails(emailList, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ids -> onSaveSuccess(ids),
                        throwable -> onSaveError(throwable));
    }

    private static void insertEmails(List emailList, SingleEmitter emitter) {
        Log.d("SamLee", "MainViewModel saveEmailsToDB begin");
        List<Long> ids = EmailRepository.getInstance().database.emailDao().insertAll(emailList);
        Log.d("SamLee", "MainViewModel saveEmailsToDB success");
        emitter.onSuccess(ids);
    }

    private static void onSaveSuccess(Object ids) {
        AppLogger.log("MainViewModel saveEmailsToDB success");
    }

    private static void onSaveError(Throwable throwable) {
        AppLogger.log("MainViewModel saveEmailsToDB failed", throwable.getMessage());
    }

    /**
     * WITH_ATTACHMENTS asks loadEmailPage for positions 0 to 200 with no attachment criterion in
     * this call. Any other MailFilter value returns without calling the callback.
     */
    public static void loadEmailsByType(MailFilter type, String folder, ResultCallback<List<Email>> callback) {
        Account account = AccountManager.getCurrentAccount();
        switch (type) {
            case UN_READ:
                DataManager.getInstance().loadUnreadEmails(folder, account, callback);
                break;
            case FLAGGED:
                DataManager.getInstance().loadFlaggedEmails(folder, account, callback);
                break;
            case WITH_ATTACHMENTS:
                DataManager.getInstance().loadEmailPage(folder, 0, 200, account, callback);
                break;
            default: break;
        }
    }

    /**
     * Calls DataManager.reset, whereas MailActions.clearCache calls DataManager.clearCache.
     */
    public static void clearCache() {
        DataManager.getInstance().reset();
    }

    public static void searchEmails(String keyword, int searchType, boolean unRead, boolean flagged, String folder,
                                    ResultCallback<List<Email>> callback) {
        Account account = AccountManager.getCurrentAccount();
        // search type 0 matches every field
        boolean searchSender = searchType == 0 || searchType == 1;
        // Example: searchType 2 searches recipients only. Values outside 0 to 3 leave all three
        // fields false.
        boolean searchRecipient = searchType == 0 || searchType == 2;
        boolean searchSubject = searchType == 0 || searchType == 3;
        DataManager.getInstance().searchEmails(folder, keyword, searchSender, searchRecipient, searchSubject,
                unRead, flagged, false, account, callback);
    }

    public static void saveMappings(ArrayList<AccountSignature> mappings) {
        // Stored mappings are loaded first so the merge in buildMap can see them.
        EmailRepository.getInstance().loadSignatures(dbMappings -> saveMappingsToDb(mappings, dbMappings));
    }

    private static void saveMappingsToDb(ArrayList<AccountSignature> mappings, List<AccountSignature> dbMappings) {
        Single.create((SingleOnSubscribe<Object>) emitter -> buildMap(dbMappings, mappings, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("MailSyncHelper saveMappings failed", error.getMessage()));
    }

    /**
     * Stored names form the base. A UI entry that passes isValidContact always overwrites; any
     * other entry is added only for a new address, with an empty name replaced by the address. For
     * example, an unstored a@x with an empty name is saved as a@x to a@x, and the UI object's name
     * is changed too.
     */
    private static void buildMap(List<AccountSignature> dbMaps, ArrayList<AccountSignature> uiMaps, SingleEmitter emitter) {
        HashMap<String, String> signatureMap = new HashMap<>();
        for (AccountSignature d : dbMaps) {
            signatureMap.put(d.address, d.name);
        }
        for (AccountSignature c : uiMaps) {
            if (AppPrefs.isValidContact(c.address, c.name)) {
                signatureMap.put(c.address, c.name);
            } else {
                if (!signatureMap.containsKey(c.address)) {
                    if (TextUtils.isEmpty(c.name)) {
                        c.name = c.address;
                    }
                    signatureMap.put(c.address, c.name);
                }
            }
        }
        // The whole merged map is saved, including stored entries that did not change.
        EmailRepository.getInstance().saveSignatures(signatureMap);
    }

    public static void removeEmails(Account account) {
        Single.create((SingleOnSubscribe<Object>) emitter -> removeEmailsFromDb(account, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("MailSyncHelper removeEmails failed", error.getMessage()));
    }

    private static void removeEmailsFromDb(Account account, SingleEmitter emitter) {
        // Removes only rows whose account matches account.getEmail().
        EmailRepository.getInstance().database.emailDao()
                .deleteByAccount(account.getEmail());
    }

    public static void clearEmailDb() {
        Single.create((SingleOnSubscribe<Object>) emitter -> clearDb(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ok -> { }, error -> AppLogger.warn("MailSyncHelper clearEmailDb failed", error.getMessage()));
    }

    private static void clearDb(SingleEmitter emitter) {
        // The no-argument deleteAll, unlike the list form used in MailActions.
        EmailRepository.getInstance().database.emailDao()
                .deleteAll();
    }
}
