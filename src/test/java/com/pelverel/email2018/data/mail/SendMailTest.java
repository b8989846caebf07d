/*
 * Drives sending, the outbox and drafts through DataManager's singleton calls inside Robolectric.
 * Each result is checked on three sides: what GreenMail stored for each user, read straight from
 * its managers; the rows EmailDao holds; and the ThreadState events EventBus delivers to this
 * test. The calls answer through callbacks on other threads, so the helpers poll with
 * TestUtil.idleUntil until a value arrives. A draft is tracked by syncWithServerState, which is 1
 * while it waits to reach the server and 2 once it is there, and by emailServerId, the Message-ID
 * of its server copy.
 */
package com.pelverel.email2018.data.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.store.StoredMessage;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.EmailDao;
import com.pelverel.email2018.data.local.EmailDatabase;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.Attachment;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.base.MailListType;
import com.pelverel.email2018.ui.base.ThreadState;
import com.pelverel.email2018.util.SyncTimes;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sending, the outbox and drafts through DataManager's public calls, against GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
    private TestMail mail;
    /**
     * Set only when a test replaces the stopped SMTPS server. This server is not one of
     * greenMail's own, so tearDown stops it itself and frees its port for the next test.
     */
    private SmtpServer restartedSmtps;
    /**
     * Synchronized because EventBus may call the subscriber on the posting thread, which need not
     * be the test thread.
     */
    private final List<ThreadState> states = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
        // Registered last, so states holds only events posted during the test body.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (restartedSmtps != null) restartedSmtps.stopService();
        mail.stop();
    }

    @Subscribe
    public void onThreadState(ThreadState state) {
        states.add(state);
    }

    @Test
    public void sentMailWithAttachmentReachesRecipientAndSentFolder() throws Exception {
        TestUtil.signIn();
        Email email = newMail("Report", "<p>Hello <b>friend</b></p>");
        email.attachments = notesAttachment();

        // The list type passed here shows up later as the ThreadState timestamp: LIST_MAIL gives
        // SyncTimes.LIST, and MAIL_DETAIL in the outbox test gives DETAIL.
        assertEquals(true, send(email, null, MailListType.LIST_MAIL.getCode()));

        List<StoredMessage> inbox = messages(TestMail.OTHER, "INBOX");
        assertEquals(1, inbox.size());
        MimeMessage received = parse(inbox.get(0));
        assertEquals("Report", received.getSubject());
        // The HTML body is the first part and the attachment the second; the Sent copy below is
        // compared only by Message-ID.
        Multipart parts = (Multipart) received.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("<p>Hello <b>friend</b></p>", parts.getBodyPart(0).getContent());
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        BodyPart attached = parts.getBodyPart(1);
        assertEquals(BodyPart.ATTACHMENT, attached.getDisposition());
        assertEquals("notes.txt", attached.getFileName());
        assertArrayEquals("attached notes".getBytes(StandardCharsets.UTF_8), readAll(attached));
        // The Sent copy may arrive after the success callback, so the test polls for it instead of
        // reading it at once.
        TestUtil.idleUntil(() -> messages(TestMail.USER, "Sent").size() == 1);
        StoredMessage sent = messages(TestMail.USER, "Sent").get(0);
        assertEquals(received.getMessageID(), sent.getMimeMessage().getMessageID());
        // GreenMail's stored messages take jakarta.mail flags, while parse() reads the mail with
        // javax.mail as the app does.
        assertTrue(sent.isSet(jakarta.mail.Flags.Flag.SEEN));
        // Exactly one event per send, and active is true for a success.
        assertEquals(1, states.size());
        assertTrue(states.get(0).active);
        assertEquals(SyncTimes.LIST, states.get(0).timestamp);

        // With the mail store closed the mail still goes out, only without a sent copy, and is not queued to go again.
        DataManager.getInstance().closeStore();
        // Waits for the disconnect to take effect, so the next send really runs without a store.
        TestUtil.idleUntil(() -> !DataManager.getInstance().isConnected());
        assertEquals(true, send(newMail("Again", "<p>again</p>"), null, MailListType.LIST_MAIL.getCode()));
        assertEquals(2, messages(TestMail.OTHER, "INBOX").size());
        assertEquals(0, dao().getEmailsByAccountAndFolder(TestMail.USER, "outbox").size());
    }

    @Test
    public void sendWithoutSmtpGoesToOutboxAndSendOutboxDeliversIt() throws Exception {
        TestUtil.signIn();
        // Only SMTPS on 465 is stopped, and the send below is expected to fail and leave the mail
        // queued.
        mail.greenMail.getSmtps().stopService();
        Email email = newMail("Later", "<p>Sent <i>later</i></p>");

        // A failure comes back as the error text rather than false, so send() returns it as a
        // String.
        assertTrue(String.valueOf(send(email, null, MailListType.MAIL_DETAIL.getCode())).startsWith("Send mail error"));

        List<Email> outbox = dao().getEmailsByAccountAndFolder(TestMail.USER, "outbox");
        assertEquals(1, outbox.size());
        assertEquals("Later", outbox.get(0).subject);
        // State 1 means kept locally to go later, and the snippet is the body with its tags
        // removed.
        assertEquals(1, outbox.get(0).syncWithServerState);
        assertEquals("Sent later", outbox.get(0).snippet.trim());
        assertEquals(0, messages(TestMail.OTHER, "INBOX").size());
        assertEquals(1, states.size());
        // A failed send posts one inactive event, carrying the DETAIL timestamp for MAIL_DETAIL.
        assertTrue(!states.get(0).active);
        assertEquals(SyncTimes.DETAIL, states.get(0).timestamp);

        // A new server built on the same setup and managers, so it listens on the same port and
        // delivers into the same mailboxes.
        restartedSmtps = new SmtpServer(mail.greenMail.getSmtps().getServerSetup(), mail.greenMail.getManagers());
        restartedSmtps.startService();
        // Waits up to ten seconds for the port to be served before the app connects.
        assertTrue(restartedSmtps.waitTillRunning(10_000));
        // The app must be connected before sendOutbox. sendOutbox gets no callback, so its outcome
        // is read from the server and the database.
        connect();
        DataManager.getInstance().sendOutbox(null);

        TestUtil.idleUntil(() -> messages(TestMail.USER, "Sent").size() == 1);
        assertEquals(0, dao().getEmailsByAccountAndFolder(TestMail.USER, "outbox").size());
        List<StoredMessage> inbox = messages(TestMail.OTHER, "INBOX");
        assertEquals(1, inbox.size());
        MimeMessage received = parse(inbox.get(0));
        assertEquals("Later", received.getSubject());
        assertEquals("<p>Sent <i>later</i></p>", ((Multipart) received.getContent()).getBodyPart(0).getContent());
    }

    @Test
    public void savedDraftIsOnServerUpdatedDraftReplacesItAndSendingRemovesIt() throws Exception {
        // Folder type 4 is the drafts folder, as SignInTest's folder lists show; its full name is
        // the folder key the local rows are stored under.
        String drafts = TestUtil.signIn().getFolderByType(4).fullName;
        // local-1 is the local id; the Message-ID of the server copy ends up in emailServerId.
        DataManager.getInstance().saveDraft(newDraft("local-1", "Plan", drafts), null, null);
        Email saved = awaitDraft("local-1", drafts, null);
        List<StoredMessage> onServer = messages(TestMail.USER, "Drafts");
        assertEquals(1, onServer.size());
        // The draft's server id must equal the Message-ID of the stored copy, and that copy
        // carries the DRAFT flag.
        assertEquals(saved.emailServerId, onServer.get(0).getMimeMessage().getMessageID());
        assertEquals("Plan", onServer.get(0).getMimeMessage().getSubject());
        assertTrue(onServer.get(0).isSet(jakarta.mail.Flags.Flag.DRAFT));

        saved.subject = "Plan v2";
        // Passing the old id to awaitDraft makes it wait for the replacement copy; the Drafts
        // folder must then still hold exactly one message, the new one.
        DataManager.getInstance().updateDraft(saved, null, null);
        Email updated = awaitDraft("local-1", drafts, saved.emailServerId);
        onServer = messages(TestMail.USER, "Drafts");
        assertEquals(1, onServer.size());
        assertEquals("Plan v2", onServer.get(0).getMimeMessage().getSubject());
        assertEquals(updated.emailServerId, onServer.get(0).getMimeMessage().getMessageID());

        // Sending with the draft as second argument must also remove that draft, both from the
        // server and from the database.
        assertEquals(true, send(newMail("Plan v2", "<p>draft body</p>"), updated, MailListType.LIST_MAIL.getCode()));
        // messages() leaves out copies flagged DELETED, so a removal counts here even before any
        // expunge.
        TestUtil.idleUntil(() -> messages(TestMail.USER, "Drafts").isEmpty());
        assertNull(dao().getEmailByIdAndFolder("local-1", drafts));
        assertEquals("Plan v2", messages(TestMail.OTHER, "INBOX").get(0).getMimeMessage().getSubject());
    }

    @Test
    public void draftsKeptPendingOfflineAreUploadedAndReplacedLater() throws Exception {
        String drafts = TestUtil.signIn().getFolderByType(4).fullName;
        DataManager.getInstance().saveDraft(newDraft("local-1", "Kept", drafts), null, null);
        Email kept = awaitDraft("local-1", drafts, null);
        String oldServerId = kept.emailServerId;

        // Offline from here, so both the new draft and the edit must stay pending in state 1.
        DataManager.getInstance().closeStore();
        TestUtil.idleUntil(() -> !DataManager.getInstance().isConnected());
        Email offline = newDraft("local-2", "Offline", drafts);
        offline.attachments = notesAttachment();
        DataManager.getInstance().saveDraft(offline, null, null);
        kept.subject = "Kept v2";
        DataManager.getInstance().updateDraft(kept, null, null);
        TestUtil.idleUntil(() -> pending("local-2", drafts) && pending("local-1", drafts));
        // The new draft never reached the server, so it has no server id; the edited one still
        // points at its old server copy.
        assertNull(dao().getEmailByIdAndFolder("local-2", drafts).emailServerId);
        assertEquals(oldServerId, dao().getEmailByIdAndFolder("local-1", drafts).emailServerId);

        connect();
        // The test expects uploadDrafts to bring up local-2, which had no server copy, and
        // replaceDrafts to replace local-1's old copy, so local-1's id must change; each call is
        // awaited before the next.
        DataManager.getInstance().uploadDrafts(null);
        Email uploaded = awaitDraft("local-2", drafts, null);
        DataManager.getInstance().replaceDrafts(null);
        Email replaced = awaitDraft("local-1", drafts, oldServerId);

        List<StoredMessage> onServer = messages(TestMail.USER, "Drafts");
        // Two copies in all: local-1's old copy is gone, and both the ids and the subjects must
        // match the two rows exactly.
        assertEquals(2, onServer.size());
        HashSet<String> ids = new HashSet<>();
        HashSet<String> subjects = new HashSet<>();
        for (StoredMessage m : onServer) {
            ids.add(m.getMimeMessage().getMessageID());
            subjects.add(m.getMimeMessage().getSubject());
        }
        assertEquals(new HashSet<>(List.of(uploaded.emailServerId, replaced.emailServerId)), ids);
        assertEquals(new HashSet<>(List.of("Offline", "Kept v2")), subjects);
        // Picks the uploaded copy by Message-ID to check that the attachment added while offline
        // made it to the server.
        MimeMessage uploadedCopy = parse(onServer.stream().filter(m -> uploaded.emailServerId.equals(messageId(m))).findFirst().get());
        BodyPart attached = ((Multipart) uploadedCopy.getContent()).getBodyPart(1);
        assertEquals("notes.txt", attached.getFileName());
        assertArrayEquals("attached notes".getBytes(StandardCharsets.UTF_8), readAll(attached));
    }

    /** A local file attached as notes.txt. */
    private static ArrayList<Attachment> notesAttachment() throws Exception {
        // Written into the app's cache directory, so the app reads real bytes from localPath.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "attached notes".getBytes(StandardCharsets.UTF_8));
        Attachment attachment = new Attachment();
        attachment.name = "notes.txt";
        attachment.localPath = file.getPath();
        // A mutable list, since it is assigned to an email's attachments.
        return new ArrayList<>(Collections.singletonList(attachment));
    }

    /**
     * Wraps the checked exception so the call can sit inside a stream filter.
     */
    private static String messageId(StoredMessage m) {
        try {
            return m.getMimeMessage().getMessageID();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Addressed from USER to OTHER, with no folder or local id.
     */
    private static Email newMail(String subject, String body) {
        Email email = new Email();
        email.fromAddress = TestMail.USER;
        email.toAddress = new ArrayList<>(Collections.singletonList(new AccountSignature(TestMail.OTHER)));
        email.subject = subject;
        email.body = body;
        return email;
    }

    /**
     * Adds what a stored draft needs: its local id as messageId, the drafts folder and the owning
     * account.
     */
    private static Email newDraft(String id, String subject, String folder) {
        Email draft = newMail(subject, "<p>draft body</p>");
        draft.messageId = id;
        draft.folder = folder;
        draft.accountEmail = TestMail.USER;
        return draft;
    }

    /** sendMail's result: true, or the error text passed to the callback. */
    private static Object send(Email email, Email draft, int listType) throws InterruptedException {
        // Holds either the Boolean or the error String, so polling for non-null ends on either
        // callback.
        AtomicReference<Object> result = new AtomicReference<>();
        DataManager.getInstance().sendMail(email, draft, listType, new ResultCallback<Boolean>() {
            @Override public void onSuccess(Boolean ok) { result.set(ok); }
            @Override public void onError(String error) { result.set(error); }
        }, null);
        TestUtil.idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static void connect() throws InterruptedException {
        AtomicReference<Boolean> connected = new AtomicReference<>();
        // connect reports a Boolean, and the helper fails the test unless it is true.
        DataManager.getInstance().connect(connected::set);
        TestUtil.idleUntil(() -> connected.get() != null);
        assertTrue(connected.get());
    }

    /** Waits until the local draft is on the server (state 2) under a server id other than oldServerId. */
    private static Email awaitDraft(String id, String folder, String oldServerId) throws InterruptedException {
        // Requiring a server id other than oldServerId lets the same helper wait for a first
        // upload (null) and for a replacement.
        TestUtil.idleUntil(() -> {
            Email row = dao().getEmailByIdAndFolder(id, folder);
            return row != null && row.syncWithServerState == 2 && row.emailServerId != null && !row.emailServerId.equals(oldServerId);
        });
        Email row = dao().getEmailByIdAndFolder(id, folder);
        assertNotEquals(oldServerId, row.emailServerId);
        return row;
    }

    /**
     * True while the row exists and waits in state 1.
     */
    private static boolean pending(String id, String folder) {
        Email row = dao().getEmailByIdAndFolder(id, folder);
        return row != null && row.syncWithServerState == 1;
    }

    private static EmailDao dao() {
        return EmailDatabase.getInstance().emailDao();
    }

    /**
     * Reads the user's folder straight from GreenMail's store, leaving out messages flagged
     * DELETED but not yet expunged.
     */
    private List<StoredMessage> messages(String user, String folder) {
        return mail.greenMail.getManagers().getImapHostManager()
                .getFolder(mail.greenMail.getManagers().getUserManager().getUser(user), folder).getMessages()
                .stream().filter(m -> !m.isSet(jakarta.mail.Flags.Flag.DELETED)).collect(Collectors.toList());
    }

    /** Reads a server message with the app's javax.mail, as the recipient's client would. */
    private static MimeMessage parse(StoredMessage message) throws Exception {
        // Writing the message out and parsing it again gives a javax.mail message with its own
        // content, apart from GreenMail's object.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.getMimeMessage().writeTo(raw);
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
    }

    private static byte[] readAll(BodyPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The data handler yields the decoded bytes, so they can be compared with the original
        // file contents.
        part.getDataHandler().writeTo(out);
        return out.toByteArray();
    }
}
