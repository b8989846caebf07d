/*
 * Implements AccountDao over a RoomDatabase with hand-written SQL. Writes go through two adapters
 * built once in the constructor: an insert-or-replace and a delete keyed on the address, each
 * wrapped in its own transaction. Both reads, the one-off address lookup and the LiveData of all
 * rows, turn cursor rows into Account objects through readAccounts. The column names read there,
 * the insert column list and the bind positions must therefore agree.
 */
package com.pelverel.email2018.data.local;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.ProvidersConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The server config is stored in the columns imapHost, smtpHost and smtpPort (all NULL when the
 * account has none); the folder list is stored as JSON through EmailActionListConverter.
 */
public class AccountDaoImpl implements AccountDao {
    /**
     * The adapters, the queries and the invalidation tracker all belong to this one database.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;

    private final EntityDeletionOrUpdateAdapter<Account> __deletionAdapterOfAccount;

    /**
     * Only builds the two adapters; nothing is written until insertAll or deleteAll runs.
     */
    public AccountDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE: signing in again with the same address replaces the stored row.
                return "INSERT OR REPLACE INTO `Account`(`email`,`password`,`type`,`imapHost`,`smtpHost`,`smtpPort`,`folders`,`lastSyncTime`,`inboxFolder`,`sentFolder`,`draftsFolder`,`trashFolder`,`spamFolder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Account value) {
                // Positions 1 to 13 follow the column list in createQuery one for one, so moving a
                // column means changing both places.
                bindString(stmt, 1, value.email);
                bindString(stmt, 2, value.password);
                // type and lastSyncTime are primitives, so their columns are always bound and
                // never NULL.
                stmt.bindLong(3, value.type);
                // A missing config leaves all three server columns NULL. readAccounts then sees
                // all three NULL and leaves serverConfig null, so a null config survives the round
                // trip.
                if (value.serverConfig == null) {
                    stmt.bindNull(4);
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                } else {
                    bindString(stmt, 4, value.serverConfig.getImapHost());
                    bindString(stmt, 5, value.serverConfig.getSmtpHost());
                    // The port is stored as a number and read back with getInt.
                    stmt.bindLong(6, value.serverConfig.getSmtpPort());
                }
                // The folder list goes through the same converter that readAccounts uses to decode
                // it; the converter's null result becomes SQL NULL through bindString.
                bindString(stmt, 7, EmailActionListConverter.toJson(value.folders));
                stmt.bindLong(8, value.lastSyncTime);
                bindString(stmt, 9, value.inboxFolder);
                bindString(stmt, 10, value.sentFolder);
                bindString(stmt, 11, value.draftsFolder);
                bindString(stmt, 12, value.trashFolder);
                bindString(stmt, 13, value.spamFolder);
            }
        };
        this.__deletionAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
            @Override
            public String createQuery() {
                // Deletes by address alone, which is the same key the OR REPLACE insert relies on.
                return "DELETE FROM `Account` WHERE `email` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Account value) {
                bindString(stmt, 1, value.email);
            }
        };
    }

    /**
     * Binds a null String as SQL NULL, since the statement's bindString does not accept null.
     */
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public LiveData<List<Account>> getAllAccounts() {
        // The query is acquired once and held for the LiveData's whole life: compute re-runs it
        // after every change, and finalize releases it.
        final String _sql = "SELECT * FROM Account";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<Account>>() {
            private Observer _observer;

            @Override
            protected List<Account> compute() {
                if (_observer == null) {
                    // Any write to the Account table, including those through insertAll and
                    // deleteAll, invalidates the LiveData and runs compute again.
                    _observer = new Observer("Account") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    // The tracker holds the observer weakly; the _observer field keeps it
                    // reachable while this LiveData object lives.
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Each compute opens and closes its own cursor; the bound query stays for the next
                // compute.
                final Cursor _cursor = __db.query(_statement);
                try {
                    return readAccounts(_cursor);
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public List<Account> getAccounts(String email) {
        // Several rows can match one pattern, for example "a%" matches every address starting with
        // "a"; AccountManager.refresh takes the first.
        final String _sql = "SELECT * FROM Account WHERE email LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null address binds NULL, which LIKE never matches, so the list is empty.
        if (email == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, email);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            return readAccounts(_cursor);
        } finally {
            _cursor.close();
            // Released only after the cursor is closed, because the cursor reads through this
            // pooled query.
            _statement.release();
        }
    }

    @Override
    public List<Long> insertAll(List<Account> accounts) {
        // One transaction for the whole list, so a failure on any account rolls back the ones
        // written before it.
        __db.beginTransaction();
        try {
            // The ids follow the input order. A replaced address gets a new row id, because OR
            // REPLACE deletes the old row first.
            List<Long> _result = __insertionAdapterOfAccount.insertAndReturnIdsList(accounts);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteAll(List<Account> accounts) {
        __db.beginTransaction();
        try {
            // The sum of rows removed; an account with no stored row adds 0.
            int _total = __deletionAdapterOfAccount.handleMultiple(accounts);
            __db.setTransactionSuccessful();
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Column indexes are looked up once by name before the loop. A missing column throws
     * IllegalArgumentException before any row is read.
     */
    private static List<Account> readAccounts(Cursor _cursor) {
        final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
        final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
        final int _cursorIndexOfImapHost = _cursor.getColumnIndexOrThrow("imapHost");
        final int _cursorIndexOfSmtpHost = _cursor.getColumnIndexOrThrow("smtpHost");
        final int _cursorIndexOfSmtpPort = _cursor.getColumnIndexOrThrow("smtpPort");
        final int _cursorIndexOfFolders = _cursor.getColumnIndexOrThrow("folders");
        final int _cursorIndexOfLastSyncTime = _cursor.getColumnIndexOrThrow("lastSyncTime");
        final int _cursorIndexOfInboxFolder = _cursor.getColumnIndexOrThrow("inboxFolder");
        final int _cursorIndexOfSentFolder = _cursor.getColumnIndexOrThrow("sentFolder");
        final int _cursorIndexOfDraftsFolder = _cursor.getColumnIndexOrThrow("draftsFolder");
        final int _cursorIndexOfTrashFolder = _cursor.getColumnIndexOrThrow("trashFolder");
        final int _cursorIndexOfSpamFolder = _cursor.getColumnIndexOrThrow("spamFolder");
        // An empty cursor gives an empty list, never null.
        final List<Account> _result = new ArrayList<Account>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            // The no-argument constructor: the stored server config is used, not a new provider
            // lookup.
            final Account _item = new Account();
            _item.email = _cursor.getString(_cursorIndexOfEmail);
            _item.password = _cursor.getString(_cursorIndexOfPassword);
            _item.type = _cursor.getInt(_cursorIndexOfType);
            // The config is rebuilt when at least one of the three columns holds a value, and any
            // of the others that are NULL are then read as they are; only all three NULL leaves
            // serverConfig null.
            if (!(_cursor.isNull(_cursorIndexOfImapHost) && _cursor.isNull(_cursorIndexOfSmtpHost) && _cursor.isNull(_cursorIndexOfSmtpPort))) {
                _item.serverConfig = new ProvidersConfig.ProviderInfo(_cursor.getString(_cursorIndexOfImapHost),
                        _cursor.getString(_cursorIndexOfSmtpHost), _cursor.getInt(_cursorIndexOfSmtpPort));
            }
            // A NULL folders column reaches fromJson as a null String.
            _item.folders = EmailActionListConverter.fromJson(_cursor.getString(_cursorIndexOfFolders));
            _item.lastSyncTime = _cursor.getLong(_cursorIndexOfLastSyncTime);
            _item.inboxFolder = _cursor.getString(_cursorIndexOfInboxFolder);
            _item.sentFolder = _cursor.getString(_cursorIndexOfSentFolder);
            _item.draftsFolder = _cursor.getString(_cursorIndexOfDraftsFolder);
            _item.trashFolder = _cursor.getString(_cursorIndexOfTrashFolder);
            _item.spamFolder = _cursor.getString(_cursorIndexOfSpamFolder);
            _result.add(_item);
        }
        return _result;
    }
}
