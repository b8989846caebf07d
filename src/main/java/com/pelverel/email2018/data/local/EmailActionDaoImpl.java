/*
 * Persists EmailAction records in the EmailAction table and reads them back for one account,
 * oldest first. The constructor builds an insertion adapter, a deletion adapter and a shared
 * delete-by-id statement, all bound to the given database. insert and insertAll run the insertion
 * adapter inside a transaction, deleteById borrows and returns the shared statement, and
 * findByAccountEmail maps cursor rows back to new objects. Several fields map to differently named
 * columns: actionType to action, seen to isRead, flagged to isFlagged, sourceFolder to fromFolder,
 * targetFolder to toFolder, and createdAt to createTime.
 */
package com.pelverel.email2018.data.local;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.pelverel.email2018.data.model.EmailAction;

import java.util.ArrayList;
import java.util.List;

public class EmailActionDaoImpl implements EmailActionDao {
  private final android.arch.persistence.room.RoomDatabase __db;

  private final EntityInsertionAdapter<EmailAction> __insertionAdapterOfEmailAction;

  private final EntityDeletionOrUpdateAdapter<EmailAction> __deletionAdapterOfEmailAction;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public EmailActionDaoImpl(android.arch.persistence.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmailAction = new EntityInsertionAdapter<EmailAction>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, leaving the id for the database to fill. Any
        // other id is written as given. For example, emailActionId 0 adds a row, while 42 with OR
        // REPLACE replaces a conflicting row 42.
        return "INSERT OR REPLACE INTO `EmailAction`(`emailActionID`,`emailId`,`action`,`isRead`,`isFlagged`,`fromFolder`,`toFolder`,`createTime`,`accountEmail`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, EmailAction value) {
        stmt.bindLong(1, value.emailActionId);
        if (value.emailId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.emailId);
        }
        stmt.bindLong(3, value.actionType);
        final int _tmp;
        // Booleans are stored as 1 or 0 in isRead and isFlagged. findByAccountEmail reads any
        // nonzero value back as true.
        _tmp = value.seen ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.flagged ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        if (value.sourceFolder == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.sourceFolder);
        }
        if (value.targetFolder == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.targetFolder);
        }
        // createdAt fills createTime, the column that findByAccountEmail sorts on.
        stmt.bindLong(8, value.createdAt);
        if (value.accountEmail == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.accountEmail);
        }
      }
    };
    this.__deletionAdapterOfEmailAction = new EntityDeletionOrUpdateAdapter<EmailAction>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `EmailAction` WHERE `emailActionID` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, EmailAction value) {
        stmt.bindLong(1, value.emailActionId);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Compiled once and shared. deleteById acquires it, binds the id, and releases it
        // afterward so later calls can reuse it.
        final String _query = "DELETE FROM EmailAction WHERE emailActionID = ? ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final EmailAction emailAction) {
    // setTransactionSuccessful() is reached only if the insert returns normally. endTransaction() runs on every path.
    this.__db.beginTransaction();
    try {
      // Returns the row id of the inserted row.
      long _result = this.__insertionAdapterOfEmailAction.insertAndReturnId(emailAction);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<EmailAction> emailActions) {
    this.__db.beginTransaction();
    try {
      // All rows go in under one transaction, so if any row throws, none are committed. The ids
      // come back in the order of the list.
      List<Long> _result = this.__insertionAdapterOfEmailAction.insertAndReturnIdsList(emailActions);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int deleteById(final int id) {
    // The statement is taken before beginTransaction(). It is passed back to __preparedStmtOfDeleteById in the
    // finally block, after endTransaction(), whether or not the delete throws.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteById.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.bindLong(1, id);
      // Returns how many rows were deleted, so 0 means no row had that id.
      final int _result = _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public List<EmailAction> findByAccountEmail(final String accountEmail) {
    // LIKE treats the argument as a pattern: % and _ in it act as wildcards, and SQLite matches
    // ASCII letters regardless of case. Rows whose accountEmail differs only in letter case are
    // therefore returned too.
    final String _sql = "SELECT * FROM EmailAction WHERE accountEmail LIKE ? ORDER BY createTime ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Binding NULL makes LIKE yield NULL for every row, so the result is an empty list.
    if (accountEmail == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, accountEmail);
    }
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfEmailActionID = _cursor.getColumnIndexOrThrow("emailActionID");
      final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("isRead");
      final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
      final int _cursorIndexOfFromFolder = _cursor.getColumnIndexOrThrow("fromFolder");
      final int _cursorIndexOfToFolder = _cursor.getColumnIndexOrThrow("toFolder");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
      // Presized to the row count, so no matching rows gives an empty list, not null.
      final List<EmailAction> _result = new ArrayList<EmailAction>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EmailAction _item;
        _item = new EmailAction();
        final int _tmpEmailActionID;
        _tmpEmailActionID = _cursor.getInt(_cursorIndexOfEmailActionID);
        _item.emailActionId = _tmpEmailActionID;
        final String _tmpEmailId;
        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
        _item.emailId = _tmpEmailId;
        final int _tmpAction;
        _tmpAction = _cursor.getInt(_cursorIndexOfAction);
        _item.actionType = _tmpAction;
        final boolean _tmpIsRead;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRead);
        _tmpIsRead = _tmp != 0;
        _item.seen = _tmpIsRead;
        final boolean _tmpIsFlagged;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
        _tmpIsFlagged = _tmp_1 != 0;
        _item.flagged = _tmpIsFlagged;
        final String _tmpFromFolder;
        _tmpFromFolder = _cursor.getString(_cursorIndexOfFromFolder);
        _item.sourceFolder = _tmpFromFolder;
        final String _tmpToFolder;
        _tmpToFolder = _cursor.getString(_cursorIndexOfToFolder);
        _item.targetFolder = _tmpToFolder;
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.createdAt = _tmpCreateTime;
        final String _tmpAccountEmail;
        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
        _item.accountEmail = _tmpAccountEmail;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a column lookup throws, so the cursor is closed and the query object is
      // released.
      _cursor.close();
      _statement.release();
    }
  }
}
