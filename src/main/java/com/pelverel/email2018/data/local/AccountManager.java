/*
 * Keeps the current account in a static cache that is filled lazily from two stores: the address
 * under KEY_CURRENT_EMAIL in the default shared preferences, and the matching Account row read
 * through AccountDao. setCurrentAccount writes both stores and the cache together, and refresh and
 * loadAccount read them again. Every database call here runs on the caller's thread.
 */
package com.pelverel.email2018.data.local;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.remote.callback.ResultCallback;

import java.util.Collections;
import java.util.List;

/**
 * The current account: its address is kept in the preferences, its row in the Account table.
 * With no account signed in, the current account is an empty one (address "").
 */
public class AccountManager {
    private static final String KEY_CURRENT_EMAIL = "KEY_CURRENT_EMAIL";

    /**
     * Null until the first read or set. After that it is never null, because refresh always
     * assigns an account.
     */
    private static Account currentAccount;

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
    }

    /**
     * Synchronized together with refresh and setCurrentAccount, so two threads cannot fill or
     * replace the cache at the same time.
     */
    public static synchronized Account getCurrentAccount() {
        if (currentAccount == null) {
            refresh();
        }
        return currentAccount;
    }

    public static String getCurrentEmail() {
        // An empty string, not null, when no account is signed in, because refresh gives its
        // placeholder the address "".
        return getCurrentAccount().getEmail();
    }

    /**
     * Stores the account's row and remembers its address; it is the current account at once.
     */
    public static synchronized void setCurrentAccount(Account account) {
        // The row is written first; OR REPLACE in the insert replaces any stored row with the same
        // address.
        EmailDatabase.getInstance().accountDao().insertAll(Collections.singletonList(account));
        // apply() saves the address in the background, but the cache is set at once on the next
        // line, so reads in this process see the new account right away.
        preferences().edit().putString(KEY_CURRENT_EMAIL, account.getEmail()).apply();
        currentAccount = account;
    }

    public static boolean isEmpty(Account account) {
        // True for null, for the placeholder made by refresh, and for any account whose address is
        // null or empty.
        return account == null || TextUtils.isEmpty(account.getEmail());
    }

    /**
     * The folder to list: the selected folder's full name; without one, the account's primary
     * folder.
     */
    public static String getFolder(Account account, int filter, String selectedFolder) {
        // TextUtils.isEmpty treats null and "" alike; in that case account must not be null, or
        // getPrimaryFolder throws.
        return TextUtils.isEmpty(selectedFolder) ? account.getPrimaryFolder() : selectedFolder;
    }

    /**
     * Reads the current account again from the stored address and its row.
     */
    public static synchronized void refresh() {
        String email = preferences().getString(KEY_CURRENT_EMAIL, "");
        List<Account> accounts = TextUtils.isEmpty(email)
                ? Collections.<Account>emptyList()
                : EmailDatabase.getInstance().accountDao().getAccounts(email);
        if (accounts.isEmpty()) {
            // No address stored or no matching row: a placeholder with address "" is used, so
            // callers never get null.
            currentAccount = new Account();
            currentAccount.email = "";
        } else {
            currentAccount = accounts.get(0);
        }
    }

    /**
     * Loads the stored current account; onSuccess gets it, onError is called when none is stored.
     */
    public static void loadAccount(ResultCallback<Account> callback) {
        // Always reads both stores again instead of using the cache.
        refresh();
        if (isEmpty(currentAccount)) {
            callback.onError("No account signed in");
        } else {
            callback.onSuccess(currentAccount);
        }
    }
}
