/*
 * Listener contract for attachment downloads; here T is a single Attachment or a list of them.
 */
package com.pelverel.email2018.ui.detail.attachment.listener;

/**
 * Progress of an attachment download: onStart before it begins, onProgress with the running
 * byte count, then onComplete with the result or onError with the reason.
 */
public interface DownloadCallback<T> {

    void onStart();

    void onProgress(Integer progress);

    void onComplete(T result);

    void onError(String error);
}
