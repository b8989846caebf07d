package com.pelverel.email2018.ui.detail.attachment.listener;

/**
 * The callback type the attachment actions take (MailActions); it is handed on unchanged to the
 * download methods, which report through DownloadCallback.
 */
public interface AttachmentCallback<T> extends DownloadCallback<T> {
}
