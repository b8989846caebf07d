/*
 * Drives the main screen's search against a GreenMail inbox seeded with five mails, each with its
 * own read and flagged state, sender, cc and sent time. It checks filtering in the local database
 * as the keyword is typed, each filter option, server search on request, the empty-keyword and
 * offline guards, and the spinner when the server search fails. Setup resets the app, adds an
 * Archive folder, seeds the mail, signs in and waits until all five rows are stored. Results are
 * read both from the database (stored) and from the list rows on screen (shown), polling the main
 * looper because both change asynchronously.
 */
package com.pelverel.email2018.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.EmailDatabase;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.data.model.Email;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Search from the main screen, in the local database as you type and on the server on request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class SearchTest {
    /**
     * Fixed millisecond base for sent dates: each seeded mail adds its minute number, so mail 1 is
     * sent at BASE + 60,000 and mail 5 at BASE + 300,000, which gives every mail a distinct, fixed
     * time.
     */
    private static final long BASE = 1_700_000_000_000L;
    private TestMail mail;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
        // The folder exists before sign-in, so it is on the account's folder list when the picker
        // opens in serverSearchErrorStopsTheSpinner.
        mail.greenMail.getManagers().getImapHostManager().createMailbox(user(), "Archive");
        // Of the seeded mails only March is unread and only April is flagged; the example.com
        // address is the sender of Hello, the cc of Team lunch and a word in the Gift subject, so
        // each search field matches a different single mail.
        put(TestMail.OTHER, null, "Budget report March", false, false, 1);
        put(TestMail.OTHER, null, "Budget report April", true, true, 2);
        put("carol@example.com", null, "Hello", true, false, 3);
        put(TestMail.OTHER, "carol@example.com", "Team lunch", true, false, 4);
        put(TestMail.OTHER, null, "Gift for carol", true, false, 5);
        TestUtil.signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the first sync, so every test starts with exactly these five rows stored; mail
        // put later exists only on the server until a server search fetches it.
        TestUtil.idleUntil(() -> stored().size() == 5);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void searchShowsLocalMatchesThenFindsMailOnTheServerAndBackReturnsToTheList() throws Exception {
        // Added after the first sync, so May is on the server but not in the database: local
        // search must leave it out until the server search runs.
        put(TestMail.OTHER, null, "Budget report May", false, false, 6);
        openSearch();
        type("report");
        assertShown("Budget report April", "Budget report March");

        // The spinner has to be on straight after the click, before the looper runs; once it
        // stops, the server hit May is listed next to the two local matches.
        activity.findViewById(R.id.btn_search_go).performClick();
        assertTrue(refresh().isRefreshing());
        assertShown("Budget report April", "Budget report March", "Budget report May");
        assertFalse(refresh().isRefreshing());
        // The server search also saves its hits in the database instead of only showing them.
        assertTrue(stored().contains("Budget report May"));

        // Back swaps the search fragment out for MailFragment, and the full inbox list returns;
        // Hello is awaited because it contains no report.
        activity.findViewById(R.id.btn_search_back).performClick();
        idle();
        assertEquals(MailFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertNull(activity.findViewById(R.id.search_view));
        TestUtil.idleUntil(() -> shown().contains("Hello"));
    }

    @Test
    public void eachFilterNarrowsTheResultsAsItsFlagSays() throws Exception {
        openSearch();
        type("carol");
        // shown() sorts subjects, so the expected lists are alphabetical, not in list order.
        assertShown("Gift for carol", "Hello", "Team lunch");
        activity.findViewById(R.id.btn_search_options).performClick();
        // Sender keeps only Hello, recipient keeps only Team lunch through its cc, and subject
        // keeps only Gift for carol.
        activity.findViewById(R.id.rb_search_sender).performClick();
        assertShown("Hello");
        activity.findViewById(R.id.rb_search_recipient).performClick();
        assertShown("Team lunch");
        activity.findViewById(R.id.rb_search_subject).performClick();
        assertShown("Gift for carol");

        // Going back to all fields before the flag checks means only the unread and flagged boxes
        // narrow the report matches.
        activity.findViewById(R.id.rb_search_all).performClick();
        type("report");
        assertShown("Budget report April", "Budget report March");
        // Only March is unread; the next click clears the box again, so the flagged check is not
        // combined with it.
        activity.findViewById(R.id.cb_search_unread).performClick();
        assertShown("Budget report March");
        activity.findViewById(R.id.cb_search_unread).performClick();
        activity.findViewById(R.id.cb_search_flagged).performClick();
        assertShown("Budget report April");

        // The server search takes the same filters: unread only stores unread matches, no other unread mail.
        activity.findViewById(R.id.cb_search_flagged).performClick();
        // Unread stays checked for the server search: of the three new server mails, May is unread
        // and matches, Party invite is unread but does not match, and Old report matches but is
        // read.
        activity.findViewById(R.id.cb_search_unread).performClick();
        put(TestMail.OTHER, null, "Budget report May", false, false, 6);
        put(TestMail.OTHER, null, "Party invite", false, false, 7);
        put(TestMail.OTHER, null, "Old report", true, false, 8);
        activity.findViewById(R.id.btn_search_go).performClick();
        // March comes from the local rows and May from the server; Party invite and Old report
        // must not appear.
        assertShown("Budget report March", "Budget report May");
        TestUtil.idleUntil(() -> !refresh().isRefreshing());
        // Filtering to the three new subjects ignores the five seeded rows, so the list must hold
        // May alone.
        assertEquals(Arrays.asList("Budget report May"), stored().stream()
                .filter(s -> Arrays.asList("Budget report May", "Party invite", "Old report").contains(s))
                .collect(Collectors.toList()));

        // The local query's attachment flag keeps only mail with attachments.
        EmailDatabase.getInstance().getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE Email SET isContainAttachment = 1 WHERE subject = ?", new Object[]{"Hello"});
        LiveData<List<Email>> withAttachments = EmailRepository.getInstance()
                .searchEmails(TestMail.USER, "INBOX", "", true, true, true, false, false, true, -1, -1);
        // LiveData computes its value only while it has an observer, so an empty observer is
        // attached and the test polls until a value arrives.
        withAttachments.observeForever(found -> { });
        TestUtil.idleUntil(() -> withAttachments.getValue() != null);
        assertEquals(Arrays.asList("Hello"), withAttachments.getValue().stream().map(e -> e.subject).collect(Collectors.toList()));
    }

    @Test
    public void emptyKeywordOrNoNetworkSearchesNothing() throws Exception {
        put(TestMail.OTHER, null, "Budget report May", false, false, 6);
        openSearch();
        EditText input = activity.findViewById(R.id.edt_search);
        // A search action with an empty field must only toast: no spinner and no rows at all, not
        // even the inbox.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(activity.getString(R.string.plz_input_text_to_search), ShadowToast.getTextOfLatestToast());
        assertFalse(refresh().isRefreshing());
        assertEquals(Collections.emptyList(), shown());

        type("report");
        assertShown("Budget report April", "Budget report March");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats the device as offline, so the search only toasts
        // and May never reaches the database.
        shadowOf(cm).setActiveNetworkInfo(null);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(activity.getString(R.string.msg_please_check_internet_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(refresh().isRefreshing());
        assertFalse(stored().contains("Budget report May"));
    }

    @Test
    public void serverSearchErrorStopsTheSpinner() throws Exception {
        openSearch();
        type("report");
        assertShown("Budget report April", "Budget report March");
        // The folder is picked from the account's list, but another client has removed it from the server.
        mail.greenMail.getManagers().getImapHostManager().deleteMailbox(user(), "Archive");
        ((TextView) activity.findViewById(R.id.tv_search_folder)).performClick();
        // Runs the click so the folder dialog is shown before it is read.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item labels are collected to find Archive's position, since the order comes from the
        // account's folder list.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) names.add(dialog.getListView().getItemAtPosition(i).toString());
        dialog.getListView().performItemClick(null, names.indexOf("Archive"), 0);
        idle();
        assertEquals(activity.getString(R.string.search_folder, "Archive"), ((TextView) activity.findViewById(R.id.tv_search_folder)).getText().toString());
        // Archive holds no local mail, so the local search shows no rows before the server is
        // asked.
        assertShown();

        // The server search fails because the mailbox is gone; the spinner must still turn off and
        // no rows may appear.
        activity.findViewById(R.id.btn_search_go).performClick();
        assertTrue(refresh().isRefreshing());
        TestUtil.idleUntil(() -> !refresh().isRefreshing());
        assertEquals(Collections.emptyList(), shown());
    }

    /**
     * Looks up the GreenMail user for TestMail.USER, which the folder calls need to address its
     * mailboxes.
     */
    private GreenMailUser user() {
        return mail.greenMail.getManagers().getUserManager().getUser(TestMail.USER);
    }

    /** Puts a mail to USER straight into the server's inbox, with its read and flagged state. */
    private void put(String from, String cc, String subject, boolean seen, boolean flagged, int minute) throws Exception {
        MimeMessage msg = GreenMailUtil.createTextEmail(TestMail.USER, from, subject, "About " + subject, mail.greenMail.getSmtp().getServerSetup());
        // The cc is optional; only Team lunch passes one.
        if (cc != null) msg.addRecipients(Message.RecipientType.CC, cc);
        msg.setSentDate(new Date(BASE + minute * 60_000L));
        // saveChanges writes the changed sent date and cc into the message headers before it is
        // stored.
        msg.saveChanges();
        Flags flags = new Flags();
        if (seen) flags.add(Flags.Flag.SEEN);
        if (flagged) flags.add(Flags.Flag.FLAGGED);
        MailFolder inbox = mail.greenMail.getManagers().getImapHostManager().getInbox(user());
        // Appending straight into the IMAP store skips SMTP, so the read and flagged flags are set
        // directly and the sent date doubles as the message's received date.
        inbox.appendMessage(msg, flags, msg.getSentDate());
    }

    private void openSearch() throws InterruptedException {
        // Runs the menu click, then idles so the fragment transaction completes before the
        // container is checked.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
    }

    /**
     * setText fires the search field's text listeners; there is no idle here because assertShown
     * polls the looper itself.
     */
    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edt_search)).setText(text);
    }

    private SwipeRefreshLayout refresh() {
        return activity.findViewById(R.id.swipe_refresh);
    }

    /** Subjects of the USER's inbox rows in the database. */
    private List<String> stored() {
        // Reads the table directly rather than through LiveData, so it reflects the stored rows at
        // once; try-with-resources closes the cursor.
        List<String> out = new ArrayList<>();
        try (Cursor c = EmailDatabase.getInstance().query("SELECT subject FROM Email WHERE accountEmail = ? AND folderName = 'INBOX'",
                new Object[]{TestMail.USER})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** Subjects of the rows the list shows, sorted. */
    private List<String> shown() {
        // Only rows laid out as RecyclerView children are counted, so the tall screen set on the
        // class keeps every expected row on screen.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.tv_subject);
            // Children without a subject view, or hidden ones, are skipped; sorting then makes the
            // comparison independent of row order.
            if (subject != null && list.getChildAt(i).isShown()) out.add(subject.getText().toString());
        }
        Collections.sort(out);
        return out;
    }

    private void assertShown(String... subjects) throws InterruptedException {
        List<String> want = Arrays.asList(subjects);
        // Polls for up to 20 seconds of real time, advancing the looper 100 ms per pass and
        // sleeping 10 ms so background work can finish; the final assertEquals reports the
        // difference if it never matched.
        long end = System.currentTimeMillis() + 20_000;
        while (!shown().equals(want) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(want, shown());
    }

    private void idle() throws InterruptedException {
        // Advances the main looper's clock by 500 ms and runs the work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
