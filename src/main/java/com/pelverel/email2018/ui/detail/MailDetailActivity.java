/*
 * Opens one mail through a MailDetailViewModel built from the two intent extras, and redraws the
 * whole screen every time the observed row changes. The first unread delivery marks the mail read,
 * and the first read delivery asks for the body, so the two writes run one after the other.
 * Header, body and attachment rows are rebuilt on every redraw. Each download reports through a
 * StatusCallback into the single status line, and mail holds the latest row, which the download
 * actions read.
 */
package com.pelverel.email2018.ui.detail;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.Attachment;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.ui.base.BaseActivity;
import com.pelverel.email2018.ui.base.TouchyWebView;
import com.pelverel.email2018.ui.detail.attachment.listener.AttachmentCallback;
import com.pelverel.email2018.ui.main.MailActions;
import com.pelverel.email2018.ui.main.viewmodel.MailDetailViewModel;
import com.pelverel.email2018.util.AppPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows one stored mail, found by the extras EXTRA_EMAIL_ID (Email.messageId) and EXTRA_OWNER
 * (Email.accountEmail), and follows its row. Its attachments can be downloaded one at a time by
 * tapping them, or all at once.
 */
public class MailDetailActivity extends BaseActivity {

    /**
     * Both extras must match the stored row: messageId together with accountEmail identify it.
     */
    public static final String EXTRA_EMAIL_ID = "email_id";
    public static final String EXTRA_OWNER = "owner";

    private TextView tvSubject;
    private TextView tvFrom;
    private TextView tvTo;
    private TextView tvCc;
    private TextView tvDate;
    private View attachmentsView;
    private LinearLayout attachmentList;
    private TextView tvDownloadStatus;
    private TouchyWebView webBody;

    /**
     * Latest row from the observer; null until the first non-null delivery, and read by both
     * download actions.
     */
    private Email mail;
    /**
     * Keeps the mark to one request, because the row is delivered again after every write.
     */
    private boolean markRequested;
    /**
     * Keeps the body fetch to one request per screen, even though each body write redelivers the
     * row.
     */
    private boolean bodyRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_detail);
        tvSubject = findViewById(R.id.tv_detail_subject);
        tvFrom = findViewById(R.id.tv_detail_from);
        tvTo = findViewById(R.id.tv_detail_to);
        tvCc = findViewById(R.id.tv_detail_cc);
        tvDate = findViewById(R.id.tv_detail_date);
        attachmentsView = findViewById(R.id.layout_detail_attachments);
        attachmentList = findViewById(R.id.list_detail_attachments);
        tvDownloadStatus = findViewById(R.id.tv_detail_download_status);
        webBody = findViewById(R.id.web_detail_body);
        findViewById(R.id.btn_detail_download_all).setOnClickListener(v -> downloadAll());

        // The factory passes both extras, so the view model observes exactly this row and survives
        // rotation with it.
        MailDetailViewModel viewModel = ViewModelProviders.of(this, new MailDetailViewModel.Factory(getApplication(),
                getIntent().getStringExtra(EXTRA_EMAIL_ID), getIntent().getStringExtra(EXTRA_OWNER)))
                .get(MailDetailViewModel.class);
        viewModel.getMailData().observe(this, this::showMail);
    }

    /**
     * An unread mail is marked read first. The body is requested once the stored row comes back
     * read, so the full-row update of the mark cannot overwrite a body stored by the fetch.
     */
    private void showMail(Email email) {
        // A null delivery (the row not found or not yet loaded) leaves the screen as it is.
        if (email == null) {
            return;
        }
        mail = email;
        if (email.isUnRead) {
            if (!markRequested) {
                markRequested = true;
                email.isUnRead = false;
                // isUnRead is cleared on the object before it is passed on, so the stored row
                // comes back read and the next delivery takes the body branch.
                MailActions.maskEmail(email, AppPrefs.callbackFor(Email.class), AppPrefs.callbackFor(Email.class));
            }
        } else if (!bodyRequested) {
            bodyRequested = true;
            // Requests the body only when none is stored; the fetch writes body and snippet to
            // the row, which comes back here. A body the list fetched just before the mark may
            // have been overwritten by it while its id stays marked fetched, so the marks are
            // dropped first.
            MailActions.clearCache();
            MailActions.fetchBodies(Collections.singletonList(email), email.folder);
        }

        tvSubject.setText(email.subject);
        tvFrom.setText(getString(R.string.detail_from, contactText(email.fromName, email.fromAddress)));
        tvTo.setText(getString(R.string.detail_to, contactsText(email.toAddress)));
        tvCc.setText(getString(R.string.detail_cc, contactsText(email.cc)));
        // The Cc line is hidden for a null or empty list; To stays visible and simply shows an
        // empty list.
        tvCc.setVisibility(email.cc == null || email.cc.isEmpty() ? View.GONE : View.VISIBLE);
        tvDate.setText(email.date);
        // A body not fetched yet shows an empty page, which is replaced when the fetch writes the
        // body and the row is delivered again.
        webBody.loadDataWithBaseURL(null, email.body == null ? "" : email.body, "text/html", "UTF-8", null);
        showAttachments(email.attachments);
    }

    private static String contactText(String name, String address) {
        return TextUtils.isEmpty(name) ? address : name + " <" + address + ">";
    }

    /**
     * Formats each entry's name and address as contactText does and joins them with commas; a null
     * list gives an empty string.
     */
    private static String contactsText(List<AccountSignature> contacts) {
        List<String> texts = new ArrayList<>();
        if (contacts != null) {
            for (AccountSignature contact : contacts) {
                texts.add(contactText(contact.name, contact.address));
            }
        }
        return TextUtils.join(", ", texts);
    }

    private void showAttachments(List<Attachment> attachments) {
        // Rows are rebuilt from scratch on every call, so a redraw of the mail never leaves
        // duplicate rows.
        attachmentList.removeAllViews();
        // A null or empty list hides the section; an empty list then adds no rows.
        attachmentsView.setVisibility(attachments == null || attachments.isEmpty() ? View.GONE : View.VISIBLE);
        if (attachments == null) {
            return;
        }
        for (Attachment attachment : attachments) {
            TextView row = new TextView(this);
            row.setPadding(0, 12, 0, 12);
            row.setText(attachmentText(attachment));
            // The lambda keeps this row so that a finished download rewrites its own text with the
            // saved path.
            row.setOnClickListener(v -> download(attachment, row));
            attachmentList.addView(row);
        }
    }

    private static String attachmentText(Attachment attachment) {
        // Once a file is saved its local path appears on a second line under the name.
        return TextUtils.isEmpty(attachment.getLocalPath()) ? attachment.getName()
                : attachment.getName() + "\n" + attachment.getLocalPath();
    }

    private void download(Attachment attachment, TextView row) {
        // Uses the latest stored row of the mail, and the attachment name as the status label.
        MailActions.saveAttachment(mail, attachment, new StatusCallback<Attachment>(attachment.getName()) {
            @Override
            public void onComplete(Attachment result) {
                // The status line names the file and where it was saved.
                tvDownloadStatus.setText(getString(R.string.detail_download_saved, result.getName(), result.getLocalPath()));
                row.setText(attachmentText(result));
            }
        });
    }

    /**
     * The download methods take the mail's Message-ID and folder.
     */
    private void downloadAll() {
        // All attachments of the current row go in one request. The result list then replaces the
        // rows, so saved paths show under each name.
        MailActions.downloadAttachments(mail.messageId, mail.folder, mail.attachments,
                new StatusCallback<List<Attachment>>(getString(R.string.detail_attachments_all)) {
            @Override
            public void onComplete(List<Attachment> result) {
                // Counts only attachments that received a local path; with 3 of 4 saved, the
                // status reads 3 and 4.
                int saved = 0;
                for (Attachment attachment : result) {
                    if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                        saved++;
                    }
                }
                tvDownloadStatus.setText(getString(R.string.detail_download_saved_all, saved, result.size()));
                showAttachments(result);
            }
        });
    }

    /**
     * Shows a download's start, progress and failure in the status line; label names what is
     * downloaded.
     */
    private abstract class StatusCallback<T> implements AttachmentCallback<T> {

        private final String label;

        /**
         * The label is fixed per download, so the start and progress messages name the same thing.
         */
        StatusCallback(String label) {
            this.label = label;
        }

        @Override
        public void onStart() {
            tvDownloadStatus.setText(getString(R.string.detail_downloading, label));
        }

        @Override
        public void onProgress(Integer bytes) {
            // bytes is the running byte count, not a percentage.
            tvDownloadStatus.setText(getString(R.string.detail_download_progress, label, bytes));
        }

        @Override
        public void onError(String error) {
            // The failure text shows the error but not the label.
            tvDownloadStatus.setText(getString(R.string.detail_download_failed, error));
        }
    }
}
