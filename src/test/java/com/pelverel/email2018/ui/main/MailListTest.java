/*
 * Checks how MainActivity syncs a server folder in pages and draws each row. setUp fills the
 * server inbox with twenty mails whose flags, attachment, sender form and missing subject depend
 * on their number. Each test calls launch to sign in and build the activity, waits for the rows,
 * then compares them with expected strings. row binds a fresh view holder for any adapter position
 * and renders it as one pipe-separated line, so the checks do not depend on which rows are laid
 * out. put and markSeen change the server directly to mimic mail that arrives or is read
 * elsewhere, and pullToRefresh calls the layout's listener by reflection.
 */
package com.pelverel.email2018.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.EmailDatabase;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.model.AccountSignature;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * MainActivity + MailFragment sync the selected folder from GreenMail and list it. The inbox holds mails
 * 1..20 (sent on 2024-03-02 .. 2024-03-21, arriving in that order): every third one seen, 4 flagged, 2 with an
 * attachment, 17 without subject, 1 from "Alice Example" and 19 from her bare address.
 */
@RunWith(RobolectricTestRunner.class)
public class MailListTest {
    private static final long MAR_1_NOON = 1709294400000L; // 2024-03-01 12:00 UTC

    private TestMail mail;
    private MainActivity activity;
    /**
     * Set by launch; every test calls launch before touching the list or the adapter.
     */
    private RecyclerView list;
    private MailAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
        for (int n = 1; n <= 20; n++) {
            // Mails 1 and 19 share a sender address, but only mail 1 carries a display name, so a
            // refresh can later show the stored name on 19.
            String from = n == 1 ? "Alice Example <alice@example.org>" : n == 19 ? "alice@example.org" : "Sender " + n + " <sender" + n + "@example.org>";
            // n % 3 == 0 marks mails 3, 6, 9, 12, 15 and 18 as seen.
            put("INBOX", n, from, n == 17 ? null : "Subject " + n, n % 3 == 0, n == 4, n == 2);
        }
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void listShowsNewestPageThenLoadsMoreAndRefreshes() throws Exception {
        launch();
        // The first page holds the fifteen newest mails, 20 down to 6.
        awaitSubjects(range(20, 6));
        // Snippets arrive after the list, from a body fetch, so the test waits on the first four
        // rows only.
        TestUtil.idleUntil(() -> snippetsShown(4));
        assertEquals("Sender 20 | Subject 20 | Body of mail 20 | 3/21/24 | unread", row(0));
        assertEquals("alice@example.org | Subject 19 | Body of mail 19 | 3/20/24 | unread", row(1));
        assertEquals("Sender 18 | Subject 18 | Body of mail 18 | 3/19/24", row(2));
        // Mail 17 has no subject, so its subject field is empty between the separators.
        assertEquals("Sender 17 |  | Body of mail 17 | 3/18/24 | unread", row(3));
        assertTrue(TestUtil.visibleTexts(list).stream().anyMatch(t -> t.endsWith(": Subject 20")));
        assertFalse(swipe().isRefreshing());

        // Scrolling to the end loads the next page: the 5 oldest, the last one closing the list.
        list.scrollToPosition(adapter.getItemCount() - 1);
        // The second page adds the five oldest, bringing the list to all twenty.
        awaitSubjects(range(20, 1));
        TestUtil.idleUntil(() -> snippetsShown(20));
        assertEquals("Sender 4 | Subject 4 | Body of mail 4 | 3/5/24 | unread | flagged", row(16));
        // Mail 1 is the last row, and its row also holds the end-of-list note.
        assertEquals("Alice Example | Subject 1 | Body of mail 1 | 3/2/24 | unread | end", row(19));
        // Listing mail 1 stored its sender's display name as a contact.
        assertEquals("Alice Example", contactName("alice@example.org"));

        // A new mail and a mail read elsewhere; pull to refresh shows both, and 19 now has the stored name.
        put("INBOX", 21, "Sender 21 <sender21@example.org>", "Subject 21", false, false, false);
        markSeen(20);
        list.scrollToPosition(0);
        Thread.sleep(1100); // JavaMail asks an open folder for news (NOOP) only when it was idle for 1 s
        pullToRefresh();
        awaitSubjects(range(21, 1));
        TestUtil.idleUntil(() -> !swipe().isRefreshing() && snippetsShown(3));
        assertEquals("Sender 21 | Subject 21 | Body of mail 21 | 3/22/24 | unread", row(0));
        assertEquals("Sender 20 | Subject 20 | Body of mail 20 | 3/21/24", row(1));
        // Mail 19 now shows the contact name stored from mail 1, since both share that address.
        assertEquals("Alice Example | Subject 19 | Body of mail 19 | 3/20/24 | unread", row(2));
    }

    @Test
    public void failedPageShowsRetryRowAndRetryLoadsIt() throws Exception {
        launch();
        awaitSubjects(range(20, 6));
        // Closing the store stands for a lost connection; the test waits until DataManager reports
        // it disconnected before scrolling.
        DataManager.getInstance().closeStore(); // the connection is lost
        TestUtil.idleUntil(() -> !DataManager.getInstance().isConnected());

        list.scrollToPosition(adapter.getItemCount() - 1);
        // The failed page shows up as one row whose TextView holds the retry text, which row
        // renders as '? | (text)'.
        TestUtil.idleUntil(() -> row(adapter.getItemCount() - 1).equals("? | (" + activity.getString(R.string.list_load_failed_retry) + ")"));
        list.scrollToPosition(adapter.getItemCount() - 1);
        // Position 15 is the retry row, right after the fifteen mails of the first page; the
        // second scroll brings it into view.
        TestUtil.idleUntil(() -> list.findViewHolderForAdapterPosition(15) != null);
        // Clicking the retry row loads the missing page again.
        list.findViewHolderForAdapterPosition(15).itemView.performClick();
        awaitSubjects(range(20, 1));
    }

    @Test
    public void eachFilterShowsOnlyItsMailFromTheServer() throws Exception {
        launch();
        awaitSubjects(range(20, 6));

        shadowOf(activity).clickMenuItem(R.id.filter_unread);
        // The unread filter lists the mails whose number is not a multiple of 3, newest first,
        // with 17 shown as an empty subject.
        awaitSubjects(Arrays.asList("Subject 20", "Subject 19", "", "Subject 16", "Subject 14", "Subject 13", "Subject 11",
                "Subject 10", "Subject 8", "Subject 7", "Subject 5", "Subject 4", "Subject 2", "Subject 1"));
        assertTrue(rows().stream().allMatch(r -> r.contains("| unread")));

        shadowOf(activity).clickMenuItem(R.id.filter_flagged);
        awaitSubjects(Arrays.asList("Subject 4"));
        // Mail 4 is the only flagged mail; as the only result it also carries the end note.
        assertTrue(row(0), row(0).endsWith("| unread | flagged | end"));

        shadowOf(activity).clickMenuItem(R.id.filter_attachments);
        // Only mail 2 was built with an attachment part.
        awaitSubjects(Arrays.asList("Subject 2"));

        shadowOf(activity).clickMenuItem(R.id.filter_all);
        awaitSubjects(range(20, 6));
        // Waits for the refresh to finish, so the test does not end while a sync is still running.
        TestUtil.idleUntil(() -> !swipe().isRefreshing());
    }

    @Test
    public void foldersMenuShowsThePickedFolderAndAnEmptyFolderNothing() throws Exception {
        // Both Sent mails are put before launch and are seen, so their rows show no unread mark.
        put("Sent", 30, TestMail.USER, "Sent A", true, false, false);
        put("Sent", 31, TestMail.USER, "Sent B", true, false, false);
        launch();
        awaitSubjects(range(20, 6));

        openFolder("Sent");
        // Newest first: mail 31 before mail 30.
        awaitSubjects(Arrays.asList("Sent B", "Sent A"));
        TestUtil.idleUntil(() -> !swipe().isRefreshing());
        assertTrue(titleShown("Sent"));

        openFolder("Trash");
        awaitSubjects(new ArrayList<>());
        TestUtil.idleUntil(() -> !swipe().isRefreshing());
        // An empty folder leaves the RecyclerView with no children at all, not even a note row.
        assertEquals(0, list.getChildCount());

        // The current folder is checked; picking it only closes the list.
        shadowOf(activity).clickMenuItem(R.id.action_folders);
        ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The folder dialog marks the folder being shown.
        assertEquals("Trash", folders.getItemAtPosition(folders.getCheckedItemPosition()));
        TestUtil.pickFolder("Trash");
        // Picking the current folder closes the dialog without a new sync, so no refresh spinner
        // starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(swipe().isRefreshing());
        assertTrue(titleShown("Trash"));

        openFolder("Inbox");
        awaitSubjects(range(20, 6));
        TestUtil.idleUntil(() -> !swipe().isRefreshing());
        // The title reads INBOX although the menu entry was Inbox.
        assertTrue(titleShown("INBOX"));
    }

    private boolean titleShown(String title) {
        // A title counts as shown when a visible text in the toolbar ends with ': ' followed by
        // it.
        return TestUtil.visibleTexts(activity.findViewById(R.id.toolbar)).stream().anyMatch(t -> t.endsWith(": " + title));
    }

    private void openFolder(String name) {
        shadowOf(activity).clickMenuItem(R.id.action_folders);
        TestUtil.pickFolder(name);
    }

    private void launch() throws Exception {
        TestUtil.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        adapter = (MailAdapter) list.getAdapter();
    }

    private SwipeRefreshLayout swipe() {
        return activity.findViewById(R.id.swipe_refresh);
    }

    /**
     * Pull to refresh: SwipeRefreshLayout calls its OnRefreshListener (the app's) when the spinner animation of a
     * pull ends; Robolectric draws no frames, so the test makes that call.
     */
    private void pullToRefresh() throws Exception {
        // Waits out any running refresh, so the call below starts a new one rather than
        // overlapping it.
        TestUtil.idleUntil(() -> !swipe().isRefreshing());
        // Reads the private mListener field of SwipeRefreshLayout, which ties this helper to that
        // field's name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe())).onRefresh();
    }

    /** Puts mail n into the server folder (sent n days after March 1st, 2024), with its flags. */
    private void put(String folder, int n, String from, String subject, boolean seen, boolean flagged, boolean attachment) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        // Inbox mail is addressed to the test user; mail for any other folder goes to the other
        // account.
        m.setRecipients(Message.RecipientType.TO, folder.equals("INBOX") ? TestMail.USER : TestMail.OTHER);
        m.setSubject(subject);
        // With an attachment the mail is multipart: the text body plus a CSV part marked as
        // attachment, which the attachments filter must find.
        if (attachment) {
            MimeBodyPart text = new MimeBodyPart();
            text.setText("Body of mail " + n);
            MimeBodyPart file = new MimeBodyPart();
            file.setText("a,b\n1,2\n");
            file.setFileName("report.csv");
            file.setDisposition(Part.ATTACHMENT);
            m.setContent(new MimeMultipart(text, file));
        } else {
            m.setText("Body of mail " + n);
        }
        // saveChanges assigns its own Message-ID, so the fixed one is set afterwards; markSeen
        // finds mails by it.
        m.saveChanges();
        m.setHeader("Message-ID", "<mail" + n + "@example.org>");
        // Mail n is sent n days after the base, so the date column climbs one day per mail.
        m.setSentDate(new Date(MAR_1_NOON + n * 86_400_000L));
        Flags flags = new Flags();
        if (seen) flags.add(Flags.Flag.SEEN);
        if (flagged) flags.add(Flags.Flag.FLAGGED);
        // Arrival time is the current time, so mails arrive in the order they are put.
        serverFolder(folder).appendMessage(m, flags, new Date());
    }

    private void markSeen(int n) throws Exception {
        MailFolder inbox = serverFolder("INBOX");
        for (long uid : inbox.getMessageUids()) {
            if (inbox.getMessage(uid).getMimeMessage().getMessageID().equals("<mail" + n + "@example.org>")) {
                // Adds SEEN to the matching message straight in the server store, as another
                // client reading it would.
                inbox.setFlags(new Flags(Flags.Flag.SEEN), true, uid, null, false);
            }
        }
    }

    private MailFolder serverFolder(String name) throws Exception {
        ImapHostManager host = mail.greenMail.getManagers().getImapHostManager();
        GreenMailUser user = mail.greenMail.getManagers().getUserManager().getUser(TestMail.USER);
        return name.equals("INBOX") ? host.getInbox(user) : host.getFolder(user, name);
    }

    private static String contactName(String address) {
        for (AccountSignature c : EmailDatabase.getInstance().accountSignatureDao().getAll()) {
            // Returns the stored name for this address, or null when no contact has it.
            if (c.address.equals(address)) return c.name;
        }
        return null;
    }

    /** "Subject from" .. "Subject to" (mail 17 has none). */
    private static List<String> range(int from, int to) {
        // Counts down: for from 20 and to 6, i runs 6..20 and from + to - i turns that into 20..6,
        // newest first; 17 becomes an empty subject.
        return IntStream.rangeClosed(to, from).map(i -> from + to - i).mapToObj(i -> i == 17 ? "" : "Subject " + i)
                .collect(Collectors.toList());
    }

    private void awaitSubjects(List<String> expected) throws InterruptedException {
        try {
            // The subject is field 1 of each row split on ' | '; the limit -1 keeps trailing empty
            // fields.
            TestUtil.idleUntil(() -> rows().stream().map(r -> r.split(" \\| ", -1)[1]).collect(Collectors.toList()).equals(expected));
        } catch (AssertionError e) {
            // On timeout the lists are compared line by line for a readable diff, and the original
            // error is rethrown in case they match by now.
            assertEquals(String.join("\n", expected), String.join("\n", rows()));
            throw e;
        }
    }

    /** The snippets come from the body fetch that follows the list. */
    private boolean snippetsShown(int firstRows) {
        // Field 2 is the snippet; true only when none of the first firstRows rows has an empty
        // one.
        return rows().subList(0, firstRows).stream().noneMatch(r -> r.split(" \\| ")[2].isEmpty());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(row(i));
        }
        return rows;
    }

    /** Row i as the list draws it: "sender | subject | snippet | date[ | unread][ | flagged][ | end]". */
    private String row(int i) {
        // A new holder is created and bound for position i, so any position can be rendered even
        // when it is not laid out.
        RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(h, i);
        View v = h.itemView;
        TextView sender = v.findViewById(R.id.tv_sender);
        // A holder without tv_sender is a status row: its own text if it is a TextView, otherwise
        // 'loading'.
        if (sender == null) return "? | (" + (v instanceof TextView ? ((TextView) v).getText() : "loading") + ")";
        Typeface face = sender.getTypeface();
        // The sender counts as bold through fake bold or a bold typeface, and it must be bold
        // exactly when the unread dot shows.
        boolean bold = sender.getPaint().isFakeBoldText() || face != null && (face.getStyle() & Typeface.BOLD) != 0;
        boolean unread = v.findViewById(R.id.iv_unread).getVisibility() == View.VISIBLE;
        assertEquals("bold sender = unread dot in row " + i, unread, bold);
        return sender.getText() + " | " + text(v, R.id.tv_subject) + " | " + text(v, R.id.tv_snippet) + " | " + text(v, R.id.tv_date)
                + (unread ? " | unread" : "") + (v.findViewById(R.id.iv_flag).getVisibility() == View.VISIBLE ? " | flagged" : "")
                + (isEnd(v) ? " | end" : "");
    }

    /** The footer row: the last mail followed by the end-of-list note. */
    private boolean isEnd(View row) {
        // The end note, when present, is the row's last child.
        View last = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        return last instanceof TextView && ((TextView) last).getText().toString().equals(activity.getString(R.string.list_no_more_mail));
    }

    private static String text(View row, int id) {
        // A null text reads as an empty string, so empty fields render as nothing between
        // separators.
        CharSequence t = ((TextView) row.findViewById(id)).getText();
        return t == null ? "" : t.toString();
    }
}
