package com.pelverel.email2018.data.local;

import android.arch.lifecycle.LiveData;

import com.pelverel.email2018.data.model.Email;

import java.util.List;

public interface EmailDao {
    long insert(Email email);

    List<Long> insertAll(List<Email> emails);

    int update(Email email);

    /**
     * Only the flagged pair differs in arguments: getLiveFlagged takes no folder, while getFlagged
     * does.
     */
    LiveData<List<Email>> getLiveFlagged(String account);

    List<Email> getFlagged(String account, String mailFolder);

    LiveData<List<Email>> getLiveByFolder(String account, String mailFolder);

    List<Email> findByFolder(String account, String mailFolder);

    /**
     * The argument order is uid, then account. getLiveEmail takes account first, and a swap still
     * compiles because both are String.
     */
    Email findById(String uid, String account);

    LiveData<List<Email>> getUnreadLive(String account, String mailFolder);

    List<Email> findUnread(String account, String mailFolder);

    List<Email> getRead(String account, String mailFolder);

    int countUnread(String account);

    void deleteAll();

    LiveData<List<Email>> getLiveEmailsByAccount(String account, String mailFolder);

    LiveData<Email> getLiveEmail(String account, String id);

    LiveData<List<Email>> getLiveRead(String account, String mailFolder);

    int deleteByAccount(String account);

    /**
     * The destination folder comes before the source folder.
     */
    int updateFolder(String account, String uid, String toFolder, String fromFolder);

    int updateAll(List<Email> emails);

    int delete(List<Email> emails);

    List<Email> findByIds(List<String> uids, String account);

}
