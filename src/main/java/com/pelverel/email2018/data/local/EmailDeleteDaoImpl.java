package com.pelverel.email2018.data.local;

import android.arch.b.b.b_2;
import android.arch.b.b.c_2;
import android.arch.b.b.i;
import android.arch.b.b.j;
import android.database.Cursor;

import com.pelverel.email2018.data.model.EmailDelete;

import java.util.ArrayList;
import java.util.List;

public class EmailDeleteDaoImpl implements EmailDeleteDao {
  private final android.arch.b.b.f __db;

  private final c_2<EmailDelete> __insertionAdapterOfEmailDelete;

  private final b_2<EmailDelete> __deletionAdapterOfEmailDelete;

  private final j __preparedStmtOfDeleteById;

  public EmailDeleteDaoImpl(android.arch.b.b.f __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmailDelete = new c_2<EmailDelete>(__db) {
      @Override
      public String a() {
        // An id of 0 is bound as NULL through nullif, so new entries get a key from the table.
        // Other ids overwrite a conflicting row through OR REPLACE.
        return "INSERT OR REPLACE INTO `EmailDelete`(`emailDeleteID`,`emailId`,`accountEmail`,`apiFolder`,`deleteTime`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void a(android.arch.b.a.f stmt, EmailDelete value) {
        stmt.a(1, value.emailDeleteId);
        if (value.emailId == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.emailId);
        }
        if (value.accountEmail == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.accountEmail);
        }
        if (value.apiFolder == null) {
          stmt.a(4);
        } else {
          stmt.a(4, value.apiFolder);
        }
        // deleteTime sets the ascending order returned by findByAccountEmail.
        stmt.a(5, value.deleteTime);
      }
    };
    this.__deletionAdapterOfEmailDelete = new b_2<EmailDelete>(__db) {
      @Override
      public String a() {
        return "DELETE FROM `EmailDelete` WHERE `emailDeleteID` = ?";
      }

      @Override
      public void a(android.arch.b.a.f stmt, EmailDelete value) {
        stmt.a(1, value.emailDeleteId);
      }
    };
    this.__preparedStmtOfDeleteById = new j(__db) {
      @Override
      public String a() {
        final String _query = "DELETE FROM EmailDelete WHERE emailDeleteID = ? ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final EmailDelete emailDelete) {
    // h() runs only after a normal return. g() runs on every path, including a failed insert.
    this.__db.f();
    try {
      long _result = this.__insertionAdapterOfEmailDelete.a(emailDelete);
      this.__db.h();
      return _result;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public List<Long> insertAll(final List<EmailDelete> emailDeletes) {
    this.__db.f();
    try {
      List<Long> _result = this.__insertionAdapterOfEmailDelete.a(emailDeletes);
      this.__db.h();
      return _result;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public int delete(final EmailDelete emails) {
    // g() runs even if the delete throws. _total holds the count from the single delete call.
    this.__db.f();
    try {
      int _total = 0;
      _total +=this.__deletionAdapterOfEmailDelete.a(emails);
      this.__db.h();
      return _total;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public List<EmailDelete> findByAccountEmail(final String accountEmail) {
    // LIKE treats % and _ as wildcards and ignores ASCII case. A null argument binds NULL and
    // matches nothing.
    final String _sql = "SELECT * FROM EmailDelete WHERE accountEmail LIKE ? ORDER BY deleteTime ASC ";
    final i _statement = i.a(_sql, 1);
    if (accountEmail == null) {
      _statement.a(1);
    } else {
      _statement.a(1, accountEmail);
    }
    final Cursor _cursor = this.__db.a(_statement);
    try {
      final int _cursorIndexOfEmailDeleteID = _cursor.getColumnIndexOrThrow("emailDeleteID");
      final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
      final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
      final int _cursorIndexOfApiFolder = _cursor.getColumnIndexOrThrow("apiFolder");
      final int _cursorIndexOfDeleteTime = _cursor.getColumnIndexOrThrow("deleteTime");
      // The capacity equals the row count, so the list never grows while filling.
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
        _item.apiFolder = _tmpApiFolder;
        final long _tmpDeleteTime;
        _tmpDeleteTime = _cursor.getLong(_cursorIndexOfDeleteTime);
        _item.deleteTime = _tmpDeleteTime;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.b();
    }
  }
}
