/*
 * Declares deleting a folder's row from the Folder table by its full name.
 */
package com.pelverel.email2018.data.local;

import com.pelverel.email2018.data.model.MailFolder;

/**
 * The Folder table, keyed by the folder's full name.
 */
public interface FolderDao {
    int delete(MailFolder folder);
}
