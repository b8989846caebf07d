/*
 * Lists the four mail filters a folder's list can apply.
 */
package com.pelverel.email2018.common;

/**
 * Which mails of a folder the list shows: all, unread, flagged or those with attachments.
 */
public enum MailFilter {
    ALL,
    UN_READ,
    FLAGGED,
    WITH_ATTACHMENTS
}
