/*
 * Stores and reads mail rows keyed by emailId and folderName together. Writes pass through four
 * entity adapters (replace insert, ignore insert, full update and delete by key) and fixed
 * statements built in the constructor, and each public write wraps one of them in a transaction.
 * One-off reads bind a pooled RoomSQLiteQuery, walk a Cursor and release both in finally. The
 * observe methods instead hand the bound query to a ComputableLiveData, which runs it again after
 * any write to Email and releases it only in finalize. The fixed queries read columns by index,
 * while observeEmailsByQuery and observeEmailByIdAndAccount use readEmailFromCursor, which accepts
 * any subset of columns.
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
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.pelverel.email2018.data.model.Email;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Data access for the Email table. Every write runs in its own transaction on the shared
 * RoomDatabase. Every read builds Email objects field by field from a Cursor. The column list, the
 * bind positions and the cursor reads must agree with the table and with each other. A column
 * added in one place has to be added to the insert, update and read paths together.
 */
@SuppressWarnings("unchecked")
public class EmailDaoImpl implements EmailDao {
    /**
     * Every adapter and statement below is built on this one database, so they all share its
     * transactions and invalidation tracker.
     */
    private final RoomDatabase database;

    /**
     * Backs insert() and insertAll(). On a uniqueness conflict, SQLite removes the existing row
     * and writes the new one, so the old row's columns are replaced, not merged.
     */
    private final EntityInsertionAdapter<Email> insertOrReplaceAdapter;

    /**
     * Same 20 columns as the replace adapter, but with INSERT OR IGNORE. A conflicting row stays
     * as stored and the new one is dropped without an error.
     */
    private final EntityInsertionAdapter<Email> insertOrIgnoreAdapter;

    /**
     * Matches rows by emailId and folderName together, so the same emailId in another folder is
     * left alone.
     */
    private final EntityDeletionOrUpdateAdapter<Email> deleteAdapter;

    /**
     * Rewrites all 20 columns of the row found by emailId and folderName.
     */
    private final EntityDeletionOrUpdateAdapter<Email> updateAdapter;

    /**
     * Changes only body and snippet; flags, addresses and sync state stay as stored.
     */
    private final SharedSQLiteStatement updateBodyStatement;

    private final SharedSQLiteStatement deleteByAccountAndFolderStatement;

    /**
     * Backs deleteByAccount(), which clears every folder of the account in one statement.
     */
    private final SharedSQLiteStatement deleteByAccountStatement;

    /**
     * Backs deleteByType(). The type value is written into its SQL, so it takes no arguments.
     */
    private final SharedSQLiteStatement deleteByTypeStatement;

    /**
     * Backs deleteById(). It matches emailId in every folder, unlike the delete adapter, which
     * also requires folderName.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Backs deleteAll(): every row of every account.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the adapters and statements. Each one compiles its SQL when first acquired, so
     * nothing touches the database here.
     */
    public EmailDaoImpl(RoomDatabase database) {
        // Kept for the read methods and the LiveData queries, which call query() and
        // getInvalidationTracker() on it directly.
        this.database = database;
        // Bind positions 1 to 20 follow the column list in createQuery() one for one. If a column
        // is moved in one place but not the other, values land in the wrong columns, and SQLite's
        // loose typing usually lets that pass without an error.
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, Email value) {
                // A null String is bound as SQL NULL instead of being passed to bindString, which
                // rejects null.
                if (value.messageId == null) {
                    // messageId is stored in the emailId column, one half of the key that every
                    // later update and delete matches on.
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.messageId);
                }
                // Booleans are stored as 1 or 0. The readers treat any non-zero value as true.
                stmt.bindLong(2, value.isUnRead
                        ? 1 : 0);
                // observeFlaggedEmails selects isFlagged = 1, so a true value here is what places
                // the row in that list.
                stmt.bindLong(3, value.isFlagged
                        ? 1 : 0);
                // Stored exactly as given and not derived from the attachments list;
                // observeEmailsWithAttachments filters on this flag alone.
                stmt.bindLong(4, value.isContainAttachment
                        ? 1 : 0);
                // dateLong is a primitive long, so this column is never NULL. All list queries
                // sort on it.
                stmt.bindLong(5, value.dateLong);
                if (value.snippet == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.snippet);
                }
                if (value.subject == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.subject);
                }
                // Every account-scoped read and deleteByAccount match on this column. A row stored
                // with a null account is left out of all of them, because NULL never matches LIKE
                // or =.
                if (value.accountEmail == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.accountEmail);
                }
                if (value.body == null) {
                    stmt.bindNull(9);
                } else {
                    // body is left out of the summary queries and can later be replaced alone
                    // through updateBodyAndSnippet, without another full write.
                    stmt.bindString(9, value.body);
                }
                if (value.date == null) {
                    stmt.bindNull(10);
                } else {
                    // date is stored as text beside dateLong; no query here sorts or filters on
                    // it.
                    stmt.bindString(10, value.date);
                }
                if (value.fromAddress == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.fromAddress);
                }
                if (value.fromName == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.fromName);
                }
                // A row stored with a null folder can later be reached only by statements that
                // ignore folderName, such as deleteById, deleteByAccount and
                // observeEmailByIdAndAccount, because every folder match here uses = or LIKE.
                if (value.folder == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.folder);
                }
                // type is a primitive int and always bound. The summary and full list queries
                // return only type 1 rows, so an Email saved with another value is not listed
                // there.
                stmt.bindLong(14, value.type);
                // Contact lists are stored as text from ContactListConverter. A null result is
                // stored as SQL NULL, and the readers pass that back through
                // ContactListConverter.fromJson.
                String _tmp = ContactListConverter.toJson(value.toAddress);
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp);
                }
                String _tmp_1 = ContactListConverter.toJson(value.cc);
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                String _tmp_2 = ContactListConverter.toJson(value.bcc);
                if (_tmp_2 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_2);
                }
                // Attachments use JsonListConverter, not the contact converter. The readers must
                // decode this column with the same converter.
                String _tmp_3 = JsonListConverter.toJson(value.attachments);
                if (_tmp_3 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp_3);
                }
                // Writing a non-empty id moves a row with sync state 1 out of
                // getEmailsWithoutServerId and into getSyncedEmails.
                if (value.emailServerId == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.emailServerId);
                }
                // syncWithServerState is a primitive int. The sync queries select rows where it
                // equals 1.
                stmt.bindLong(20, value.syncWithServerState);
            }

            @Override
            public String createQuery() {
                // Twenty columns and twenty placeholders. The count must equal the highest index
                // bound in bind().
                return "INSERT OR REPLACE INTO `Email`(`emailId`,`isUnRead`,`isFlagged`,`isContainAttachment`,`dateLong`,`snippet`,`subject`,`accountEmail`,`body`,`date`,`fromAddress`,`fromName`,`folderName`,`type`,`toAddress`,`ccAddress`,`bccAddress`,`attachFiles`,`emailServerId`,`syncWithServerState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.insertOrIgnoreAdapter = new EntityInsertionAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, Email value) {
                // Same binding order as the replace adapter. Both copies must change together with
                // the column list in createQuery() below.
                if (value.messageId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.messageId);
                }
                stmt.bindLong(2, value.isUnRead
                        ? 1 : 0);
                stmt.bindLong(3, value.isFlagged
                        ? 1 : 0);
                stmt.bindLong(4, value.isContainAttachment
                        ? 1 : 0);
                stmt.bindLong(5, value.dateLong);
                if (value.snippet == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.snippet);
                }
                if (value.subject == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.subject);
                }
                if (value.accountEmail == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.accountEmail);
                }
                if (value.body == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.body);
                }
                if (value.date == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.date);
                }
                if (value.fromAddress == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.fromAddress);
                }
                if (value.fromName == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.fromName);
                }
                if (value.folder == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.folder);
                }
                stmt.bindLong(14, value.type);
                String _tmp = ContactListConverter.toJson(value.toAddress);
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp);
                }
                String _tmp_1 = ContactListConverter.toJson(value.cc);
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                String _tmp_2 = ContactListConverter.toJson(value.bcc);
                if (_tmp_2 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_2);
                }
                String _tmp_3 = JsonListConverter.toJson(value.attachments);
                if (_tmp_3 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp_3);
                }
                if (value.emailServerId == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.emailServerId);
                }
                // A row dropped by OR IGNORE keeps its stored sync state, so this value takes
                // effect only for a newly added row.
                stmt.bindLong(20, value.syncWithServerState);
            }

            @Override
            public String createQuery() {
                // OR IGNORE skips a row that would break a uniqueness constraint. Inserting such a
                // row through insertAndReturnId yields -1 instead of a row id.
                return "INSERT OR IGNORE INTO `Email`(`emailId`,`isUnRead`,`isFlagged`,`isContainAttachment`,`dateLong`,`snippet`,`subject`,`accountEmail`,`body`,`date`,`fromAddress`,`fromName`,`folderName`,`type`,`toAddress`,`ccAddress`,`bccAddress`,`attachFiles`,`emailServerId`,`syncWithServerState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, Email value) {
                // The key comes from the same messageId and folder fields that the insert adapters
                // bind at positions 1 and 13.
                if (value.messageId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.messageId);
                }
                if (value.folder == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.folder);
                }
            }

            @Override
            public String createQuery() {
                // Both conditions must match. If either value is bound as NULL, "= NULL" is never
                // true and nothing is deleted.
                return "DELETE FROM `Email` WHERE `emailId` = ? AND `folderName` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Email>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, Email value) {
                // Positions 1 to 20 fill the SET list in column order. Positions 21 and 22 repeat
                // emailId and folderName for the WHERE clause, and the last index must equal the
                // total number of '?' in the query.
                if (value.messageId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.messageId);
                }
                // The next recompute of observeUnreadEmails and observeFlaggedEmails re-checks
                // these flags, so changing them here moves the row into or out of those lists.
                stmt.bindLong(2, value.isUnRead
                        ? 1 : 0);
                stmt.bindLong(3, value.isFlagged
                        ? 1 : 0);
                stmt.bindLong(4, value.isContainAttachment
                        ? 1 : 0);
                // A changed dateLong moves the row within every ORDER BY dateLong DESC list on
                // that list's next read.
                stmt.bindLong(5, value.dateLong);
                if (value.snippet == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.snippet);
                }
                if (value.subject == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.subject);
                }
                if (value.accountEmail == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.accountEmail);
                }
                if (value.body == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.body);
                }
                if (value.date == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.date);
                }
                if (value.fromAddress == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.fromAddress);
                }
                if (value.fromName == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.fromName);
                }
                if (value.folder == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.folder);
                }
                // type can be changed here. A value other than 1 takes the row out of the summary
                // and full list queries, and a value of 2 makes it a target of deleteByType.
                stmt.bindLong(14, value.type);
                String _tmp = ContactListConverter.toJson(value.toAddress);
                if (_tmp == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, _tmp);
                }
                String _tmp_1 = ContactListConverter.toJson(value.cc);
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                String _tmp_2 = ContactListConverter.toJson(value.bcc);
                if (_tmp_2 == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, _tmp_2);
                }
                String _tmp_3 = JsonListConverter.toJson(value.attachments);
                if (_tmp_3 == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, _tmp_3);
                }
                if (value.emailServerId == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.emailServerId);
                }
                // Both sync queries require 1, so changing this value moves the row into or out of
                // them.
                stmt.bindLong(20, value.syncWithServerState);
                // The WHERE values are taken from the same object as the SET values, so this
                // adapter cannot change an email's key columns. The row is looked up by the very
                // values it is being set to. An Email whose messageId or folder was changed in
                // memory updates 0 rows and nothing is inserted.
                if (value.messageId == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, value.messageId);
                }
                if (value.folder == null) {
                    stmt.bindNull(22);
                } else {
                    stmt.bindString(22, value.folder);
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT undoes this statement on a constraint failure and throws. The exception
                // skips setTransactionSuccessful, so the surrounding transaction in update() or
                // updateAll() rolls back.
                return "UPDATE OR ABORT `Email` SET `emailId` = ?,`isUnRead` = ?,`isFlagged` = ?,`isContainAttachment` = ?,`dateLong` = ?,`snippet` = ?,`subject` = ?,`accountEmail` = ?,`body` = ?,`date` = ?,`fromAddress` = ?,`fromName` = ?,`folderName` = ?,`type` = ?,`toAddress` = ?,`ccAddress` = ?,`bccAddress` = ?,`attachFiles` = ?,`emailServerId` = ?,`syncWithServerState` = ? WHERE `emailId` = ? AND `folderName` = ?";
            }
        };
        this.updateBodyStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Parameter order is body, snippet, emailId, folderName. updateBodyAndSnippet
                // binds in this order even though its own arguments come in a different order.
                return "UPDATE Email SET body = ? , snippet = ? WHERE emailId = ? AND folderName = ?";
            }
        };
        this.deleteByAccountAndFolderStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Email WHERE accountEmail = ? AND folderName = ?";
            }
        };
        this.deleteByAccountStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes the account's rows in every folder and of every type.
                return "DELETE FROM Email WHERE accountEmail = ?";
            }
        };
        this.deleteByTypeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes only rows whose type is 2. The list queries read type 1 rows, so their
                // results are not affected by this delete.
                return "DELETE FROM Email WHERE type = 2";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Matches emailId alone, so an email stored under several folders loses all of its
                // rows.
                return "DELETE FROM Email WHERE emailId = ?";
            }
        };
        // No WHERE clause, so every account's mail is removed; only the Email table is touched.
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Email";
            }
        };
    }

    @Override
    public long insert(Email email) {
        // The insert runs in its own transaction. If insertAndReturnId throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        this.database.beginTransaction();
        try {
            // Returns the SQLite row id of the written row. With OR REPLACE the conflicting row is
            // deleted first, so the id can differ from that of the row it replaced.
            long _result = this.insertOrReplaceAdapter.insertAndReturnId(email);
            // Marked successful only after the insert has returned, so endTransaction in finally
            // commits; an exception skips this line and the write is rolled back.
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(List<Email> emails) {
        // If the caller already holds a transaction on this database, this one nests inside it,
        // and its writes are committed only together with the caller's.
        this.database.beginTransaction();
        try {
            // All emails are written in one transaction, so a failure on any of them leaves none
            // written. The returned ids follow the input order, and an empty list writes nothing.
            List<Long> _result = this.insertOrReplaceAdapter.insertAndReturnIdsList(emails);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteAll(List<Email> emails) {
        // A failing delete rolls back the earlier deletes in the same list.
        this.database.beginTransaction();
        try {
            // The result is the total number of rows removed across the list. An Email with no
            // matching row adds 0 rather than failing.
            int _result = this.deleteAdapter.handleMultiple(emails) + 0;
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(Email email) {
        this.database.beginTransaction();
        try {
            // Same adapter as deleteAll(List): the row with this emailId and folderName.
            int _result = this.deleteAdapter.handle(email) + 0;
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int update(Email email) {
        // Runs in its own transaction, so a constraint failure under OR ABORT leaves the stored
        // row unchanged.
        this.database.beginTransaction();
        try {
            // Returns 0 when no row has this emailId and folderName; nothing is inserted in that
            // case.
            int _total = this.updateAdapter.handle(email) + 0;
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int updateAll(List<Email> emails) {
        this.database.beginTransaction();
        try {
            // The updates either all apply or none do. The result is the total number of rows
            // changed.
            int _total = this.updateAdapter.handleMultiple(emails) + 0;
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Unlike update(), this writes only body and snippet, so it can be used with an Email loaded
     * through a summary query without overwriting its other columns.
     */
    @Override
    public int updateBodyAndSnippet(String emailId, String folderName, String body, String snippet) {
        // The shared statement is taken before the transaction starts and handed back in finally
        // after it ends. A failure while binding or executing still returns it for reuse.
        SupportSQLiteStatement _stmt = this.updateBodyStatement.acquire();
        this.database.beginTransaction();
        try {
            // A null body or snippet clears the stored text. A null emailId or folderName makes
            // the WHERE clause match nothing.
            if (body == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, body);
            }
            if (snippet == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, snippet);
            }
            if (emailId == null) {
                _stmt.bindNull(3);
            } else {
                _stmt.bindString(3, emailId);
            }
            if (folderName == null) {
                _stmt.bindNull(4);
            } else {
                _stmt.bindString(4, folderName);
            }
            // Returns the number of rows changed: 0 when the email is not stored in that folder.
            int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            // Released only after endTransaction, so the statement is not handed to another caller
            // while this transaction may still use it.
            this.updateBodyStatement.release(_stmt);
        }
    }

    @Override
    public int deleteByAccount(String accountEmail) {
        // Only Email rows are removed; the account's row in the Account table stays until
        // AccountDao.deleteAll removes it.
        SupportSQLiteStatement _stmt = this.deleteByAccountStatement.acquire();
        this.database.beginTransaction();
        try {
            if (accountEmail == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, accountEmail);
            }
            // Returns how many rows were removed across all folders.
            int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteByAccountStatement.release(_stmt);
        }
    }

    @Override
    public void deleteByType() {
        // The statement has no parameters, so nothing is bound between acquire and execute.
        SupportSQLiteStatement _stmt = this.deleteByTypeStatement.acquire();
        this.database.beginTransaction();
        try {
            // The changed-row count is discarded, so the caller gets no signal about how many rows
            // went.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByTypeStatement.release(_stmt);
        }
    }

    @Override
    public int deleteById(String emailId) {
        SupportSQLiteStatement _stmt = this.deleteByIdStatement.acquire();
        this.database.beginTransaction();
        try {
            // A null id deletes nothing, since "emailId = NULL" is never true.
            if (emailId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, emailId);
            }
            // The count includes one row for each folder the email was stored in; an email kept in
            // both INBOX and Trash gives 2.
            int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteByIdStatement.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        // Same acquire, transaction and release order as the other statement methods; the number
        // of removed rows is discarded.
        SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public List<Email> getEmailsByAccountAndFolder(String accountEmail, String folderName) {
        // accountEmail and folderName are matched with LIKE, so '%' and '_' in the arguments act
        // as wildcards. By default, ASCII letters also match regardless of case. A plain value
        // therefore behaves like a case-insensitive equals. Only type 1 rows are returned, newest
        // dateLong first.
        final String _sql = "SELECT * FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND type = 1 ORDER BY dateLong DESC";
        // The query object comes from Room's shared pool. It must be released in finally only
        // after the cursor is closed, and must not be used afterwards.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // Binding null makes LIKE evaluate to NULL. A null account or folder therefore returns an
        // empty list, not every row.
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            // Example: a folder argument of "inbox" matches a row stored as "INBOX", and "Sent_"
            // would also match "Sent1".
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        // Runs on the calling thread and returns a finished list, not a LiveData, so later writes
        // are not reflected in it.
        Cursor _cursor = this.database.query(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException as soon as one of these names
            // is missing from the result, for example after a column rename.
            final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
            final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
            final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
            final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
            final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
            final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
            final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
            final int _cursorIndexOfCcAddress = _cursor.getColumnIndexOrThrow("ccAddress");
            final int _cursorIndexOfBccAddress = _cursor.getColumnIndexOrThrow("bccAddress");
            final int _cursorIndexOfAttachFiles = _cursor.getColumnIndexOrThrow("attachFiles");
            final int _cursorIndexOfEmailServerId = _cursor.getColumnIndexOrThrow("emailServerId");
            final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
            // getCount() sizes the list up front and makes the cursor count every matching row
            // before the loop starts.
            final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Email _item;
                final String _tmpEmailId;
                // A row whose emailId is NULL passes null to the constructor.
                _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                // emailId goes into the constructor. Every other field is assigned afterwards and
                // overwrites whatever the constructor set.
                _item = new Email(_tmpEmailId);
                final boolean _tmpIsUnRead;
                // Any non-zero stored value reads as true, consistent with the 1 and 0 the
                // adapters write.
                _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                _item.isUnRead = _tmpIsUnRead;
                final boolean _tmpIsFlagged;
                _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                _item.isFlagged = _tmpIsFlagged;
                final boolean _tmpIsContainAttachment;
                _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                _item.isContainAttachment = _tmpIsContainAttachment;
                final long _tmpDateLong;
                _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                _item.dateLong = _tmpDateLong;
                final String _tmpSnippet;
                _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                _item.snippet = _tmpSnippet;
                final String _tmpSubject;
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                _item.subject = _tmpSubject;
                final String _tmpAccountEmail;
                _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                _item.accountEmail = _tmpAccountEmail;
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.body = _tmpBody;
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _item.date = _tmpDate;
                final String _tmpFromAddress;
                _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                _item.fromAddress = _tmpFromAddress;
                final String _tmpFromName;
                _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                _item.fromName = _tmpFromName;
                final String _tmpFolderName;
                _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                _item.folder = _tmpFolderName;
                final int _tmpType;
                // Always 1 in this method, because of the type = 1 condition in the WHERE clause.
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.type = _tmpType;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfToAddress);
                // The stored text goes back through the same converter that wrote it. A SQL NULL
                // reaches fromJson as a null String.
                _item.toAddress = ContactListConverter.fromJson(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfCcAddress);
                _item.cc = ContactListConverter.fromJson(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfBccAddress);
                _item.bcc = ContactListConverter.fromJson(_tmp_2);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAttachFiles);
                // The attachment column is decoded with JsonListConverter, matching how the
                // adapters encode it.
                _item.attachments = JsonListConverter.fromJson(_tmp_3);
                final String _tmpEmailServerId;
                _tmpEmailServerId = _cursor.getString(_cursorIndexOfEmailServerId);
                _item.emailServerId = _tmpEmailServerId;
                final int _tmpSyncWithServerState;
                // Read back as stored, so the object can go to update() without changing its sync
                // state.
                _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                _item.syncWithServerState = _tmpSyncWithServerState;
                _result.add(_item);
            }
            // An empty result gives an empty list, never null.
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released; the query must not go back
            // to the pool while a cursor still reads from it.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Email> getEmailSummariesByAccountAndFolder(String accountEmail, String folderName) {
        // Only 15 columns are selected. body, ccAddress, bccAddress, attachFiles and emailServerId
        // are never read, so those fields keep whatever the Email constructor gives them. Objects
        // from this query must not go to update() or insert(), which write all 20 columns and
        // would overwrite the stored values.
        final String _sql = "SELECT emailId, isUnRead, isFlagged, isContainAttachment, folderName, dateLong, date, snippet, subject, accountEmail, fromAddress, fromName, toAddress, type, syncWithServerState FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND type = 1 ORDER BY dateLong DESC";
        // Two parameters, account first and folder second, in the same order as the WHERE clause.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            // The column order here differs from SELECT * (folderName is fifth), so the indexes
            // are looked up by name rather than assumed.
            final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
            final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
            final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
            final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
            final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
            final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
            final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
            final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
            final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
            final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Email _item;
                final String _tmpEmailId;
                _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                _item = new Email(_tmpEmailId);
                final boolean _tmpIsUnRead;
                _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                _item.isUnRead = _tmpIsUnRead;
                final boolean _tmpIsFlagged;
                _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                _item.isFlagged = _tmpIsFlagged;
                final boolean _tmpIsContainAttachment;
                _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                _item.isContainAttachment = _tmpIsContainAttachment;
                final String _tmpFolderName;
                _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                _item.folder = _tmpFolderName;
                final long _tmpDateLong;
                _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                _item.dateLong = _tmpDateLong;
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _item.date = _tmpDate;
                final String _tmpSnippet;
                _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                _item.snippet = _tmpSnippet;
                final String _tmpSubject;
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                _item.subject = _tmpSubject;
                final String _tmpAccountEmail;
                _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                _item.accountEmail = _tmpAccountEmail;
                final String _tmpFromAddress;
                _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                _item.fromAddress = _tmpFromAddress;
                final String _tmpFromName;
                _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                _item.fromName = _tmpFromName;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfToAddress);
                _item.toAddress = ContactListConverter.fromJson(_tmp);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.type = _tmpType;
                final int _tmpSyncWithServerState;
                _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                _item.syncWithServerState = _tmpSyncWithServerState;
                _result.add(_item);
            }
            // Newest first; rows with equal dateLong values come back in no set order.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Email getEmailByIdAndFolder(String emailId, String folderName) {
        // Both values are compared with '=', not LIKE, so there are no wildcards. Under the
        // default collation the match is case-sensitive.
        final String _sql = "SELECT * FROM Email  WHERE emailId = ? AND folderName =?";
        // There is no type filter here, so a row of any type is returned.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (emailId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, emailId);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
            final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
            final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
            final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
            final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
            final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
            final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
            final int _cursorIndexOfCcAddress = _cursor.getColumnIndexOrThrow("ccAddress");
            final int _cursorIndexOfBccAddress = _cursor.getColumnIndexOrThrow("bccAddress");
            final int _cursorIndexOfAttachFiles = _cursor.getColumnIndexOrThrow("attachFiles");
            final int _cursorIndexOfEmailServerId = _cursor.getColumnIndexOrThrow("emailServerId");
            final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
            final Email _result;
            // Only the first matching row is read. If none match, the method returns null, so
            // callers must handle a missing email.
            if(_cursor.moveToFirst()) {
                final String _tmpEmailId;
                _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                // All 20 columns are read, so passing this object to update() writes back the
                // stored value of every field left unchanged.
                _result = new Email(_tmpEmailId);
                final boolean _tmpIsUnRead;
                _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                _result.isUnRead = _tmpIsUnRead;
                final boolean _tmpIsFlagged;
                _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                _result.isFlagged = _tmpIsFlagged;
                final boolean _tmpIsContainAttachment;
                _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                _result.isContainAttachment = _tmpIsContainAttachment;
                final long _tmpDateLong;
                _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                _result.dateLong = _tmpDateLong;
                final String _tmpSnippet;
                _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                _result.snippet = _tmpSnippet;
                final String _tmpSubject;
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                _result.subject = _tmpSubject;
                final String _tmpAccountEmail;
                _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                _result.accountEmail = _tmpAccountEmail;
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _result.body = _tmpBody;
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _result.date = _tmpDate;
                final String _tmpFromAddress;
                _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                _result.fromAddress = _tmpFromAddress;
                final String _tmpFromName;
                _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                _result.fromName = _tmpFromName;
                final String _tmpFolderName;
                _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                _result.folder = _tmpFolderName;
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result.type = _tmpType;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfToAddress);
                _result.toAddress = ContactListConverter.fromJson(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfCcAddress);
                _result.cc = ContactListConverter.fromJson(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfBccAddress);
                _result.bcc = ContactListConverter.fromJson(_tmp_2);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAttachFiles);
                _result.attachments = JsonListConverter.fromJson(_tmp_3);
                final String _tmpEmailServerId;
                _tmpEmailServerId = _cursor.getString(_cursorIndexOfEmailServerId);
                _result.emailServerId = _tmpEmailServerId;
                final int _tmpSyncWithServerState;
                _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                _result.syncWithServerState = _tmpSyncWithServerState;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Email> getEmailsByIdsAndFolder(List<String> emailIds, String folderName) {
        // The SQL is built on every call, because the number of placeholders depends on the size
        // of the list.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM Email WHERE emailId IN (");
        // emailIds must not be null, because its size is read before anything is bound. An empty
        // list produces "IN ()", which SQLite accepts and which matches no rows.
        final int _inputSize = emailIds.size();
        // Adds one '?' per id, separated by commas. For 3 ids the SQL reads "emailId IN (?,?,?)
        // AND folderName LIKE ?".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        // The folder is matched with LIKE, so wildcards can span several folders. The same emailId
        // can then come back once per matching folder. Rows of every type are returned.
        _stringBuilder.append(") AND folderName LIKE ");
        _stringBuilder.append("?");
        _stringBuilder.append(" ORDER BY dateLong DESC");
        final String _sql = _stringBuilder.toString();
        // The ids take positions 1 to size and the folder name comes last. With 3 ids, the folder
        // is bound at position 4 and the query needs 4 arguments. Each id is a separate SQLite
        // parameter, so the list length is bounded by SQLite's limit on parameters per statement.
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        // Ids are bound in list order, so position k holds the k-th id.
        int _argIndex = 1;
        for (String _item : emailIds) {
            // A null id is bound as NULL, which never equals an IN list entry, so it contributes
            // no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        // Set explicitly so the folder lands at position size + 1; this equals the value the loop
        // leaves behind.
        _argIndex = 1 + _inputSize;
        if (folderName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, folderName);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
            final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
            final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
            final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
            final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
            final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
            final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
            final int _cursorIndexOfCcAddress = _cursor.getColumnIndexOrThrow("ccAddress");
            final int _cursorIndexOfBccAddress = _cursor.getColumnIndexOrThrow("bccAddress");
            final int _cursorIndexOfAttachFiles = _cursor.getColumnIndexOrThrow("attachFiles");
            final int _cursorIndexOfEmailServerId = _cursor.getColumnIndexOrThrow("emailServerId");
            final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
            final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Email _item;
                final String _tmpEmailId;
                _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                _item = new Email(_tmpEmailId);
                final boolean _tmpIsUnRead;
                _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                _item.isUnRead = _tmpIsUnRead;
                final boolean _tmpIsFlagged;
                _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                _item.isFlagged = _tmpIsFlagged;
                final boolean _tmpIsContainAttachment;
                _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                _item.isContainAttachment = _tmpIsContainAttachment;
                final long _tmpDateLong;
                _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                _item.dateLong = _tmpDateLong;
                final String _tmpSnippet;
                _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                _item.snippet = _tmpSnippet;
                final String _tmpSubject;
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                _item.subject = _tmpSubject;
                final String _tmpAccountEmail;
                _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                _item.accountEmail = _tmpAccountEmail;
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.body = _tmpBody;
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _item.date = _tmpDate;
                final String _tmpFromAddress;
                _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                _item.fromAddress = _tmpFromAddress;
                final String _tmpFromName;
                _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                _item.fromName = _tmpFromName;
                final String _tmpFolderName;
                _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                _item.folder = _tmpFolderName;
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.type = _tmpType;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfToAddress);
                _item.toAddress = ContactListConverter.fromJson(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfCcAddress);
                _item.cc = ContactListConverter.fromJson(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfBccAddress);
                _item.bcc = ContactListConverter.fromJson(_tmp_2);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAttachFiles);
                _item.attachments = JsonListConverter.fromJson(_tmp_3);
                final String _tmpEmailServerId;
                _tmpEmailServerId = _cursor.getString(_cursorIndexOfEmailServerId);
                _item.emailServerId = _tmpEmailServerId;
                final int _tmpSyncWithServerState;
                _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                _item.syncWithServerState = _tmpSyncWithServerState;
                _result.add(_item);
            }
            // The order is by dateLong, not the order of emailIds, and an id listed twice does not
            // return its row twice.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Email>> observeEmailSummaries(String accountEmail,
                                                       String folderName) {
        // Same projection and filter as getEmailSummariesByAccountAndFolder, so these objects also
        // lack body, cc, bcc, attachments and emailServerId.
        final String _sql = "SELECT emailId, isUnRead, isFlagged, isContainAttachment, folderName, dateLong, date, snippet, subject, accountEmail, fromAddress, fromName, toAddress, type, syncWithServerState FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND type = 1 ORDER BY dateLong DESC";
        // The LiveData owns this query from here on; this method never releases it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        // The arguments are bound once, before the LiveData exists, and reused on every recompute.
        // The LiveData keeps reporting the same account and folder for its whole life.
        return new ComputableLiveData<List<Email>>() {
            private Observer _observer;

            @Override
            protected List<Email> compute() {
                // The table observer is created on the first compute rather than here, so tracking
                // starts only once the LiveData first becomes active.
                if (_observer == null) {
                    // The observer is keyed on the whole Email table. Any write to Email,
                    // including one for another account or folder, triggers a full re-query and a
                    // new list.
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate() schedules compute() again on the background executor,
                            // and the fresh result is then posted to the LiveData.
                            invalidate();
                        }
                    };
                    // The tracker keeps only a weak reference to the observer. The _observer field
                    // is what keeps it reachable; without that field it could be collected and the
                    // LiveData would stop refreshing.
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Each recompute opens a fresh cursor on the same bound query. The cursor is
                // closed in finally, but the query itself stays held until finalize.
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
                    final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
                    final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
                    final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
                    final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
                    final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
                    final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
                    final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
                    final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
                    final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
                    final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
                    // Each recompute builds a new list, so observers receive a fresh list object
                    // every time.
                    final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Email _item;
                        final String _tmpEmailId;
                        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                        _item = new Email(_tmpEmailId);
                        final boolean _tmpIsUnRead;
                        _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                        _item.isUnRead = _tmpIsUnRead;
                        final boolean _tmpIsFlagged;
                        _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                        _item.isFlagged = _tmpIsFlagged;
                        final boolean _tmpIsContainAttachment;
                        _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                        _item.isContainAttachment = _tmpIsContainAttachment;
                        final String _tmpFolderName;
                        _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                        _item.folder = _tmpFolderName;
                        final long _tmpDateLong;
                        _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                        _item.dateLong = _tmpDateLong;
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        _item.date = _tmpDate;
                        final String _tmpSnippet;
                        _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        _item.snippet = _tmpSnippet;
                        final String _tmpSubject;
                        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                        _item.subject = _tmpSubject;
                        final String _tmpAccountEmail;
                        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                        _item.accountEmail = _tmpAccountEmail;
                        final String _tmpFromAddress;
                        _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                        _item.fromAddress = _tmpFromAddress;
                        final String _tmpFromName;
                        _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        _item.fromName = _tmpFromName;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfToAddress);
                        _item.toAddress = ContactListConverter.fromJson(_tmp);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.type = _tmpType;
                        final int _tmpSyncWithServerState;
                        _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                        _item.syncWithServerState = _tmpSyncWithServerState;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The pooled query is given back only when this object is garbage collected.
                // compute() may run again after any write, and it needs the same bound query each
                // time.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public List<Email> getEmailsWithoutServerId(String accountEmail, String folderName) {
        // An empty emailServerId counts the same as NULL. Only rows with syncWithServerState 1
        // qualify, and rows of every type are included.
        final String _sql = "SELECT * FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND ( emailServerId IS NULL OR emailServerId = '' ) AND syncWithServerState = 1 ORDER BY dateLong DESC";
        // Two parameters, account then folder, the same as the other account-and-folder queries.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
            final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
            final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
            final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
            final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
            final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
            final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
            final int _cursorIndexOfCcAddress = _cursor.getColumnIndexOrThrow("ccAddress");
            final int _cursorIndexOfBccAddress = _cursor.getColumnIndexOrThrow("bccAddress");
            final int _cursorIndexOfAttachFiles = _cursor.getColumnIndexOrThrow("attachFiles");
            // This column is still read, although here it is always NULL or empty because of the
            // WHERE clause.
            final int _cursorIndexOfEmailServerId = _cursor.getColumnIndexOrThrow("emailServerId");
            final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
            final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Email _item;
                final String _tmpEmailId;
                _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                _item = new Email(_tmpEmailId);
                final boolean _tmpIsUnRead;
                _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                _item.isUnRead = _tmpIsUnRead;
                final boolean _tmpIsFlagged;
                _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                _item.isFlagged = _tmpIsFlagged;
                final boolean _tmpIsContainAttachment;
                _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                _item.isContainAttachment = _tmpIsContainAttachment;
                final long _tmpDateLong;
                _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                _item.dateLong = _tmpDateLong;
                final String _tmpSnippet;
                _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                _item.snippet = _tmpSnippet;
                final String _tmpSubject;
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                _item.subject = _tmpSubject;
                final String _tmpAccountEmail;
                _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                _item.accountEmail = _tmpAccountEmail;
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.body = _tmpBody;
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _item.date = _tmpDate;
                final String _tmpFromAddress;
                _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                _item.fromAddress = _tmpFromAddress;
                final String _tmpFromName;
                _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                _item.fromName = _tmpFromName;
                final String _tmpFolderName;
                _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                _item.folder = _tmpFolderName;
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.type = _tmpType;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfToAddress);
                _item.toAddress = ContactListConverter.fromJson(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfCcAddress);
                _item.cc = ContactListConverter.fromJson(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfBccAddress);
                _item.bcc = ContactListConverter.fromJson(_tmp_2);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAttachFiles);
                _item.attachments = JsonListConverter.fromJson(_tmp_3);
                final String _tmpEmailServerId;
                _tmpEmailServerId = _cursor.getString(_cursorIndexOfEmailServerId);
                _item.emailServerId = _tmpEmailServerId;
                final int _tmpSyncWithServerState;
                _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                _item.syncWithServerState = _tmpSyncWithServerState;
                _result.add(_item);
            }
            // A row keeps appearing here until its emailServerId is set to a non-empty value and
            // written back, for example through update().
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Email> getSyncedEmails(String accountEmail, String folderName) {
        // Within rows whose syncWithServerState is 1, this is the complement of
        // getEmailsWithoutServerId. For the same arguments, each such row appears in exactly one
        // of the two lists. The type column is not filtered.
        final String _sql = "SELECT * FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND emailServerId IS NOT NULL AND emailServerId != '' AND syncWithServerState = 1 ORDER BY dateLong DESC";
        // For a NULL id, emailServerId != '' evaluates to NULL rather than true, and IS NOT NULL
        // already excludes that row; together the two tests keep only non-empty ids.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
            final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
            final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
            final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
            final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
            final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
            final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
            final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
            final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
            final int _cursorIndexOfCcAddress = _cursor.getColumnIndexOrThrow("ccAddress");
            final int _cursorIndexOfBccAddress = _cursor.getColumnIndexOrThrow("bccAddress");
            final int _cursorIndexOfAttachFiles = _cursor.getColumnIndexOrThrow("attachFiles");
            final int _cursorIndexOfEmailServerId = _cursor.getColumnIndexOrThrow("emailServerId");
            final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
            final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Email _item;
                final String _tmpEmailId;
                _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                _item = new Email(_tmpEmailId);
                final boolean _tmpIsUnRead;
                _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                _item.isUnRead = _tmpIsUnRead;
                final boolean _tmpIsFlagged;
                _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                _item.isFlagged = _tmpIsFlagged;
                final boolean _tmpIsContainAttachment;
                _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                _item.isContainAttachment = _tmpIsContainAttachment;
                final long _tmpDateLong;
                _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                _item.dateLong = _tmpDateLong;
                final String _tmpSnippet;
                _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                _item.snippet = _tmpSnippet;
                final String _tmpSubject;
                _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                _item.subject = _tmpSubject;
                final String _tmpAccountEmail;
                _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                _item.accountEmail = _tmpAccountEmail;
                final String _tmpBody;
                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                _item.body = _tmpBody;
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _item.date = _tmpDate;
                final String _tmpFromAddress;
                _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                _item.fromAddress = _tmpFromAddress;
                final String _tmpFromName;
                _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                _item.fromName = _tmpFromName;
                final String _tmpFolderName;
                _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                _item.folder = _tmpFolderName;
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.type = _tmpType;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfToAddress);
                _item.toAddress = ContactListConverter.fromJson(_tmp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfCcAddress);
                _item.cc = ContactListConverter.fromJson(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfBccAddress);
                _item.bcc = ContactListConverter.fromJson(_tmp_2);
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfAttachFiles);
                _item.attachments = JsonListConverter.fromJson(_tmp_3);
                final String _tmpEmailServerId;
                _tmpEmailServerId = _cursor.getString(_cursorIndexOfEmailServerId);
                // Never NULL or empty in this list.
                _item.emailServerId = _tmpEmailServerId;
                final int _tmpSyncWithServerState;
                _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                _item.syncWithServerState = _tmpSyncWithServerState;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<Email>> observeUnreadEmails(String accountEmail, String folderName) {
        // Unlike observeEmailSummaries, there is no type filter here. Rows of any type with
        // isUnRead = 1 are included.
        final String _sql = "SELECT emailId, isUnRead, isFlagged, isContainAttachment, folderName, dateLong, date, snippet, subject, accountEmail, fromAddress, fromName, toAddress, type, syncWithServerState FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND isUnRead = 1 ORDER BY dateLong DESC ";
        // Bound once here and reused on every recompute, like the other observe methods.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        // Marking an email read through update() or insert() drops it from this list on the next
        // recompute, because the WHERE clause checks isUnRead = 1 again.
        return new ComputableLiveData<List<Email>>() {
            private Observer _observer;

            @Override
            protected List<Email> compute() {
                if (_observer == null) {
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
                    // isUnRead is always true in this list, because of the WHERE clause.
                    final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
                    final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
                    final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
                    final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
                    final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
                    final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
                    final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
                    final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
                    final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
                    final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
                    final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Email _item;
                        final String _tmpEmailId;
                        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                        _item = new Email(_tmpEmailId);
                        final boolean _tmpIsUnRead;
                        _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                        _item.isUnRead = _tmpIsUnRead;
                        final boolean _tmpIsFlagged;
                        _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                        _item.isFlagged = _tmpIsFlagged;
                        final boolean _tmpIsContainAttachment;
                        _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                        _item.isContainAttachment = _tmpIsContainAttachment;
                        final String _tmpFolderName;
                        _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                        _item.folder = _tmpFolderName;
                        final long _tmpDateLong;
                        _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                        _item.dateLong = _tmpDateLong;
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        _item.date = _tmpDate;
                        final String _tmpSnippet;
                        _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        _item.snippet = _tmpSnippet;
                        final String _tmpSubject;
                        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                        _item.subject = _tmpSubject;
                        final String _tmpAccountEmail;
                        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                        _item.accountEmail = _tmpAccountEmail;
                        final String _tmpFromAddress;
                        _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                        _item.fromAddress = _tmpFromAddress;
                        final String _tmpFromName;
                        _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        _item.fromName = _tmpFromName;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfToAddress);
                        _item.toAddress = ContactListConverter.fromJson(_tmp);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.type = _tmpType;
                        final int _tmpSyncWithServerState;
                        _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                        _item.syncWithServerState = _tmpSyncWithServerState;
                        _result.add(_item);
                    }
                    return _result;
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
    public LiveData<Email> observeEmailByIdAndFolder(String emailId, String folderName) {
        // Emits null whenever no row matches, including after the email is deleted. After any
        // write to the table, even an unrelated one, it emits a new Email object.
        final String _sql = "SELECT * FROM Email  WHERE emailId = ? AND folderName =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (emailId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, emailId);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        // Typed to a single Email, so observers receive either that object or null.
        return new ComputableLiveData<Email>() {
            private Observer _observer;

            @Override
            protected Email compute() {
                if (_observer == null) {
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
                    final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
                    final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
                    final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
                    final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
                    final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
                    final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
                    final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
                    final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow("body");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
                    final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
                    final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
                    final int _cursorIndexOfCcAddress = _cursor.getColumnIndexOrThrow("ccAddress");
                    final int _cursorIndexOfBccAddress = _cursor.getColumnIndexOrThrow("bccAddress");
                    final int _cursorIndexOfAttachFiles = _cursor.getColumnIndexOrThrow("attachFiles");
                    final int _cursorIndexOfEmailServerId = _cursor.getColumnIndexOrThrow("emailServerId");
                    final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
                    final Email _result;
                    if(_cursor.moveToFirst()) {
                        final String _tmpEmailId;
                        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                        _result = new Email(_tmpEmailId);
                        final boolean _tmpIsUnRead;
                        _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                        _result.isUnRead = _tmpIsUnRead;
                        final boolean _tmpIsFlagged;
                        _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                        _result.isFlagged = _tmpIsFlagged;
                        final boolean _tmpIsContainAttachment;
                        _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                        _result.isContainAttachment = _tmpIsContainAttachment;
                        final long _tmpDateLong;
                        _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                        _result.dateLong = _tmpDateLong;
                        final String _tmpSnippet;
                        _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        _result.snippet = _tmpSnippet;
                        final String _tmpSubject;
                        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                        _result.subject = _tmpSubject;
                        final String _tmpAccountEmail;
                        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                        _result.accountEmail = _tmpAccountEmail;
                        final String _tmpBody;
                        _tmpBody = _cursor.getString(_cursorIndexOfBody);
                        _result.body = _tmpBody;
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        _result.date = _tmpDate;
                        final String _tmpFromAddress;
                        _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                        _result.fromAddress = _tmpFromAddress;
                        final String _tmpFromName;
                        _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        _result.fromName = _tmpFromName;
                        final String _tmpFolderName;
                        _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                        _result.folder = _tmpFolderName;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result.type = _tmpType;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfToAddress);
                        _result.toAddress = ContactListConverter.fromJson(_tmp);
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfCcAddress);
                        _result.cc = ContactListConverter.fromJson(_tmp_1);
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfBccAddress);
                        _result.bcc = ContactListConverter.fromJson(_tmp_2);
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfAttachFiles);
                        _result.attachments = JsonListConverter.fromJson(_tmp_3);
                        final String _tmpEmailServerId;
                        _tmpEmailServerId = _cursor.getString(_cursorIndexOfEmailServerId);
                        _result.emailServerId = _tmpEmailServerId;
                        final int _tmpSyncWithServerState;
                        _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                        _result.syncWithServerState = _tmpSyncWithServerState;
                    } else {
                        _result = null;
                    }
                    return _result;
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
    public LiveData<Email> observeEmailByIdAndAccount(String emailId, String accountEmail) {
        // Same as observeEmailByIdAndFolder, but keyed on the owner's address: the first row of
        // this email of this account, in whatever folder it is stored.
        final String _sql = "SELECT * FROM Email WHERE emailId = ? AND accountEmail = ?";
        // Both values are compared with =, so unlike the LIKE queries the address must match
        // exactly, case included under the default collation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (emailId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, emailId);
        }
        if (accountEmail == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, accountEmail);
        }
        return new ComputableLiveData<Email>() {
            private Observer _observer;

            @Override
            protected Email compute() {
                if (_observer == null) {
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    // The single row is decoded by column name through readEmailFromCursor, so
                    // SELECT * works with any column order.
                    return _cursor.moveToFirst() ? readEmailFromCursor(_cursor) : null;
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
    public LiveData<List<Email>> observeFlaggedEmails(String accountEmail, String folderName) {
        // No type filter: any row with isFlagged = 1 in the matching account and folder is
        // included.
        final String _sql = "SELECT emailId, isUnRead, isFlagged, isContainAttachment, folderName, dateLong, date, snippet, subject, accountEmail, fromAddress, fromName, toAddress, type, syncWithServerState FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND isFlagged = 1 ORDER BY dateLong DESC ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        // Unflagging through update() removes the row from this list on the next recompute.
        return new ComputableLiveData<List<Email>>() {
            private Observer _observer;

            @Override
            protected List<Email> compute() {
                if (_observer == null) {
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
                    final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
                    // isFlagged is always true in this list, because of the WHERE clause.
                    final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
                    final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
                    final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
                    final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
                    final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
                    final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
                    final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
                    final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
                    final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
                    final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Email _item;
                        final String _tmpEmailId;
                        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                        _item = new Email(_tmpEmailId);
                        final boolean _tmpIsUnRead;
                        _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                        _item.isUnRead = _tmpIsUnRead;
                        final boolean _tmpIsFlagged;
                        _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                        _item.isFlagged = _tmpIsFlagged;
                        final boolean _tmpIsContainAttachment;
                        _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                        _item.isContainAttachment = _tmpIsContainAttachment;
                        final String _tmpFolderName;
                        _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                        _item.folder = _tmpFolderName;
                        final long _tmpDateLong;
                        _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                        _item.dateLong = _tmpDateLong;
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        _item.date = _tmpDate;
                        final String _tmpSnippet;
                        _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        _item.snippet = _tmpSnippet;
                        final String _tmpSubject;
                        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                        _item.subject = _tmpSubject;
                        final String _tmpAccountEmail;
                        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                        _item.accountEmail = _tmpAccountEmail;
                        final String _tmpFromAddress;
                        _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                        _item.fromAddress = _tmpFromAddress;
                        final String _tmpFromName;
                        _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        _item.fromName = _tmpFromName;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfToAddress);
                        _item.toAddress = ContactListConverter.fromJson(_tmp);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.type = _tmpType;
                        final int _tmpSyncWithServerState;
                        _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                        _item.syncWithServerState = _tmpSyncWithServerState;
                        _result.add(_item);
                    }
                    return _result;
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
    public LiveData<List<Email>> observeEmailsWithAttachments(String accountEmail,
                                                              String folderName) {
        // No type filter: any row with isContainAttachment = 1 in the matching account and folder
        // is included.
        final String _sql = "SELECT emailId, isUnRead, isFlagged, isContainAttachment, folderName, dateLong, date, snippet, subject, accountEmail, fromAddress, fromName, toAddress, type, syncWithServerState FROM Email WHERE accountEmail LIKE ? AND folderName LIKE ? AND isContainAttachment = 1 ORDER BY dateLong DESC ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (accountEmail == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, accountEmail);
        }
        if (folderName == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, folderName);
        }
        // Filters on the stored isContainAttachment flag, not on whether attachFiles holds
        // anything; attachFiles is not selected at all.
        return new ComputableLiveData<List<Email>>() {
            private Observer _observer;

            @Override
            protected List<Email> compute() {
                if (_observer == null) {
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
                    final int _cursorIndexOfIsUnRead = _cursor.getColumnIndexOrThrow("isUnRead");
                    final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
                    final int _cursorIndexOfIsContainAttachment = _cursor.getColumnIndexOrThrow("isContainAttachment");
                    final int _cursorIndexOfFolderName = _cursor.getColumnIndexOrThrow("folderName");
                    final int _cursorIndexOfDateLong = _cursor.getColumnIndexOrThrow("dateLong");
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
                    final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("subject");
                    final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
                    final int _cursorIndexOfFromAddress = _cursor.getColumnIndexOrThrow("fromAddress");
                    final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
                    final int _cursorIndexOfToAddress = _cursor.getColumnIndexOrThrow("toAddress");
                    final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
                    final int _cursorIndexOfSyncWithServerState = _cursor.getColumnIndexOrThrow("syncWithServerState");
                    // As in every list query here, an empty result gives an empty list, never
                    // null.
                    final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Email _item;
                        final String _tmpEmailId;
                        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
                        _item = new Email(_tmpEmailId);
                        final boolean _tmpIsUnRead;
                        _tmpIsUnRead = _cursor.getInt(_cursorIndexOfIsUnRead) != 0;
                        _item.isUnRead = _tmpIsUnRead;
                        final boolean _tmpIsFlagged;
                        _tmpIsFlagged = _cursor.getInt(_cursorIndexOfIsFlagged) != 0;
                        _item.isFlagged = _tmpIsFlagged;
                        final boolean _tmpIsContainAttachment;
                        _tmpIsContainAttachment = _cursor.getInt(_cursorIndexOfIsContainAttachment) != 0;
                        _item.isContainAttachment = _tmpIsContainAttachment;
                        final String _tmpFolderName;
                        _tmpFolderName = _cursor.getString(_cursorIndexOfFolderName);
                        _item.folder = _tmpFolderName;
                        final long _tmpDateLong;
                        _tmpDateLong = _cursor.getLong(_cursorIndexOfDateLong);
                        _item.dateLong = _tmpDateLong;
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        _item.date = _tmpDate;
                        final String _tmpSnippet;
                        _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        _item.snippet = _tmpSnippet;
                        final String _tmpSubject;
                        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                        _item.subject = _tmpSubject;
                        final String _tmpAccountEmail;
                        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
                        _item.accountEmail = _tmpAccountEmail;
                        final String _tmpFromAddress;
                        _tmpFromAddress = _cursor.getString(_cursorIndexOfFromAddress);
                        _item.fromAddress = _tmpFromAddress;
                        final String _tmpFromName;
                        _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
                        _item.fromName = _tmpFromName;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfToAddress);
                        _item.toAddress = ContactListConverter.fromJson(_tmp);
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.type = _tmpType;
                        final int _tmpSyncWithServerState;
                        _tmpSyncWithServerState = _cursor.getInt(_cursorIndexOfSyncWithServerState);
                        _item.syncWithServerState = _tmpSyncWithServerState;
                        _result.add(_item);
                    }
                    return _result;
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
    public LiveData<List<Email>> observeEmailsByQuery(String sql) {
        // The query is prepared with zero arguments and nothing is ever bound, so the SQL text
        // must not contain '?' placeholders. The observer below watches only the Email table, so a
        // query that also reads other tables is not refreshed when only those tables change.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 0);
        // The SQL text is fixed once it is acquired, so a different filter needs a new call and a
        // new LiveData.
        return new ComputableLiveData<List<Email>>() {
            private Observer _observer;

            @Override
            protected List<Email> compute() {
                if (_observer == null) {
                    _observer = new Observer("Email") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The caller's SQL runs exactly as given. A statement that fails to compile or run
                // throws inside compute on the background executor, not in this method.
                final Cursor _cursor = database.query(_statement);
                try {
                    // Same row loop as the fixed queries, but each row's columns are looked up by
                    // name in readEmailFromCursor.
                    final List<Email> _result = new ArrayList<Email>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Email _item;
                        // Rows are decoded by column name and missing columns are tolerated, so
                        // any projection of the Email table works here. The column indexes are
                        // looked up again for every row.
                        _item = readEmailFromCursor(_cursor);
                        _result.add(_item);
                    }
                    return _result;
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

    // Columns missing from the query result are skipped and keep their defaults.
    private Email readEmailFromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a column not in the result instead of throwing. Every read
        // below is guarded on that value.
        int emailIdIndex = cursor.getColumnIndex("emailId");
        int isUnReadIndex = cursor.getColumnIndex("isUnRead");
        int isFlaggedIndex = cursor.getColumnIndex("isFlagged");
        int isContainAttachmentIndex = cursor.getColumnIndex("isContainAttachment");
        int dateLongIndex = cursor.getColumnIndex("dateLong");
        int snippetIndex = cursor.getColumnIndex("snippet");
        int subjectIndex = cursor.getColumnIndex("subject");
        int accountEmailIndex = cursor.getColumnIndex("accountEmail");
        int bodyIndex = cursor.getColumnIndex("body");
        int dateIndex = cursor.getColumnIndex("date");
        int fromAddressIndex = cursor.getColumnIndex("fromAddress");
        int fromNameIndex = cursor.getColumnIndex("fromName");
        int folderNameIndex = cursor.getColumnIndex("folderName");
        int typeIndex = cursor.getColumnIndex("type");
        int toAddressIndex = cursor.getColumnIndex("toAddress");
        int ccAddressIndex = cursor.getColumnIndex("ccAddress");
        int bccAddressIndex = cursor.getColumnIndex("bccAddress");
        int attachFilesIndex = cursor.getColumnIndex("attachFiles");
        int emailServerIdIndex = cursor.getColumnIndex("emailServerId");
        int syncWithServerStateIndex = cursor.getColumnIndex("syncWithServerState");
        // emailId is read first because it is the constructor argument. Without that column, the
        // Email is built with a null id.
        String _tmpEmailId = emailIdIndex == -1 ? null : cursor.getString(emailIdIndex);
        // Any field whose column is missing keeps the value the constructor gave it.
        Email _item = new Email(_tmpEmailId);

        // A missing flag keeps the constructor's value. A projection without isUnRead therefore
        // says nothing about whether the email was read.
        if (isUnReadIndex != -1) {
            _item.isUnRead = cursor.getInt(isUnReadIndex) != 0;
        }
        if (isFlaggedIndex != -1) {
            _item.isFlagged = cursor.getInt(isFlaggedIndex) != 0;
        }
        if (isContainAttachmentIndex != -1) {
            _item.isContainAttachment = cursor.getInt(isContainAttachmentIndex) != 0;
        }
        // dateLong, type and syncWithServerState are primitives. When their columns are absent
        // they keep the default, and there is no null to tell a missing value from a stored one.
        if (dateLongIndex != -1) {
            _item.dateLong = cursor.getLong(dateLongIndex);
        }
        if (snippetIndex != -1) {
            // A column that is present but NULL is copied as null, unlike a missing column, which
            // leaves the field as it was.
            _item.snippet = cursor.getString(snippetIndex);
        }
        if (subjectIndex != -1) {
            _item.subject = cursor.getString(subjectIndex);
        }
        if (accountEmailIndex != -1) {
            _item.accountEmail = cursor.getString(accountEmailIndex);
        }
        if (bodyIndex != -1) {
            _item.body = cursor.getString(bodyIndex);
        }
        if (dateIndex != -1) {
            _item.date = cursor.getString(dateIndex);
        }
        if (fromAddressIndex != -1) {
            _item.fromAddress = cursor.getString(fromAddressIndex);
        }
        if (fromNameIndex != -1) {
            _item.fromName = cursor.getString(fromNameIndex);
        }
        if (folderNameIndex != -1) {
            _item.folder = cursor.getString(folderNameIndex);
        }
        if (typeIndex != -1) {
            _item.type = cursor.getInt(typeIndex);
        }
        // The JSON columns are decoded only when present, so a projection that leaves them out
        // skips the parsing.
        if (toAddressIndex != -1) {
            // A present but NULL toAddress still goes through fromJson with null, the same as in
            // the fixed readers.
            _item.toAddress = ContactListConverter.fromJson(cursor.getString(toAddressIndex));
        }
        if (ccAddressIndex != -1) {
            _item.cc = ContactListConverter.fromJson(cursor.getString(ccAddressIndex));
        }
        if (bccAddressIndex != -1) {
            _item.bcc = ContactListConverter.fromJson(cursor.getString(bccAddressIndex));
        }
        if (attachFilesIndex != -1) {
            _item.attachments = JsonListConverter.fromJson(cursor.getString(attachFilesIndex));
        }
        if (emailServerIdIndex != -1) {
            _item.emailServerId = cursor.getString(emailServerIdIndex);
        }
        if (syncWithServerStateIndex != -1) {
            _item.syncWithServerState = cursor.getInt(syncWithServerStateIndex);
        }
        // Reads only the current row and never moves the cursor; the caller positions it first.
        return _item;
    }
}
