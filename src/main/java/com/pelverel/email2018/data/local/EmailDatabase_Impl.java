/*
 * Supplies Room with the schema and DAOs of EmailDatabase. createOpenHelper builds the SQLite
 * helper, whose delegate creates the seven tables at version 1 and sets up the invalidation
 * tracker on each open. TABLES is the one list of table names used for dropping, clearing and
 * change tracking. Each DAO getter builds its implementation on first use and returns that same
 * object afterwards. Room calls createOpenHelper and createInvalidationTracker while building the
 * database, before any DAO runs a query.
 */
package com.pelverel.email2018.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

/**
 * What room-compiler would generate for EmailDatabase (written by hand: no annotation
 * processor). Room loads it by name from Room.databaseBuilder.
 */
public class EmailDatabase_Impl extends EmailDatabase {
    /**
     * Every table created below must appear here too, or dropAllTables and clearAllTables skip it
     * and its changes are not reported to observers.
     */
    private static final String[] TABLES = {"Email", "EmailAction", "EmailDelete", "Contact", "Signature", "Account", "Folder"};

    /**
     * Volatile so the unlocked null check in the getter sees a DAO that another thread has fully
     * constructed.
     */
    private volatile EmailDao _emailDao;

    private volatile AccountDao _accountDao;

    private volatile FolderDao _folderDao;

    private volatile ContactDao _contactDao;

    private volatile EmailActionDao _emailActionDao;

    private volatile EmailDeleteDao _emailDeleteDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 is passed to the delegate. The two trailing strings are the identity and
        // legacy hashes that Room writes into the database and compares when it opens it.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Email is keyed by emailId plus folderName, so the same Message-ID stored in two
                // folders, such as the inbox and the trash, gives two rows; inserts and lookups
                // must supply both.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Email` (`emailId` TEXT NOT NULL, `isUnRead` INTEGER NOT NULL, `isFlagged` INTEGER NOT NULL, `isContainAttachment` INTEGER NOT NULL, `dateLong` INTEGER NOT NULL, `snippet` TEXT, `subject` TEXT, `accountEmail` TEXT, `body` TEXT, `date` TEXT, `fromAddress` TEXT, `fromName` TEXT, `folderName` TEXT NOT NULL, `type` INTEGER NOT NULL, `toAddress` TEXT, `ccAddress` TEXT, `bccAddress` TEXT, `attachFiles` TEXT, `emailServerId` TEXT, `syncWithServerState` INTEGER NOT NULL, PRIMARY KEY(`emailId`, `folderName`))");
                // EmailAction and EmailDelete use autoincrement integer keys, so each queued entry
                // gets a new id, and several entries for the same emailId never collide.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `EmailAction` (`emailActionID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `emailId` TEXT, `action` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `isFlagged` INTEGER NOT NULL, `fromFolder` TEXT, `toFolder` TEXT, `createTime` INTEGER NOT NULL, `accountEmail` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `EmailDelete` (`emailDeleteID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `emailId` TEXT, `accountEmail` TEXT, `apiFolder` TEXT, `deleteTime` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`email` TEXT NOT NULL, `name` TEXT, PRIMARY KEY(`email`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Signature` (`accountEmail` TEXT NOT NULL, `signature` TEXT, PRIMARY KEY(`accountEmail`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Account` (`email` TEXT NOT NULL, `password` TEXT, `type` INTEGER NOT NULL, `imapHost` TEXT, `smtpHost` TEXT, `smtpPort` INTEGER, `folders` TEXT, `lastSyncTime` INTEGER NOT NULL, `inboxFolder` TEXT, `sentFolder` TEXT, `draftsFolder` TEXT, `trashFolder` TEXT, `spamFolder` TEXT, PRIMARY KEY(`email`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Folder` (`fullName` TEXT NOT NULL, `name` TEXT, `parentName` TEXT, `type` INTEGER NOT NULL, PRIMARY KEY(`fullName`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops the tables by the TABLES list; because of IF EXISTS, a table that does not
                // exist causes no error.
                for (String table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the opened database for RoomDatabase and lets the invalidation tracker
                // prepare its tracking on this connection; without this, observed queries would
                // not learn of writes.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
            }
        }, "email-db-v1", "email-db-v1");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // A factory set on the builder takes precedence; otherwise the framework SQLiteOpenHelper
        // is used.
        final SupportSQLiteOpenHelper.Factory _factory = configuration.sqliteOpenHelperFactory != null
                ? configuration.sqliteOpenHelperFactory : new FrameworkSQLiteOpenHelperFactory();
        return _factory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watches exactly the TABLES list, so writes to those tables notify observers of queries
        // over them.
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Runs the deletes in one transaction, so a failure midway leaves every table as it
            // was; endTransaction in finally rolls back when setTransactionSuccessful was not
            // reached.
            super.beginTransaction();
            for (String table : TABLES) {
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction, the WAL checkpoint writes the deletions into the main file
            // and VACUUM then shrinks it; SQLite refuses VACUUM inside a transaction, hence the
            // inTransaction check for a caller that still holds one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EmailDao emailDao() {
        // Double-checked locking: the first call builds the EmailDaoImpl under the database lock
        // and later calls return it without locking; the other getters below follow the same
        // pattern.
        if (_emailDao == null) {
            synchronized (this) {
                if (_emailDao == null) {
                    _emailDao = new EmailDaoImpl(this);
                }
            }
        }
        return _emailDao;
    }

    @Override
    public AccountDao accountDao() {
        if (_accountDao == null) {
            synchronized (this) {
                if (_accountDao == null) {
                    _accountDao = new AccountDaoImpl(this);
                }
            }
        }
        return _accountDao;
    }

    @Override
    public FolderDao folderDao() {
        if (_folderDao == null) {
            synchronized (this) {
                if (_folderDao == null) {
                    _folderDao = new FolderDaoImpl(this);
                }
            }
        }
        return _folderDao;
    }

    @Override
    public ContactDao accountSignatureDao() {
        if (_contactDao == null) {
            synchronized (this) {
                if (_contactDao == null) {
                    _contactDao = new ContactDaoImpl(this);
                }
            }
        }
        return _contactDao;
    }

    @Override
    public EmailActionDao emailActionDao() {
        if (_emailActionDao == null) {
            synchronized (this) {
                if (_emailActionDao == null) {
                    _emailActionDao = new EmailActionDaoImpl(this);
                }
            }
        }
        return _emailActionDao;
    }

    @Override
    public EmailDeleteDao emailDeleteDao() {
        if (_emailDeleteDao == null) {
            synchronized (this) {
                if (_emailDeleteDao == null) {
                    _emailDeleteDao = new EmailDeleteDaoImpl(this);
                }
            }
        }
        return _emailDeleteDao;
    }
}
