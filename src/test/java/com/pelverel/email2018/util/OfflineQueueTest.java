/*
 * Runs the offline queue end to end against a GreenMail server started for each test. Mails are
 * seeded and synced, then the server and the shadowed network go down while a flag, a move and a
 * delete are made through MailActionHelper. The test checks that these become queued EmailAction
 * and EmailDelete rows. It checks that a reconnect made while the server is still down keeps them,
 * and that restarting the server and reporting the network back empties the queue and changes the
 * server folders. The helpers read GreenMail folders directly and the app's rows through
 * EmailDatabase.
 */
package com.pelverel.email2018.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.EmailDatabase;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.ActionType;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.model.EmailAction;
import com.pelverel.email2018.data.model.EmailDelete;
import com.pelverel.email2018.ui.main.MainActivity;
import com.pelverel.email2018.ui.main.action.MailActionHelper;
import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The offline queue: flag, move and delete while the mail server is down are stored as EmailAction / EmailDelete
 * rows; the connectivity broadcast that reports the network back makes the running screen replay them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    /**
     * The Message-IDs are fixed because deliverAll seeds the restarted server again, and the
     * queued rows can only match the new server copies by these same ids.
     */
    private static final String FLAG_ID = "<flag@offline.test>";
    private static final String MOVE_ID = "<move@offline.test>";
    private static final String DELETE_ID = "<delete@offline.test>";
    private TestMail mail;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
    }

    @After
    public void tearDown() {
        // This stops whichever server the field holds at the end; the test reassigns it, so the
        // restarted server is stopped here and the first one was already stopped inside the test.
        mail.stop();
    }

    @Test
    public void actionsTakenOfflineReachTheServerWhenTheConnectionReturns() throws Exception {
        deliverAll();
        Account account = TestUtil.signIn();
        String inbox = account.getInboxFolder(), trash = account.getTrashFolder(), spam = account.getSpamFolder();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits for the first sync so that local() gives the Email rows that act needs,
        // not null.
        TestUtil.idleUntil(() -> local(inbox, FLAG_ID) != null && local(inbox, MOVE_ID) != null);
        // The delete target is only waited for after this folder has been opened from the folders
        // menu.
        shadowOf(activity).clickMenuItem(R.id.action_folders);
        TestUtil.pickFolder(account.getFolderByType(5).name);
        TestUtil.idleUntil(() -> local(trash, DELETE_ID) != null);

        // The server stops first and the network is then reported down, so the actions below
        // cannot reach the server and must be queued.
        mail.stop();
        setNetwork(activity, false);
        View root = activity.findViewById(android.R.id.content);
        act(activity, root, 3, local(inbox, FLAG_ID));
        act(activity, root, 2, local(inbox, MOVE_ID));
        ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView(); // FolderSelector: pick the spam folder
        for (int i = 0; i < folders.getCount(); i++) {
            // The entry is matched by its text; if no entry equals the folder name, nothing is
            // clicked and the targetFolder assertion fails.
            if (folders.getItemAtPosition(i).equals(account.getFolderByType(3).name)) folders.performItemClick(null, i, i);
        }
        MailActionHelper.dismissSnackbar(); // the undo snackbar goes: the move is final (as when the list pauses)
        act(activity, root, 5, local(trash, DELETE_ID));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // confirm
        // Idling runs the work of the confirm click before the delete's snackbar is dismissed as
        // final.
        shadowOf(Looper.getMainLooper()).idle();
        MailActionHelper.dismissSnackbar();
        // The rows may appear only after later looper work, so the test polls instead of asserting
        // at once.
        TestUtil.idleUntil(() -> actions().size() == 2 && deletes().size() == 1);
        // The test expects the rows back in the order they were queued: flag first, then move.
        EmailAction flag = actions().get(0), move = actions().get(1);
        assertEquals(FLAG_ID, flag.emailId);
        assertEquals(ActionType.MASK.getCode(), flag.actionType);
        assertTrue(flag.flagged);
        assertEquals(MOVE_ID, move.emailId);
        assertEquals(ActionType.MOVE.getCode(), move.actionType);
        assertEquals(inbox, move.sourceFolder);
        assertEquals(spam, move.targetFolder);
        assertEquals(DELETE_ID, deletes().get(0).emailId);
        assertEquals(trash, deletes().get(0).folder);

        // The network returns before the server does: the reconnect fails and the rows wait for the next return.
        setNetwork(activity, true);
        // The value stays null until the callback answers, which tells "no answer yet" apart from
        // a failed connect (false).
        AtomicReference<Boolean> reconnected = new AtomicReference<>();
        DataManager.getInstance().connect(reconnected::set);
        TestUtil.idleUntil(() -> reconnected.get() != null);
        assertFalse(reconnected.get());
        assertEquals(2, actions().size());
        assertEquals(1, deletes().size());
        // The network is reported down again, so the next report is a fresh return, made once the
        // new server holds the mails.
        setNetwork(activity, false);

        // A new server replaces the stopped one, and the same three mails are delivered again so
        // the queued ids exist on it.
        mail = new TestMail().start();
        deliverAll();
        setNetwork(activity, true);
        TestUtil.idleUntil(() -> actions().isEmpty() && deletes().isEmpty());
        assertTrue(onServer(inbox, FLAG_ID).isSet(Flags.Flag.FLAGGED));
        assertNull(onServer(inbox, MOVE_ID));
        assertNotNull(onServer(spam, MOVE_ID));
        assertNull(onServer(trash, DELETE_ID));
    }

    /** The same mails on every server start: two in the inbox, one in the trash, with fixed Message-IDs. */
    private void deliverAll() throws Exception {
        deliver("INBOX", FLAG_ID, "Flag me");
        deliver("INBOX", MOVE_ID, "Move me");
        deliver("Trash", DELETE_ID, "Delete me");
    }

    private void deliver(String folder, String messageId, String subject) throws Exception {
        String raw = "Message-ID: " + messageId + "\r\nFrom: " + TestMail.OTHER + "\r\nTo: " + TestMail.USER
                + "\r\nSubject: " + subject + "\r\nDate: Mon, 1 Oct 2018 10:00:00 +0000\r\n\r\nHello\r\n";
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));
        // The mails are appended with no flags, so a FLAGGED flag at the end can only come from
        // the replayed action.
        imapFolder(folder).appendMessage(message, new Flags(), new Date());
    }

    private MailFolder imapFolder(String name) throws Exception {
        ImapHostManager host = mail.greenMail.getManagers().getImapHostManager();
        GreenMailUser user = mail.greenMail.getManagers().getUserManager().getUser(TestMail.USER);
        // The inbox is fetched on its own path, matched without regard to case; every other folder
        // is looked up by the name given.
        return name.equalsIgnoreCase("INBOX") ? host.getInbox(user) : host.getFolder(user, name);
    }

    /**
     * The scan is linear and gives null when the id is absent, which the assertNull checks rely
     * on.
     */
    private StoredMessage onServer(String folder, String messageId) throws Exception {
        for (StoredMessage m : imapFolder(folder).getMessages()) {
            if (messageId.equals(m.getMimeMessage().getMessageID())) return m;
        }
        return null;
    }

    private static Email local(String folder, String messageId) {
        return EmailDatabase.getInstance().emailDao().getEmailByIdAndFolder(messageId, folder);
    }

    private static List<EmailAction> actions() {
        return EmailDatabase.getInstance().emailActionDao().findByAccountEmail(TestMail.USER);
    }

    private static List<EmailDelete> deletes() {
        return EmailDatabase.getInstance().emailDeleteDao().findByAccountEmail(TestMail.USER);
    }

    /** A tap on an action of the list's action mode; taps closer than 500 ms are dropped by the helper. */
    private static void act(MainActivity activity, View root, int action, Email email) throws InterruptedException {
        // A real 600 ms sleep keeps each tap out of the 500 ms window after the previous one, even
        // for the first tap after setup.
        Thread.sleep(600);
        MailActionHelper.performAction(activity, activity.getSupportFragmentManager(), root, action,
                Collections.singletonList(email), new MailActionHelper.ActionCallback() { });
        // Idling runs the posted work, so any dialog or snackbar the action opens exists before
        // the caller reaches for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's network goes down or comes back: ConnectivityManager reports it and CONNECTIVITY_ACTION is sent. */
    private static void setNetwork(MainActivity activity, boolean connected) {
        // The network is always marked available; only the state and the connected flag follow the
        // argument.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // Both the application's and the activity's ConnectivityManager shadows are set, so the
        // app sees the same state through either context.
        for (Context c : new Context[]{RuntimeEnvironment.getApplication(), activity}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        }
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
