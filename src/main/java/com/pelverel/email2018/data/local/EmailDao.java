/*
 * Declares reads and writes for Email records, selected by account, folder and email id. Plain
 * methods run synchronously and return rows, ids or affected-row counts. The methods returning
 * LiveData give holders that a caller observes for the current result and later changes.
 */
package com.pelverel.email2018.data.local;

import android.arch.lifecycle.LiveData;

import com.pelverel.email2018.data.model.Email;

import java.util.List;

public interface EmailDao {
    long insert(Email email);

    List<Long> insertAll(List<Email> emails);

    int deleteAll(List<Email> emails);

    int delete(Email email);

    int update(Email email);

    int updateAll(List<Email> emails);

    /**
     * Changes only body and snippet of the email matched by both emailId and folderName. Returns
     * the count of rows changed.
     */
    int updateBodyAndSnippet(String emailId, String folderName, String body, String snippet);

    int deleteByAccount(String accountEmail);

    void deleteByType();

    int deleteById(String emailId);

    void deleteAll();

    List<Email> getEmailsByAccountAndFolder(String accountEmail, String folderName);

    List<Email> getEmailSummariesByAccountAndFolder(String accountEmail, String folderName);

    /**
     * Looks up a single email by the pair of email id and folder name.
     */
    Email getEmailByIdAndFolder(String emailId, String folderName);

    /**
     * Same folder match as getEmailByIdAndFolder, applied to several ids in one call.
     */
    List<Email> getEmailsByIdsAndFolder(List<String> emailIds, String folderName);

    LiveData<List<Email>> observeEmailSummaries(String accountEmail, String folderName);

    List<Email> getEmailsWithoutServerId(String accountEmail, String folderName);

    List<Email> getSyncedEmails(String accountEmail, String folderName);

    LiveData<List<Email>> observeUnreadEmails(String accountEmail, String folderName);

    LiveData<Email> observeEmailByIdAndFolder(String emailId, String folderName);

    LiveData<Email> observeEmailByIdAndAccount(String emailId, String accountEmail);

    LiveData<List<Email>> observeFlaggedEmails(String accountEmail, String folderName);

    LiveData<List<Email>> observeEmailsWithAttachments(String accountEmail, String folderName);

    /**
     * The SQL must not contain '?' placeholders; nothing is bound.
     */
    LiveData<List<Email>> observeEmailsByQuery(String sql);
}
