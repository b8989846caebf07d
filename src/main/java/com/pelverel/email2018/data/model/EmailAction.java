/*
 * Stores one queued mark or move: seen and flagged carry the state for a mark, and sourceFolder
 * and targetFolder the path for a move.
 */
package com.pelverel.email2018.data.model;

/**
 * A server action that failed and waits to be replayed (table EmailAction).
 */
public class EmailAction {
    public int emailActionId;
    public String emailId;
    /** ActionType code. */
    public int actionType;
    public boolean seen;
    public boolean flagged;
    public String sourceFolder;
    public String targetFolder;
    public long createdAt;
    public String accountEmail;

    public EmailAction() {
    }
}
