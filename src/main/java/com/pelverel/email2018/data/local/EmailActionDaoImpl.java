package com.pelverel.email2018.data.local;

import android.arch.b.b.b_2;
import android.arch.b.b.c_2;
import android.arch.b.b.i;
import android.arch.b.b.j;
import android.database.Cursor;

import com.pelverel.email2018.data.model.EmailAction;

import java.util.ArrayList;
import java.util.List;

public class EmailActionDaoImpl implements EmailActionDao {
  private final android.arch.b.b.f __db;

  private final c_2<EmailAction> __insertionAdapterOfEmailAction;

  private final b_2<EmailAction> __deletionAdapterOfEmailAction;

  private final j __preparedStmtOfDeleteById;

  public EmailActionDaoImpl(android.arch.b.b.f __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmailAction = new c_2<EmailAction>(__db) {
      @Override
      public String a() {
        // nullif turns an id of 0 into NULL, so a new action with an unset id gets its key from
        // the table. A nonzero id is stored as given, and OR REPLACE overwrites any conflicting
        // row.
        return "INSERT OR REPLACE INTO `EmailAction`(`emailActionID`,`emailId`,`action`,`isRead`,`isFlagged`,`fromFolder`,`toFolder`,`createTime`,`accountEmail`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void a(android.arch.b.a.f stmt, EmailAction value) {
        stmt.a(1, value.emailActionId);
        if (value.emailId == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.emailId);
        }
        stmt.a(3, value.action);
        final int _tmp;
        // Booleans are stored as 1 or 0. The reader below treats any nonzero value as true.
        _tmp = value.isRead ? 1 : 0;
        stmt.a(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isFlagged ? 1 : 0;
        stmt.a(5, _tmp_1);
        if (value.fromFolder == null) {
          stmt.a(6);
        } else {
          stmt.a(6, value.fromFolder);
        }
        if (value.toFolder == null) {
          stmt.a(7);
        } else {
          stmt.a(7, value.toFolder);
        }
        stmt.a(8, value.createTime);
        if (value.accountEmail == null) {
          stmt.a(9);
        } else {
          stmt.a(9, value.accountEmail);
        }
      }
    };
    this.__deletionAdapterOfEmailAction = new b_2<EmailAction>(__db) {
      @Override
      public String a() {
        return "DELETE FROM `EmailAction` WHERE `emailActionID` = ?";
      }

      @Override
      public void a(android.arch.b.a.f stmt, EmailAction value) {
        stmt.a(1, value.emailActionId);
      }
    };
    this.__preparedStmtOfDeleteById = new j(__db) {
      @Override
      public String a() {
        final String _query = "DELETE FROM EmailAction WHERE emailActionID = ? ";
        return _query;
      }
    };
  }

  @Override
  public long insert(final EmailAction emailAction) {
    // h() is reached only if the insert returns normally. g() runs on every path.
    this.__db.f();
    try {
      long _result = this.__insertionAdapterOfEmailAction.a(emailAction);
      this.__db.h();
      return _result;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public List<Long> insertAll(final List<EmailAction> emailActions) {
    this.__db.f();
    try {
      List<Long> _result = this.__insertionAdapterOfEmailAction.a(emailActions);
      this.__db.h();
      return _result;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public int deleteById(final int id) {
    // The statement is taken before f(). It is passed back to __preparedStmtOfDeleteById in the
    // finally block, after g(), whether or not the delete throws.
    final android.arch.b.a.f _stmt = this.__preparedStmtOfDeleteById.c();
    this.__db.f();
    try {
      _stmt.a(1, id);
      final int _result = _stmt.a();
      this.__db.h();
      return _result;
    } finally {
      this.__db.g();
      this.__preparedStmtOfDeleteById.a(_stmt);
    }
  }

  @Override
  public List<EmailAction> findByAccountEmail(final String accountEmail) {
    // LIKE makes % and _ in accountEmail match any characters and ignores ASCII case. A null
    // argument binds NULL, which matches no row. Rows come back oldest createTime first.
    final String _sql = "SELECT * FROM EmailAction WHERE accountEmail LIKE ? ORDER BY createTime ASC";
    final i _statement = i.a(_sql, 1);
    if (accountEmail == null) {
      _statement.a(1);
    } else {
      _statement.a(1, accountEmail);
    }
    final Cursor _cursor = this.__db.a(_statement);
    try {
      // Each lookup throws IllegalArgumentException if the table lacks the column, before any row
      // is read.
      final int _cursorIndexOfEmailActionID = _cursor.getColumnIndexOrThrow("emailActionID");
      final int _cursorIndexOfEmailId = _cursor.getColumnIndexOrThrow("emailId");
      final int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
      final int _cursorIndexOfIsRead = _cursor.getColumnIndexOrThrow("isRead");
      final int _cursorIndexOfIsFlagged = _cursor.getColumnIndexOrThrow("isFlagged");
      final int _cursorIndexOfFromFolder = _cursor.getColumnIndexOrThrow("fromFolder");
      final int _cursorIndexOfToFolder = _cursor.getColumnIndexOrThrow("toFolder");
      final int _cursorIndexOfCreateTime = _cursor.getColumnIndexOrThrow("createTime");
      final int _cursorIndexOfAccountEmail = _cursor.getColumnIndexOrThrow("accountEmail");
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
        _item.action = _tmpAction;
        final boolean _tmpIsRead;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRead);
        _tmpIsRead = _tmp != 0;
        _item.isRead = _tmpIsRead;
        final boolean _tmpIsFlagged;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsFlagged);
        _tmpIsFlagged = _tmp_1 != 0;
        _item.isFlagged = _tmpIsFlagged;
        final String _tmpFromFolder;
        _tmpFromFolder = _cursor.getString(_cursorIndexOfFromFolder);
        _item.fromFolder = _tmpFromFolder;
        final String _tmpToFolder;
        _tmpToFolder = _cursor.getString(_cursorIndexOfToFolder);
        _item.toFolder = _tmpToFolder;
        final long _tmpCreateTime;
        _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.createTime = _tmpCreateTime;
        final String _tmpAccountEmail;
        _tmpAccountEmail = _cursor.getString(_cursorIndexOfAccountEmail);
        _item.accountEmail = _tmpAccountEmail;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed even when a column lookup or row read throws.
      _cursor.close();
      _statement.b();
    }
  }
}
