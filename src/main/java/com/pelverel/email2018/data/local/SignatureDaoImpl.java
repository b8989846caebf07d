/*
 * Implements signature storage over a Room database for the Signature table, whose rows hold an
 * accountEmail and a signature text. The constructor builds statement adapters bound to the passed
 * database. Each adapter pairs an SQL string with a bind step that maps record fields to
 * positional parameters. insert runs the INSERT OR REPLACE adapter inside a transaction and
 * returns the new row id.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.SignatureRecord;

public class SignatureDaoImpl implements SignatureDao {
    /**
     * The database every adapter was created against; insert uses it to open and close its
     * transaction.
     */
    private final android.arch.persistence.room.RoomDatabase __db;

    /**
     * INSERT OR REPLACE adapter: a new row that conflicts with an existing row on a unique
     * constraint replaces it instead of failing.
     */
    private final android.arch.persistence.room.EntityInsertionAdapter<SignatureRecord> __insertionAdapterOfSignatureRecord;

    /**
     * Same columns as the adapter above, but INSERT OR ABORT, so a conflict fails the statement
     * instead of replacing the row.
     */
    private final android.arch.persistence.room.EntityInsertionAdapter<SignatureRecord> __insertionAdapterOfSignatureRecord_1;

    /**
     * Deletes by accountEmail, so only that field of the record is bound.
     */
    private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter<SignatureRecord> __deletionAdapterOfSignatureRecord;

    /**
     * Rewrites both columns of the row located by the record's own accountEmail.
     */
    private final android.arch.persistence.room.EntityDeletionOrUpdateAdapter<SignatureRecord> __updateAdapterOfSignatureRecord;

    /**
     * Changes only the signature text of the row for a given accountEmail; signature binds first
     * and accountEmail second.
     */
    private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfUpdateSignature;

    public SignatureDaoImpl(android.arch.persistence.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSignatureRecord = new android.arch.persistence.room.EntityInsertionAdapter<SignatureRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Signature`(`accountEmail`,`signature`) VALUES (?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt,
                    SignatureRecord value) {
                // bindString does not accept null, so each nullable field is bound as SQL NULL
                // instead. Parameter positions follow the column order in createQuery.
                if (value.accountEmail == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.accountEmail);
                }
                if (value.signature == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.signature);
                }
            }
        };
        this.__insertionAdapterOfSignatureRecord_1 = new android.arch.persistence.room.EntityInsertionAdapter<SignatureRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `Signature`(`accountEmail`,`signature`) VALUES (?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt,
                    SignatureRecord value) {
                if (value.accountEmail == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.accountEmail);
                }
                if (value.signature == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.signature);
                }
            }
        };
        this.__deletionAdapterOfSignatureRecord = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<SignatureRecord>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Signature` WHERE `accountEmail` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt,
                    SignatureRecord value) {
                if (value.accountEmail == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.accountEmail);
                }
            }
        };
        this.__updateAdapterOfSignatureRecord = new android.arch.persistence.room.EntityDeletionOrUpdateAdapter<SignatureRecord>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `Signature` SET `accountEmail` = ?,`signature` = ? WHERE `accountEmail` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt,
                    SignatureRecord value) {
                if (value.accountEmail == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.accountEmail);
                }
                if (value.signature == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.signature);
                }
                // Parameter 3 is the WHERE key, bound from the same accountEmail as parameter 1,
                // so the row is matched and rewritten under its current key.
                if (value.accountEmail == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.accountEmail);
                }
            }
        };
        this.__preparedStmtOfUpdateSignature = new android.arch.persistence.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE Signature SET signature = ? WHERE accountEmail = ?";
                return _query;
            }
        };
    }

    @Override
    public long insert(SignatureRecord signature) {
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in
        // the finally block rolls the transaction back.
        this.__db.beginTransaction();
        try {
            // Returns the SQLite row id of the inserted or replacing row.
            long _result = this.__insertionAdapterOfSignatureRecord.insertAndReturnId(signature);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

}
