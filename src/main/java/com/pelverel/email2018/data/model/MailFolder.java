/*
 * Describes one server folder by display name, full path, attributes and numeric type.
 */
package com.pelverel.email2018.data.model;

import javax.mail.URLName;

/**
 * One folder of an account. Types: 1 inbox, 2 sent, 3 spam, 4 drafts, 5 trash, 6 local outbox,
 * 7 other. Kept as JSON in the Account row.
 */
public class MailFolder {
    /** Display name. */
    public String name;
    public String parentName;
    /** Server path, used for every server call. */
    public String fullName;
    public String[] attributes;
    /**
     * Not written to JSON: the server connection builds it again, and its address fields are no
     * plain data.
     */
    public transient URLName urlName;
    /**
     * One of the codes listed above; Email.getType and Account.getFolderByType both read it.
     */
    public int type;

    public MailFolder() {
    }
}
