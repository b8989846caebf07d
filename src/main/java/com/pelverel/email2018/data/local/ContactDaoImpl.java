/*
 * Stores AccountSignature objects as rows of the Contact table in a Room database and reads them
 * back. The constructor builds one insertion adapter bound to the given database. insertAll runs
 * that adapter inside a transaction, and getAll maps every row through a cursor into new
 * AccountSignature objects. The address field is written to and read from the email column, and
 * name goes to the name column.
 */
package com.pelverel.email2018.data.local;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.pelverel.email2018.data.model.AccountSignature;

import java.util.ArrayList;
import java.util.List;

public class ContactDaoImpl implements ContactDao {
  private final android.arch.persistence.room.RoomDatabase __db;

  /**
   * Holds the compiled INSERT statement and its binding logic, which insertAll reuses for the
   * whole list.
   */
  private final EntityInsertionAdapter<AccountSignature> __insertionAdapterOfContact;

  public ContactDaoImpl(android.arch.persistence.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<AccountSignature>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that conflicts with an existing one replaces it instead of
        // failing the batch.
        return "INSERT OR REPLACE INTO `Contact`(`email`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, AccountSignature value) {
        // Placeholders are numbered from 1 in column order: 1 is email, taken from address, and 2
        // is name. A null field is bound as SQL NULL.
        if (value.address == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.address);
        }
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
  }

  @Override
  public List<Long> insertAll(final List<AccountSignature> contacts) {
    // setTransactionSuccessful() is reached only when the adapter call returns normally. endTransaction() runs on every path,
    // including when a row fails.
    this.__db.beginTransaction();
    try {
      List<Long> _result = this.__insertionAdapterOfContact.insertAndReturnIdsList(contacts);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public List<AccountSignature> getAll() {
    final String _sql = "SELECT * FROM Contact";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = this.__db.query(_statement);
    try {
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      // The list is presized to the row count, so an empty table yields an empty list, never null.
      final List<AccountSignature> _result = new ArrayList<AccountSignature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AccountSignature _item;
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        // The email column goes through the constructor and name is set afterward. A NULL column
        // value arrives as a null String.
        _item = new AccountSignature(_tmpEmail);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if a column lookup throws, so the cursor is closed and the query object is
      // returned for reuse.
      _cursor.close();
      _statement.release();
    }
  }
}
