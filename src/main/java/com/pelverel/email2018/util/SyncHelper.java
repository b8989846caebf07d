package com.pelverel.email2018.util;

import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.main.MailActions;
import com.pelverel.email2018.ui.main.MailSyncHelper;

import java.util.List;

/**
 * Runs when the connection returns (BaseActivity): the work stored while offline is sent, then
 * the account's primary folder is fetched again and saved, which refreshes the lists showing it.
 */
public class SyncHelper {

    public static void sync() {
        // outbox, drafts, pending actions and pending deletes
        MailActions.fetchAll();

        Account account = AccountManager.getCurrentAccount();
        String folder = account.getPrimaryFolder();
        MailSyncHelper.syncEmails(folder, 0, account, new ResultCallback<List<Email>>() {
            @Override
            public void onSuccess(List<Email> emails) {
                MailSyncHelper.processAndSaveEmails(folder, emails, true);
            }
        });
    }
}
