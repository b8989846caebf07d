/*
 * Declares EmailDelete storage: single and batch insert, delete of one record, and lookup by
 * account.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.EmailDelete;

import java.util.List;

public interface EmailDeleteDao {
  long insert(EmailDelete emailDelete);

  List<Long> insertAll(List<EmailDelete> emailDeletes);

  int delete(EmailDelete emailDelete);

  List<EmailDelete> findByAccountEmail(final String accountEmail);
}
