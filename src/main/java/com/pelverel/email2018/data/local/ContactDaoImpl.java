package com.pelverel.email2018.data.local;

import android.arch.b.b.c_2;
import android.arch.b.b.i;
import android.database.Cursor;

import com.pelverel.email2018.data.model.AccountSignature;

import java.util.ArrayList;
import java.util.List;

public class ContactDaoImpl implements ContactDao {
  private final android.arch.b.b.f __db;

  private final c_2<AccountSignature> __insertionAdapterOfContact;

  public ContactDaoImpl(android.arch.b.b.f __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new c_2<AccountSignature>(__db) {
      @Override
      public String a() {
        // OR REPLACE means a row that conflicts on a unique key is overwritten instead of
        // rejected, so saving a known contact again replaces its stored name.
        return "INSERT OR REPLACE INTO `Contact`(`email`,`name`) VALUES (?,?)";
      }

      @Override
      public void a(android.arch.b.a.f stmt, AccountSignature value) {
        if (value.email == null) {
          stmt.a(1);
        } else {
          stmt.a(1, value.email);
        }
        if (value.name == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.name);
        }
      }
    };
  }

  @Override
  public List<Long> insertAll(final List<AccountSignature> contacts) {
    // h() is reached only when the adapter call returns normally. g() runs on every path,
    // including when a row fails.
    this.__db.f();
    try {
      List<Long> _result = this.__insertionAdapterOfContact.a(contacts);
      this.__db.h();
      return _result;
    } finally {
      this.__db.g();
    }
  }

  @Override
  public List<AccountSignature> getAll() {
    final String _sql = "SELECT * FROM Contact";
    final i _statement = i.a(_sql, 0);
    final Cursor _cursor = this.__db.a(_statement);
    try {
      // Each lookup throws IllegalArgumentException if the table has no such column.
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final List<AccountSignature> _result = new ArrayList<AccountSignature>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AccountSignature _item;
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        // A NULL column reads back as null for either field.
        _item = new AccountSignature(_tmpEmail);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.b();
    }
  }
}
