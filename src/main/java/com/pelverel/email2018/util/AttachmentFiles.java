/*
 * Path helpers for downloads: getDownloadDirectory picks and creates the folder, and buildPath
 * joins it with a file name such as the one getFileName takes from an Attachment.
 */
package com.pelverel.email2018.util;

import android.os.Environment;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.data.model.Attachment;

import java.io.File;

/**
 * Where downloaded attachments are written.
 */
public class AttachmentFiles {

    /**
     * The app's external Download directory, or a Download directory in its internal files when
     * no external storage is mounted; created if missing.
     */
    public static String getDownloadDirectory() {
        BaseApplication app = BaseApplication.getInstance();
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available.
        if (dir == null) {
            dir = new File(app.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // The result of mkdirs is ignored; it is also false when the directory already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getFileName(Attachment attachment) {
        return attachment.getName();
    }

    public static String buildPath(String dir, String name) {
        // For example, buildPath("/data/dl", "a.pdf") gives "/data/dl/a.pdf".
        return new File(dir, name).getAbsolutePath();
    }
}
