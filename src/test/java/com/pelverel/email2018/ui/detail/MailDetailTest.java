/*
 * Delivers mail from OTHER to USER over plain SMTP with javax.mail, then opens it in
 * MailDetailActivity under Robolectric. It checks the body the WebView got, the row stored for the
 * mail, and the attachment downloads. One test reaches the screen as a user does, by tapping the
 * row in MainActivity's list. The others store only the headers of a list sync and open the screen
 * by Intent, so the screen must fetch the body. Server state is read and changed through
 * GreenMail's managers, and stored rows are read through the DAO on a separate thread.
 */
package com.pelverel.email2018.ui.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.EmailDatabase;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.main.MainActivity;
import com.pelverel.email2018.util.AttachmentFiles;
import jakarta.mail.Flags;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MailDetailTest {
    private static final String SUBJECT = "Quarterly report";
    private static final String HTML = "<html><body><p>Numbers are <b>up</b> this quarter.</p></body></html>";
    /**
     * A non-ASCII file name, sent as an encoded word, so the download must save it under the
     * decoded name.
     */
    private static final String CHART = "Übersicht Q3.png";
    private TestMail mail;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void openFromListReadsBodyMarksSeenAndDownloadsAttachments() throws Exception {
        // Seeded random bytes: binary data that is the same on each run.
        byte[] pdf = bytes(1, 20000);
        byte[] png = bytes(2, 3000);
        // Sent before signing in, so the first list sync already finds it.
        sendHtmlMail(pdf, png);
        TestUtil.signIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AtomicReference<View> row = new AtomicReference<>();
        // Polls the list until one row has a visible text ending in ": " plus the subject.
        TestUtil.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (TestUtil.visibleTexts(list.getChildAt(i)).stream().anyMatch(t -> t.endsWith(": " + SUBJECT))) {
                    row.set(list.getChildAt(i));
                }
            }
            return row.get() != null;
        });
        row.get().performClick();
        // The click starts the detail screen, and its Intent is reused to build the activity so it
        // opens with the same extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MailDetailActivity.class.getName(), open.getComponent().getClassName());

        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, open).setup().get();
        View root = detail.getWindow().getDecorView();
        ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.web_detail_body));
        // The body loads asynchronously, so the test waits until the WebView's last
        // loadDataWithBaseURL holds the HTML.
        TestUtil.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null
                && web.getLastLoadDataWithBaseURL().data.contains("Numbers are <b>up</b>"));
        List<String> texts = TestUtil.visibleTexts(root);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(": " + SUBJECT)));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(": From: Friend <" + TestMail.OTHER + ">")));
        // The mark goes to the server and to the stored row side by side. Its full-row update may
        // blank a body that the list stored just before; the screen then fetches it once more.
        TestUtil.idleUntil(() -> serverMessage().isSet(Flags.Flag.SEEN) && !storedRow(open).isUnRead
                && storedRow(open).body.contains("Numbers are <b>up</b>"));
        Email stored = storedRow(open);
        assertTrue(stored.body, stored.body.contains("Numbers are <b>up</b>"));
        // The snippet is the HTML's text with the tags removed.
        assertEquals("Numbers are up this quarter.", stored.snippet);

        // One attachment: tap its row.
        ViewGroup rows = detail.findViewById(R.id.list_detail_attachments);
        // One row per attachment: report.pdf first, then the chart.
        assertEquals(2, rows.getChildCount());
        TextView status = detail.findViewById(R.id.tv_detail_download_status);
        File pdfFile = new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), "report.pdf"));
        // The chart is saved under its decoded name, not the encoded word it was sent with.
        File pngFile = new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), CHART));
        rows.getChildAt(0).performClick();
        TestUtil.idleUntil(() -> status.getText().toString().startsWith("report.pdf saved to "));
        assertArrayEquals(pdf, Files.readAllBytes(pdfFile.toPath()));
        // Tapping a row saves only that attachment.
        assertFalse(pngFile.exists());

        // All attachments: the screen's "Download all" button.
        assertTrue(pdfFile.delete());
        // The PDF was deleted first, so finding it again shows that Download all wrote it anew.
        detail.findViewById(R.id.btn_detail_download_all).performClick();
        TestUtil.idleUntil(() -> status.getText().toString().equals("2 of 2 attachments saved"));
        assertArrayEquals(pdf, Files.readAllBytes(pdfFile.toPath()));
        assertArrayEquals(png, Files.readAllBytes(pngFile.toPath()));
    }

    @Test
    public void openingAMailWhoseBodyIsNotStoredFetchesItsHtmlPart() throws Exception {
        // A plain and an HTML alternative; the test expects the HTML one to be shown and stored.
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(textPart("Numbers are up this quarter.", "text/plain; charset=utf-8"));
        alternative.addBodyPart(textPart(HTML, "text/html; charset=utf-8"));
        send(alternative);
        MailDetailActivity detail = openStoredHeaders();

        ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.web_detail_body));
        // Equality, not contains: the HTML part reaches the WebView exactly as sent.
        TestUtil.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.equals(HTML));
        Email stored = storedRow(detail.getIntent());
        // Opening the mail marks the row read.
        assertFalse(stored.isUnRead);
        assertEquals(HTML, stored.body);
    }

    @Test
    public void aPlainTextMailReachesSnippetAndScreenEscapedWithItsLineBreaks() throws Exception {
        MimeMultipart mixed = new MimeMultipart("mixed");
        // CRLF line breaks and angle brackets in plain text.
        mixed.addBodyPart(textPart("Squeeze two lemons.\r\nRegards,\r\nAnn <ann@example.com>", "text/plain; charset=utf-8"));
        send(mixed);
        MailDetailActivity detail = openStoredHeaders();

        ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.web_detail_body));
        TestUtil.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null && !web.getLastLoadDataWithBaseURL().data.isEmpty());
        // On screen the brackets are escaped and each CRLF becomes <br>; in the snippet line
        // breaks become spaces and the text stays unescaped.
        assertEquals("Squeeze two lemons.<br>Regards,<br>Ann &lt;ann@example.com&gt;", web.getLastLoadDataWithBaseURL().data);
        assertEquals("Squeeze two lemons. Regards, Ann <ann@example.com>", storedRow(detail.getIntent()).snippet);
    }

    @Test
    public void downloadsOfAMailGoneFromTheServerReportFailureAndWriteNothing() throws Exception {
        sendHtmlMail(bytes(1, 2000), bytes(2, 300));
        MailDetailActivity detail = openStoredHeaders();
        ViewGroup rows = detail.findViewById(R.id.list_detail_attachments);
        // Waits until both attachment rows exist and the body is stored, so that only the
        // downloads still need the server.
        TestUtil.idleUntil(() -> rows.getChildCount() == 2 && !storedRow(detail.getIntent()).body.isEmpty());
        MailFolder inbox = inbox();
        // Flagging and expunging removes the message from the server while the screen is open.
        inbox.getMessages().get(0).setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();

        TextView status = detail.findViewById(R.id.tv_detail_download_status);
        rows.getChildAt(0).performClick();
        TestUtil.idleUntil(() -> status.getText().toString().startsWith("Download failed: "));
        detail.findViewById(R.id.btn_detail_download_all).performClick();
        // Download all counts its failures: none of the two is saved and no file is written.
        TestUtil.idleUntil(() -> status.getText().toString().equals("0 of 2 attachments saved"));
        assertFalse(new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), "report.pdf")).exists());
        assertFalse(new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), CHART)).exists());
    }

    /** Stores the inbox's headers as a list sync does (no body fetched) and opens the first mail's screen. */
    private static MailDetailActivity openStoredHeaders() throws Exception {
        // Only the first mail of the page is opened; each test here sends just one.
        Account account = TestUtil.signIn();
        AtomicReference<List<Email>> page = new AtomicReference<>();
        DataManager.getInstance().getEmailsFromServer(account.getPrimaryFolder(), 0, 20, account, false, new ResultCallback<List<Email>>() {
            @Override public void onSuccess(List<Email> emails) { page.set(emails); }
        });
        TestUtil.idleUntil(() -> page.get() != null);
        Email header = page.get().get(0);
        // The row appears later than this call, hence the wait for it below.
        EmailRepository.getInstance().saveEmails(page.get());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailDetailActivity.class)
                .putExtra(MailDetailActivity.EXTRA_EMAIL_ID, header.messageId)
                .putExtra(MailDetailActivity.EXTRA_OWNER, header.accountEmail);
        TestUtil.idleUntil(() -> storedRow(open) != null);
        // A row built from headers alone has an empty body, which the screen must fill.
        assertEquals("", storedRow(open).body);
        return Robolectric.buildActivity(MailDetailActivity.class, open).setup().get();
    }

    /**
     * Seeded, so the same bytes come out on each run.
     */
    private static byte[] bytes(long seed, int size) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static void sendHtmlMail(byte[] pdf, byte[] png) throws Exception {
        MimeMultipart mixed = new MimeMultipart("mixed");
        mixed.addBodyPart(textPart(HTML, "text/html; charset=utf-8"));
        mixed.addBodyPart(attachment("report.pdf", "application/pdf", pdf));
        // Named as many clients send non-ASCII names: an RFC 2047 encoded word.
        mixed.addBodyPart(attachment(MimeUtility.encodeText(CHART, "UTF-8", "B"), "image/png", png));
        send(mixed);
    }

    /**
     * Plain SMTP on 587 without login, from OTHER (shown as Friend) to USER, with SUBJECT.
     */
    private static void send(MimeMultipart content) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", "587");
        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(new InternetAddress(TestMail.OTHER, "Friend"));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(TestMail.USER));
        msg.setSubject(SUBJECT);
        msg.setContent(content);
        Transport.send(msg);
    }

    /**
     * The content type carries the charset, so non-ASCII text is encoded with it.
     */
    private static MimeBodyPart textPart(String text, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(text, type);
        return part;
    }

    private static MimeBodyPart attachment(String name, String type, byte[] data) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // ByteArrayDataSource keeps the bytes together with their type, and the disposition marks
        // the part as an attachment.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        part.setFileName(name);
        part.setDisposition(Part.ATTACHMENT);
        return part;
    }

    /**
     * Wraps checked exceptions so the call can be used inside polling lambdas.
     */
    private MailFolder inbox() {
        try {
            return mail.greenMail.getManagers().getImapHostManager()
                    .getInbox(mail.greenMail.getManagers().getUserManager().getUser(TestMail.USER));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The first inbox message; each test here delivers only one.
     */
    private StoredMessage serverMessage() {
        return inbox().getMessages().get(0);
    }

    /**
     * Looks up the row for the Intent's email id in INBOX on a new thread and waits for that
     * thread to finish; it returns null while the row is not yet stored.
     */
    private static Email storedRow(Intent open) {
        AtomicReference<Email> row = new AtomicReference<>();
        Thread t = new Thread(() -> row.set(EmailDatabase.getInstance().emailDao()
                .getEmailByIdAndFolder(open.getStringExtra(MailDetailActivity.EXTRA_EMAIL_ID), "INBOX")));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return row.get();
    }
}
