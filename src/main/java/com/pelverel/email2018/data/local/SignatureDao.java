/*
 * Declares one operation: inserting a signature record and returning its row id.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.SignatureRecord;

public interface SignatureDao {
    long insert(SignatureRecord signature);
}
