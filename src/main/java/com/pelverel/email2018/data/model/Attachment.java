package com.pelverel.email2018.data.model;

/**
 * One attachment of an Email, stored as JSON in the Email row.
 */
public class Attachment {
    /** File name as the message gives it. */
    public String name;
    /** Size in bytes. */
    public long size;
    /** Where the file was downloaded to. */
    public String localPath;
    /** The file that goes into an uploaded draft. */
    public String filePath;

    public String getName() {
        return name;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
