/*
 * Declares bulk insert and a full read of the stored contacts as AccountSignature objects.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.AccountSignature;

import java.util.List;

/**
 * The Contact table: known addresses and their display names.
 */
public interface ContactDao {
    List<Long> insertAll(List<AccountSignature> contacts);

    List<AccountSignature> getAll();
}
