/*
 * Carries one message between the mail code, the database and the lists. It can be built empty,
 * from a Message-ID, or as a copy of another Email. getType looks the message's folder up in the
 * current account's folder list to tell what kind of folder it sits in.
 */
package com.pelverel.email2018.data.model;

import android.arch.lifecycle.MutableLiveData;

import com.pelverel.email2018.data.local.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One message of one folder: a row of the Email table (key messageId + folder, stored in the
 * columns emailId and folderName) and the object the mail code, the lists and the actions pass
 * around.
 */
public class Email {
    /**
     * Observed by the mail lists next to their own query results.
     */
    public static final MutableLiveData<List<Email>> dataChanged = new MutableLiveData<>();

    /** The Message-ID. */
    public String messageId;
    /** Full name of the folder the message is listed in. */
    public String folder;
    public boolean isUnRead;
    public boolean isFlagged;
    /** Time in milliseconds; the lists are sorted on it. */
    public long dateLong;
    /** dateLong as display text. */
    public String date;
    public String snippet;
    public String body;
    public String fromAddress;
    public String fromName;
    public String subject;
    /** Address of the account the message belongs to. */
    public String accountEmail;
    /**
     * The no-argument and messageId constructors leave all the list fields null.
     */
    public ArrayList<AccountSignature> toAddress;
    public ArrayList<AccountSignature> cc;
    public ArrayList<AccountSignature> bcc;
    public ArrayList<Attachment> attachments;
    public boolean isContainAttachment;
    /** Message-ID of the copy stored on the server (drafts). */
    public String emailServerId;
    /** 1 = a local change that is not on the server yet. */
    public int syncWithServerState;
    /** How the message was fetched: 1 list, 2 search, 3 filter or page. */
    public int type;

    public Email() {
    }

    public Email(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Copies the fields, but the recipient and attachment lists are shared with the source: adding
     * an attachment to the copy also adds it to the original.
     */
    public Email(Email email) {
        this.messageId = email.messageId;
        this.folder = email.folder;
        this.isUnRead = email.isUnRead;
        this.isFlagged = email.isFlagged;
        this.dateLong = email.dateLong;
        this.date = email.date;
        this.snippet = email.snippet;
        this.body = email.body;
        this.fromAddress = email.fromAddress;
        this.fromName = email.fromName;
        this.subject = email.subject;
        this.accountEmail = email.accountEmail;
        this.toAddress = email.toAddress;
        this.cc = email.cc;
        this.bcc = email.bcc;
        this.attachments = email.attachments;
        this.isContainAttachment = email.isContainAttachment;
        this.emailServerId = email.emailServerId;
        this.syncWithServerState = email.syncWithServerState;
        this.type = email.type;
    }

    /**
     * The MailFolder type of this email's folder in the current account (1 inbox, 2 sent, 3 spam,
     * 4 drafts, 5 trash, 6 outbox, 7 other); 7 when the account does not list the folder.
     */
    public int getType() {
        // Needs a current account. The folder is matched by exact, case-sensitive fullName: for
        // example, "Trash" gives 5 when the folder with that full name has type 5, and a name that
        // is not listed gives 7.
        for (MailFolder mailFolder : AccountManager.getCurrentAccount().folders) {
            if (mailFolder.fullName != null && mailFolder.fullName.equals(folder)) {
                return mailFolder.type;
            }
        }
        return 7;
    }
}
