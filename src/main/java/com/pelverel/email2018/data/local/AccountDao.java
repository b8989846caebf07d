/*
 * Declares the Account table's operations: a live list of every account, a LIKE lookup by address,
 * and bulk insert and delete that return row ids and counts.
 */
package com.pelverel.email2018.data.local;

import android.arch.lifecycle.LiveData;

import com.pelverel.email2018.data.model.Account;

import java.util.List;

/**
 * The Account table: the signed-in accounts, one row per address.
 */
public interface AccountDao {
    LiveData<List<Account>> getAllAccounts();

    /**
     * Matches the address with LIKE, so % and _ act as wildcards and ASCII case is ignored.
     */
    List<Account> getAccounts(String email);

    List<Long> insertAll(List<Account> accounts);

    int deleteAll(List<Account> accounts);
}
