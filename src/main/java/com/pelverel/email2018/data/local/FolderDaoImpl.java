/*
 * Deletes Folder rows by binding the folder's fullName into one prepared DELETE and running it
 * inside a transaction.
 */
package com.pelverel.email2018.data.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;

import com.pelverel.email2018.data.model.MailFolder;

public class FolderDaoImpl implements FolderDao {
    private final RoomDatabase __db;

    private final EntityDeletionOrUpdateAdapter<MailFolder> __deletionAdapterOfFolder;

    public FolderDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__deletionAdapterOfFolder = new EntityDeletionOrUpdateAdapter<MailFolder>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Folder` WHERE `fullName` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MailFolder value) {
                // A null fullName binds NULL, and since fullName = NULL is never true in SQL, such
                // a folder deletes nothing and the call returns 0.
                if (value.fullName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.fullName);
                }
            }
        };
    }

    @Override
    public int delete(MailFolder folder) {
        // The count from handle is at most 1 because fullName is the primary key; if handle
        // throws, endTransaction rolls back since setTransactionSuccessful was skipped.
        this.__db.beginTransaction();
        try {
            int _total = this.__deletionAdapterOfFolder.handle(folder);
            this.__db.setTransactionSuccessful();
            return _total;
        } finally {
            this.__db.endTransaction();
        }
    }
}
