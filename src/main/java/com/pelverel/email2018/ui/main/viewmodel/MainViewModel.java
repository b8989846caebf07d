/*
 * The constructor sets the main screen's starting values and keeps the shown account in sync. The
 * account table is observed, mapped to the row matching AccountManager's current address, and
 * forwarded into selectedAccountData. The other public fields are plain holders that screens read
 * and write directly.
 */
package com.pelverel.email2018.ui.main.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;

import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Email;
import com.mail.emailapp.emaillite.R;

import java.util.HashMap;
import java.util.List;

/**
 * Holds main screen state: title, subtitle, selected tab, selected folder and mails, and the
 * account being shown.
 */
public class MainViewModel extends AndroidViewModel {

    public MutableLiveData<String> title = new MutableLiveData<>();

    public String currentTitle;

    public MutableLiveData<String> subtitle = new MutableLiveData<>();

    public int selectedTab;

    public final LiveData<List<Account>> accounts;

    private final LiveData<Account> defaultAccount;

    private final MediatorLiveData<Account> selectedAccountData = new MediatorLiveData<>();

    private final MediatorLiveData<List<Email>> emailsData = new MediatorLiveData<>();

    public MutableLiveData<HashMap<String, Email>> selectedEmails = new MutableLiveData<>();

    public MutableLiveData<Object> refreshTrigger = new MutableLiveData<>();

    /**
     * Full name of the folder the list shows; the current account's inbox at first.
     */
    public MutableLiveData<String> selectedFolder = new MutableLiveData<>();

    /**
     * Number of mails the list holds, kept by MailFragment for the search screen.
     */
    public int pageSize;

    /**
     * Needs AccountManager.getCurrentAccount() to be non-null, since its primary folder seeds
     * selectedFolder. Title and subtitle both start as the inbox string, and selectedTab starts at
     * 1.
     */
    public MainViewModel(Application application) {
        super(application);
        title.setValue(application.getString(R.string.inbox));
        subtitle.setValue(application.getString(R.string.inbox));
        selectedTab = 1;
        selectedFolder.setValue(AccountManager.getCurrentAccount().getPrimaryFolder());
        // Starts as an empty map, so getValue() is non-null from the outset.
        selectedEmails.setValue(new HashMap<>());
        accounts = EmailRepository.getInstance().database.accountDao().getAllAccounts();
        defaultAccount = Transformations.map(accounts, MainViewModel::findDefaultAccount);
        selectedAccountData.addSource(defaultAccount, selectedAccountData::setValue);
    }

    /**
     * Matches the current email ignoring case and returns the first hit. When nothing matches it
     * returns null, which selectedAccountData forwards unchanged.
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
     * Exposed as read-only LiveData, so only the mapping set up in the constructor writes to it.
     */
    public LiveData<Account> getSelectedAccountData() {
        return selectedAccountData;
    }
}
