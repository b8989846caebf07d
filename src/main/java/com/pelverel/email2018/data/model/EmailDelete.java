/*
 * Records which message to remove from which folder of which account, and when the delete was
 * queued.
 */
package com.pelverel.email2018.data.model;

/**
 * A server delete that failed and waits to be replayed (table EmailDelete).
 */
public class EmailDelete {
    public int emailDeleteId;
    public String emailId;
    public String accountEmail;
    public String folder;
    public long createdAt;

    public EmailDelete() {
    }
}
