/*
 * Describes one attachment by name and size, plus a local file once there is one.
 */
package com.pelverel.email2018.data.model;

/**
 * One attachment of an Email, stored as JSON in the Email row.
 */
public class Attachment {
    /** File name as the message gives it. */
    public String name;
    /** Size in bytes. */
    public long size;
    /** The local file: where it was downloaded to, or the file attached to a mail being written. */
    public String localPath;

    public String getName() {
        return name;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * JavaMailConverter fills only name and size, so for fetched mail this stays null until it is
     * set here.
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
