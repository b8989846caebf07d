/*
 * Keeps one Room database for the whole process in the file email.db, built lazily by getInstance
 * and then shared; callers reach the tables only through the abstract DAO getters, which the Room
 * implementation class fills in.
 */
package com.pelverel.email2018.data.local;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.pelverel.email2018.BaseApplication;

/**
 * The app's one database. Room builds EmailDatabase_Impl (hand-written, no annotation
 * processor). Queries may run on the main thread, so AccountManager can read synchronously.
 */
public abstract class EmailDatabase extends RoomDatabase {
    private static EmailDatabase instance;

    /**
     * Synchronized so two threads calling it at once cannot build two databases on the same file.
     */
    public static synchronized EmailDatabase getInstance() {
        if (instance == null) {
            instance = Room.databaseBuilder(BaseApplication.getInstance(), EmailDatabase.class, "email.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract EmailDao emailDao();

    public abstract AccountDao accountDao();

    public abstract FolderDao folderDao();

    public abstract ContactDao accountSignatureDao();

    public abstract EmailActionDao emailActionDao();

    public abstract EmailDeleteDao emailDeleteDao();
}
