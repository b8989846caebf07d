/*
 * Declares EmailAction storage operations: single and batch insert, delete by numeric id, and
 * lookup by account.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.EmailAction;

import java.util.List;

public interface EmailActionDao {
    long insert(EmailAction emailAction);

    List<Long> insertAll(List<EmailAction> emailActions);

    int deleteById(int id);

    List<EmailAction> findByAccountEmail(String accountEmail);
}
