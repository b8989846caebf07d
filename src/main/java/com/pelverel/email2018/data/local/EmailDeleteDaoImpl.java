/*
 * Persists EmailDelete records in the EmailDelete table and lists them per account in deleteTime
 * order. The constructor builds an insertion adapter, a deletion adapter keyed on emailDeleteID,
 * and a shared delete-by-id statement, all bound to the given database. insert and insertAll write
 * through the insertion adapter, and delete goes through the deletion adapter, each inside its own
 * transaction. findByAccountEmail maps cursor rows back to new objects. The field folder maps to
 * column apiFolder, and createdAt maps to deleteTime.
 */
package com.pelverel.email2018.data.local;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.pelverel.email2018.data.model.EmailDelete;

import java.util.ArrayList;
import java.util.List;

public class EmailDeleteDaoImpl implements EmailDeleteDao {
  private final android.arch.persistence.room.RoomDatabase __db;

  private final EntityInsertionAdapter<EmailDelete> __insertionAdapterOfEmailDelete;

  /**
   * Used by delete(). It removes the row whose emailDeleteID equals the object's emailDeleteId,
   * and the object's other fields play no part.
   */
  private final EntityDeletionOrUpdateAdapter<EmailDelete> __deletionAdapterOfEmailDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public EmailDeleteDaoImpl(android.arch.persistence.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmailDelete = new EntityInsertionAdapter<EmailDelete>(__db) {
      @Override
      public String createQuery() {
        // An emailDeleteId of 0 becomes NULL through nullif, leaving the id for the database to
        // fill. A nonzero id is written as given, and with OR REPLACE a conflicting row is
        // replaced.
        return "INSERT OR REPLACE INTO `EmailDelete`(`emailDeleteID`,`emailId`,`accountEmail`,`apiFolder`,`deleteTime`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, EmailDelete value) {
        stmt.bindLong(1, value.emailDeleteId);
        if (value.emailId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.emailId);
        }
        if (value.accountEmail == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.accountEmail);
        }
        // The folder field is written to the apiFolder column.
        if (value.folder == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.folder);
        }
        // createdAt (column deleteTime) sets the ascending order returned by findByAccountEmail.
        stmt.bindLong(5, value.createdAt);
      }
    };
    this.__deletionAdapterOfEmailDelete = new EntityDeletionOrUpdateAdapter<EmailDelete>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `EmailDelete` WHERE `emailDeleteID` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, EmailDelete value) {
        stmt.bindLong(1, value.emailDeleteId);
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM EmailDelete WHERE emailDeleteID = ? ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final EmailDelete emailDelete) {
    // setTransactionSuccessful() runs only after a normal return. endTransaction() runs on every path, including a failed insert.
    this.__db.beginTransaction();
    try {
      long _result = this.__insertionAdapterOfEmailDelete.insertAndReturnId(emailDelete);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(final List<EmailDelete> emailDeletes) {
    this.__db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a failing row rolls back all of them.
      // The ids come back in the order of the list.
      List<Long> _result = this.__insertionAdapterOfEmailDelete.insertAndReturnIdsList(emailDeletes);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public int delete(final EmailDelete emailDelete) {
    // endTransaction() runs even if the delete throws. _total holds the count from the single delete call.
    this.__db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows removed, which is 0 when no row has that id.
      _total +=this.__deletionAdapterOfEmailDelete.handle(emailDelete);
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<EmailDelete> findByAccountEmail(final String accountEmail) {
    // LIKE treats the argument as a pattern, so % and _ act as wildcards and ASCII letter case is
    // ignored.
    final String _sql = "SELECT * FROM EmailDelete WHERE accountEmail LIKE ? ORDER BY deleteTime ASC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A NULL argument matches no row, so the result is an empty list.
    if (accountEmail == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, accountEmail);
    }
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfEmailDeleteID = _cursor.getColumnIndexOrThrow("emailDeleteID");
      final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
      final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
      final int _cursorIndexOfApiFolder = _cursor.getColumnIndexOrThrow("apiFolder");
      final int _cursorIndexOfDeleteTime = _cursor.getColumnIndexOrThrow("deleteTime");
      // Presized to the row count, so an account with no rows yields an empty list.
      final List<EmailDelete> _result = new ArrayList<EmailDelete>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EmailDelete _item;
        _item = new EmailDelete();
        final int _tmpEmailDeleteID;
        _tmpEmailDeleteID = _cursor.getInt(_cursorIndexOfEmailDeleteID);
        _item.emailDeleteId = _tmpEmailDeleteID;
        final String _tmpEmailId;
        _tmpEmailId = _cursor.getString(_cursorIndexOfEmailId);
        _item.emailId = _tmpEmailId;
        final String _tmpAccountEmail;
        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
        _item.accountEmail = _tmpAccountEmail;
        final String _tmpApiFolder;
        _tmpApiFolder = _cursor.getString(_cursorIndexOfApiFolder);
        _item.folder = _tmpApiFolder;
        final long _tmpDeleteTime;
        _tmpDeleteTime = _cursor.getLong(_cursorIndexOfDeleteTime);
        _item.createdAt = _tmpDeleteTime;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
