/*
 * Builds the mail list for the current account. The account table is observed and mapped to the
 * row for the current address. The email query is rebuilt each time filterType changes, choosing a
 * DAO query by MailFilter for the folder that AccountManager resolves. The constructor links both
 * results into MediatorLiveData fields once init has created them. The folder name and the int
 * filter given to the constructor stay fixed for the model's life.
 */
package com.pelverel.email2018.ui.main.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.pelverel.email2018.common.MailFilter;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailDatabase;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Email;

import java.util.List;

public class MailListViewModel extends AndroidViewModel {

    public LiveData<Account> defaultAccount;

    private LiveData<List<Email>> emails;

    private LiveData<List<Account>> accounts;

    private final MediatorLiveData<Account> defaultAccountData = new MediatorLiveData<>();

    private final MediatorLiveData<List<Email>> emailsData = new MediatorLiveData<>();

    public MutableLiveData<MailFilter> filterType = new MutableLiveData<>();

    /**
     * The int filter here is not the MailFilter LiveData filterType; it reaches
     * AccountManager.getFolder as filter, together with selectedFolder.
     */
    public MailListViewModel(Application application, String selectedFolder, int filter) {
        super(application);
        // init must come first, because defaultAccount and emails are null until it runs.
        init(selectedFolder, filter);
        defaultAccountData.addSource(defaultAccount, defaultAccountData::setValue);
        emailsData.addSource(emails, emailsData::setValue);
    }

    /**
     * Sets filterType to ALL first, so the switchMap below queries all summaries as soon as it is
     * observed. setValue needs the main thread.
     */
    public void init(String selectedFolder, int filter) {
        //-----------------BIND ACCOUNT-----------------------
        filterType.setValue(MailFilter.ALL);
        EmailDatabase database = EmailRepository.getInstance().database;
        accounts = database.accountDao().getAllAccounts();
        // Recomputed on every change to the account table; the result is null when no row matches
        // the current address.
        defaultAccount = Transformations.map(accounts, MailListViewModel::findDefaultAccount);

        //-----------------BIND Mails-----------------------
        emails = Transformations.switchMap(filterType, type -> {
            // Each filter change drops the previous query and starts a new one that reads the
            // current account afresh. The captured filter int and selectedFolder never change.
            return queryEmails(filter, selectedFolder, database, type);
        });
    }

    /**
     * The first account whose email matches AccountManager.getCurrentEmail(), ignoring case, wins.
     * A null current email throws NullPointerException.
     */
    private static Account findDefaultAccount(List<Account> accountList) {
        for (int i = 0; i < accountList.size(); i++) {
            if (AccountManager.getCurrentEmail().equalsIgnoreCase(accountList.get(i).getEmail())) {
                return accountList.get(i);
            }
        }
        return null;
    }

    /**
     * Returns null when the account is empty or type matches no branch; switchMap then drops the
     * old source and the list gets no new value. Example: UN_READ uses
     * observeUnreadEmails(address, folder).
     */
    private static LiveData queryEmails(int filter, String selectedFolder, EmailDatabase database, MailFilter type) {
        Account account = AccountManager.getCurrentAccount();
        if (!AccountManager.isEmpty(account)) {
            String currentAddress = account.getEmail();
            // selectedFolder takes part in choosing the folder, not in filtering the emails.
            String folder = AccountManager.getFolder(account, filter, selectedFolder);
            // A null filter is treated like ALL.
            if (type == null || type == MailFilter.ALL) {
                return database.emailDao().observeEmailSummaries(currentAddress, folder);
            } else if (type == MailFilter.UN_READ) {
                return database.emailDao().observeUnreadEmails(currentAddress, folder);
            } else if (type == MailFilter.FLAGGED) {
                return database.emailDao().observeFlaggedEmails(currentAddress, folder);
            } else if (type == MailFilter.WITH_ATTACHMENTS) {
                return database.emailDao().observeEmailsWithAttachments(currentAddress, folder);
            }
        }
        return null;
    }

    public MediatorLiveData<List<Email>> getEmailsData() {
        return emailsData;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        private Application application;

        private String selectedFolder;

        private int filter;

        public Factory(Application application, String selectedFolder, int filter) {
            this.application = application;
            this.selectedFolder = selectedFolder;
            this.filter = filter;
        }

        /**
         * Ignores modelClass; the unchecked cast fails at the caller if another type was
         * requested.
         */
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            //noinspection unchecked
            return (T) new MailListViewModel(application, selectedFolder, filter);
        }
    }
}
