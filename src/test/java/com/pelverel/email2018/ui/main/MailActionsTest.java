/*
 * Drives MainActivity against a local GreenMail server to check actions on selected mail. Each
 * test long-presses rows, taps an action-mode item and answers any confirm dialog. It then
 * compares three views of the same mail: the list's rows, the local Email table and the server
 * folder's messages. setUp resets the app, starts the server, creates Archive, appends three mails
 * with increasing sent times, signs in and waits until all three are listed, so every test starts
 * from the same state. Background server work and snackbar timeouts meet on the main looper, so
 * the helpers alternate real sleeps with idling the Robolectric looper.
 */
package com.pelverel.email2018.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.EmailDatabase;
import io.paperdb.Paper;
import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Actions on mail selected in MainActivity's list (long press, action-mode items, dialogs, undo snackbar),
 * checked in the database, on the screen and on GreenMail. The inbox holds Alpha, Beta and Gamma, all unread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h900dp") // wide enough for all five action-mode items
public class MailActionsTest {
    /**
     * Started in setUp and stopped in tearDown; its greenMail field reaches the server's user and
     * folder managers for the server-side helpers.
     */
    private TestMail mail;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
        // Archive must exist on the server before the app signs in, so the move test has a target
        // folder to pick.
        mail.greenMail.getManagers().getImapHostManager().createMailbox(user(), "Archive");
        // The minute offsets give Alpha, Beta and Gamma distinct sent dates, one minute apart in
        // that order.
        put("Alpha", 1);
        put("Beta", 2);
        put("Gamma", 3);
        // Sign-in comes before the activity is built, and awaitListed then holds every test back
        // until the first sync shows all three rows.
        TestUtil.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitListed("Alpha", "Beta", "Gamma");
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void markTwoReadAndOneFlaggedChangesTheirFlagsOnTheServer() throws Exception {
        // Loading the list (and the bodies behind its snippets) leaves the mail unread on the server.
        TestUtil.idleUntil(() -> !text(row("Alpha"), R.id.tv_snippet).isEmpty() && !text(row("Gamma"), R.id.tv_snippet).isEmpty());
        // settle gives late body fetches about a second to finish, so a SEEN flag set by them
        // would already show in the check below.
        settle();
        assertFalse(hasFlag("INBOX", "Alpha", Flags.Flag.SEEN) || hasFlag("INBOX", "Beta", Flags.Flag.SEEN));

        longPress("Alpha");
        // With the action mode on, this click adds Beta to the selection, so the read action below
        // covers two mails.
        row("Beta").performClick();
        clickAction(R.id.action_read);
        // The flags change on the server in the background, so the test polls until both are SEEN;
        // Gamma was never selected and must stay unread.
        TestUtil.idleUntil(() -> hasFlag("INBOX", "Alpha", Flags.Flag.SEEN) && hasFlag("INBOX", "Beta", Flags.Flag.SEEN));
        assertFalse(hasFlag("INBOX", "Gamma", Flags.Flag.SEEN));
        TestUtil.idleUntil(() -> !unreadDot("Alpha") && !unreadDot("Beta"));
        assertTrue(unreadDot("Gamma"));
        // The local table must agree with the screen: only Gamma still has isUnRead = 1.
        assertEquals(Arrays.asList("Gamma"), stored("INBOX", "isUnRead = 1"));

        // The earlier action mode has ended, so this long press selects Gamma alone, which the
        // Alpha check below confirms.
        longPress("Gamma");
        clickAction(R.id.action_flag);
        TestUtil.idleUntil(() -> hasFlag("INBOX", "Gamma", Flags.Flag.FLAGGED));
        assertFalse(hasFlag("INBOX", "Alpha", Flags.Flag.FLAGGED));
        TestUtil.idleUntil(() -> row("Gamma").findViewById(R.id.iv_flag).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Gamma"), stored("INBOX", "isFlagged = 1"));
    }

    @Test
    public void moveIsLocalAtOnceOnTheServerAfterTheSnackbarAndUndoRestores() throws Exception {
        longPress("Alpha");
        clickAction(R.id.action_move);
        TestUtil.pickFolder("Archive");
        awaitListed("Beta", "Gamma");
        // The move is applied locally at once, yet the server still holds all three mails in INBOX
        // until the snackbar commits.
        assertEquals(Arrays.asList("Alpha"), stored("Archive", null));
        assertTrue(shownTexts().contains("Moved to Archive"));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), onServer("INBOX"));

        // Letting the snackbar time out commits the move; only then does the server's Archive
        // receive Alpha.
        commitSnackbar();
        TestUtil.idleUntil(() -> onServer("Archive").equals(Arrays.asList("Alpha")));
        assertEquals(Arrays.asList("Beta", "Gamma"), onServer("INBOX"));

        longPress("Beta");
        clickAction(R.id.action_move);
        TestUtil.pickFolder("Archive");
        awaitListed("Gamma");
        // Undo inside the snackbar window brings Beta back locally, and the later commit must
        // leave the server untouched.
        undo();
        awaitListed("Beta", "Gamma");
        TestUtil.idleUntil(() -> stored("Archive", null).equals(Arrays.asList("Alpha")));
        commitSnackbar();
        // settle gives any server call the undone move might still trigger time to run before the
        // server folders are compared.
        settle();
        assertEquals(Arrays.asList("Beta", "Gamma"), onServer("INBOX"));
        assertEquals(Arrays.asList("Alpha"), onServer("Archive"));
    }

    @Test
    public void spamAfterConfirmMovesToSpamAndNotSpamBringsItBack() throws Exception {
        longPress("Alpha");
        clickAction(R.id.action_unlike);
        // The spam action always asks first; outside the Spam folder its positive button reads
        // Spam.
        confirm("Spam", false);
        // Unlike move and delete here, the spam move reaches the server without waiting for a
        // snackbar timeout.
        TestUtil.idleUntil(() -> onServer("Spam").equals(Arrays.asList("Alpha")));
        assertEquals(Arrays.asList("Beta", "Gamma"), onServer("INBOX"));
        awaitListed("Beta", "Gamma");
        assertEquals(Arrays.asList("Alpha"), stored("Spam", null));

        // Straight away: the app opened the server's Spam folder empty for the move, and within a second its count stays 0.
        shadowOf(activity).clickMenuItem(R.id.action_folders);
        TestUtil.pickFolder("Spam");
        awaitListed("Alpha");
        longPress("Alpha");
        clickAction(R.id.action_unlike);
        // Inside Spam the same item turns into Not spam and sends the mail back to INBOX.
        confirm("Not spam", false);
        TestUtil.idleUntil(() -> onServer("INBOX").equals(Arrays.asList("Alpha", "Beta", "Gamma")));
        assertEquals(Collections.emptyList(), onServer("Spam"));
        // No arguments means waiting for the Spam list to become empty.
        awaitListed();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), stored("INBOX", null));
    }

    @Test
    public void deleteMovesToTrashAndInTrashDeletesForGoodWithoutAskingAgain() throws Exception {
        longPress("Alpha");
        clickAction(R.id.action_delete);
        // Ticking don't ask again stores a key in Paper, checked below, which suppresses the
        // dialog the next time.
        confirm("Delete", true);
        awaitListed("Beta", "Gamma");
        // Delete moves Alpha into the local Trash at once; the server follows only after the
        // snackbar commits.
        assertEquals(Arrays.asList("Alpha"), stored("Trash", null));
        commitSnackbar();
        TestUtil.idleUntil(() -> onServer("Trash").equals(Arrays.asList("Alpha")));
        assertEquals(Arrays.asList("Beta", "Gamma"), onServer("INBOX"));
        assertTrue(Paper.book().contains("KEY_DONT_ASK_CONFIRM_DELETE"));

        shadowOf(activity).clickMenuItem(R.id.action_folders);
        TestUtil.pickFolder("Trash");
        awaitListed("Alpha");
        longPress("Alpha");
        clickAction(R.id.action_delete);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "don't ask again": no dialog this time
        // Deleting inside Trash drops the local row at once, while the server keeps Alpha until
        // the commit; after it, onServer no longer counts the message because it is flagged
        // DELETED.
        awaitListed();
        assertEquals(Collections.emptyList(), stored("Trash", null));
        assertEquals(Arrays.asList("Alpha"), onServer("Trash"));
        commitSnackbar();
        TestUtil.idleUntil(() -> onServer("Trash").isEmpty());
        assertEquals(Arrays.asList("Beta", "Gamma"), onServer("INBOX"));
    }

    // ---- app side

    /** Long press on a row: selects it and starts the action mode (its bar fades in). */
    private void longPress(String subject) {
        // performLongClick returns true only when a listener consumed the press, so false means
        // the row ignored it.
        assertTrue(row(subject).performLongClick());
        // Half a second of looper time lets the action-mode bar fade in before any item is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Clicks an item of the action bar's action mode; MailActionHelper ignores actions less than 500 ms apart. */
    private void clickAction(int id) throws InterruptedException {
        // A real 550 ms sleep, not a looper idle, puts this click past the 500 ms gap since the
        // previous action.
        Thread.sleep(550);
        // The search starts at the decor view because action-mode items sit in the bar, outside
        // the list.
        View item = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("action item not shown", item);
        // isShown needs the item and all its parents visible; the wide screen qualifier keeps all
        // five items in the bar.
        assertTrue(item.isShown());
        item.performClick();
        idle();
    }

    /** Presses the confirm dialog's positive button (its label checked), first ticking "don't ask again" if asked. */
    private void confirm(String button, boolean dontAskAgain) {
        // Assumes the newest dialog is the one opened by the preceding clickAction.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        if (dontAskAgain) dialog.findViewById(R.id.cb_dont_ask_again).performClick();
        // The label tells which dialog opened, for example Spam versus Not spam for the same
        // action item.
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Lets the undo snackbar time out (LENGTH_LONG), which commits the action. */
    private void commitSnackbar() {
        // Five seconds of looper time outlasts LENGTH_LONG, so the snackbar's dismissal runs and
        // the pending action commits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void undo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // snackbar slides in
        // The Undo button is found by its visible text anywhere in the window, because the
        // snackbar is not part of the list.
        View undo = find(activity.getWindow().getDecorView(), "Undo");
        assertNotNull("no Undo on screen", undo);
        undo.performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first shown TextView with exactly this text, or null if
     * no view in the subtree matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    private List<String> shownTexts() {
        List<String> out = new ArrayList<>();
        // Each entry from visibleTexts carries a prefix ending in ': '; only the part after the
        // first such separator is kept.
        for (String t : TestUtil.visibleTexts(activity.getWindow().getDecorView())) out.add(t.substring(t.indexOf(": ") + 2));
        return out;
    }

    /**
     * Only rows the RecyclerView has laid out are searched, so a row scrolled off screen fails
     * like a missing one, and the error lists what is shown.
     */
    private View row(String subject) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without a tv_subject view are skipped rather than failing the lookup.
            if (row.findViewById(R.id.tv_subject) != null && text(row, R.id.tv_subject).equals(subject)) return row;
        }
        throw new AssertionError("no row " + subject + " in " + listed());
    }

    private boolean unreadDot(String subject) {
        return row(subject).findViewById(R.id.iv_unread).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        CharSequence t = ((TextView) row.findViewById(id)).getText();
        // A null text reads as an empty string, so the snippet waits can test isEmpty safely.
        return t == null ? "" : t.toString();
    }

    /** Subjects of the list's rows, sorted. */
    private List<String> listed() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_subject) != null) out.add(text(list.getChildAt(i), R.id.tv_subject));
        }
        // Sorting makes the comparison independent of list order, so callers pass subjects
        // alphabetically.
        Collections.sort(out);
        return out;
    }

    private void awaitListed(String... subjects) throws InterruptedException {
        try {
            // Polls until the sorted subjects equal the arguments; an empty argument list waits
            // for an empty list.
            TestUtil.idleUntil(() -> listed().equals(Arrays.asList(subjects)));
        } catch (AssertionError e) {
            // On timeout the comparison is repeated as assertEquals, so the failure shows the
            // expected and the actual subjects.
            assertEquals(Arrays.asList(subjects), listed());
        }
    }

    /** Subjects of the account's rows in a local folder (narrowed by an SQL condition), sorted. */
    private static List<String> stored(String folder, String where) {
        List<String> out = new ArrayList<>();
        // Account and folder go in as bind arguments, while where is appended as raw SQL; null
        // adds no condition.
        try (Cursor c = EmailDatabase.getInstance().query("SELECT subject FROM Email WHERE accountEmail = ? AND folderName = ?"
                + (where == null ? "" : " AND " + where) + " ORDER BY subject", new Object[]{TestMail.USER, folder})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    // ---- server side

    private GreenMailUser user() {
        return mail.greenMail.getManagers().getUserManager().getUser(TestMail.USER);
    }

    private MailFolder serverFolder(String name) {
        try {
            // INBOX comes from getInbox, any other name from getFolder; checked exceptions are
            // rethrown unchecked so the helpers can run inside idleUntil lambdas.
            return name.equals("INBOX") ? mail.greenMail.getManagers().getImapHostManager().getInbox(user())
                    : mail.greenMail.getManagers().getImapHostManager().getFolder(user(), name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void put(String subject, int minute) throws Exception {
        MimeMessage msg = GreenMailUtil.createTextEmail(TestMail.USER, TestMail.OTHER, subject, "About " + subject,
                mail.greenMail.getSmtp().getServerSetup());
        // Sent date is a fixed base plus the given number of minutes.
        msg.setSentDate(new Date(1_700_000_000_000L + minute * 60_000L));
        msg.saveChanges();
        // Appended with empty Flags, so every mail starts unread and unflagged.
        serverFolder("INBOX").appendMessage(msg, new Flags(), msg.getSentDate());
    }

    /** Subjects of the (not deleted) messages in a server folder, sorted. */
    private List<String> onServer(String folder) {
        List<String> out = new ArrayList<>();
        try {
            for (StoredMessage m : serverFolder(folder).getMessages()) {
                // Messages flagged DELETED but not yet expunged are left out, so a permanent
                // delete counts as gone once that flag is set.
                if (!m.getFlags().contains(Flags.Flag.DELETED)) out.add(m.getMimeMessage().getSubject());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(out);
        return out;
    }

    private boolean hasFlag(String folder, String subject, Flags.Flag flag) {
        try {
            for (StoredMessage m : serverFolder(folder).getMessages()) {
                // Reports the flag of the first message with that subject; a subject missing from
                // the folder raises AssertionError.
                if (subject.equals(m.getMimeMessage().getSubject())) return m.getFlags().contains(flag);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no " + subject + " in " + folder);
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives background work (body fetches, server calls) time to finish. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 50 ms sleep and a looper idle give background threads about a second,
        // draining what they post back to the main thread.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
