/*
 * Checks each way of signing in with DataManager against TestMail, then makes the account current
 * and reads it back as after a restart. Folder lists are compared as "type fullName label"
 * strings. In them, 1 to 5 are inbox, sent, spam, drafts and trash, 6 is the local outbox, and 7
 * is any other folder. TestMail's proxy marks folders whose last name is Sent, Drafts, Trash or
 * Spam with special-use attributes, and those are the folders that get types 2 to 5 here.
 */
package com.pelverel.email2018.data.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.icegreen.greenmail.user.GreenMailUser;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.ProviderRepository;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.MailFolder;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign in (provider lookup, manual servers, XOAUTH2 token), load the folders, keep the account as current. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
    public void signInByProviderLoadsTypedFoldersAndIsKeptAsCurrentAccount() throws Exception {
        // No one is signed in after resetApp, so the current email is empty.
        assertEquals("", AccountManager.getCurrentEmail());
        Object result = await(cb -> DataManager.getInstance().signIn(TestMail.USER, TestMail.PASSWORD, 0, cb));
        // The four special folders start() created plus the inbox and the local outbox, in type
        // order.
        List<String> expected = Arrays.asList("1 INBOX Inbox", "2 Sent Sent", "3 Spam Spam", "4 Drafts Drafts",
                "5 Trash Trash", "6 outbox Outbox");
        assertEquals(expected, folders(result));

        Account stored = storeAndReload((Account) result);
        assertEquals(TestMail.USER, AccountManager.getCurrentEmail());
        assertEquals(expected, folders(stored));
        assertEquals("imap.example.com smtp.example.com:465", servers(stored));
        // The password survives the reload.
        assertEquals(TestMail.PASSWORD, stored.getPassword());
        assertEquals(Arrays.asList("INBOX", "Sent", "Drafts", "Trash", "Spam"), Arrays.asList(AccountManager.getFolder(stored, 0, ""),
                stored.sentFolder, stored.draftsFolder, stored.getTrashFolder(), stored.getSpamFolder()));
    }

    @Test
    public void providerLookupMatchesTheWholeDomainOnly() {
        // "mail.com" is part of "gmail.com" but another provider: no servers may be guessed for it.
        assertNull(ProviderRepository.getInstance().findProviderForEmail("ann@mail.com"));
    }

    @Test
    public void signInManuallyUsesTheGivenServersAndLabelsNestedFolders() throws Exception {
        String email = "ann@nowhere.test";
        // A domain with no known provider, so the servers must come from the manual arguments.
        GreenMailUser user = mail.greenMail.setUser(email, email, "pw");
        for (String name : new String[]{"Projects", "Projects.2018", "Projects.2018.Q1", "Projects.2018.Q1.Jan"}) {
            mail.greenMail.getManagers().getImapHostManager().createMailbox(user, name);
        }
        Object result = await(cb -> DataManager.getInstance().signInManually(email, "pw", 0, "127.0.0.1", "993",
                "127.0.0.1", "465", true, cb));
        // This user has no Sent, Drafts, Trash or Spam, so every folder beyond inbox and outbox is
        // type 7. A label shows the first and last segments: two levels are joined by " / ", and
        // deeper ones get " / ... / " in between.
        List<String> expected = Arrays.asList("1 INBOX Inbox", "6 outbox Outbox", "7 Projects Projects",
                "7 Projects.2018.Q1.Jan Projects / ... / Jan", "7 Projects.2018.Q1 Projects / ... / Q1", "7 Projects.2018 Projects / 2018");
        assertEquals(expected, folders(result));

        Account stored = storeAndReload((Account) result);
        assertEquals(expected, folders(stored));
        assertEquals("127.0.0.1 127.0.0.1:465", servers(stored));
    }

    @Test
    public void signInByTokenUsesXoauth2OnGmail() throws Exception {
        String email = "ann@gmail.com";
        // The GreenMail password is the token string itself, so sign-in passes only if the token
        // reaches the server as the credential.
        GreenMailUser user = mail.greenMail.setUser(email, email, "ya29.token");
        for (String name : new String[]{"[Gmail]", "[Gmail].Sent", "[Gmail].Drafts", "[Gmail].Trash", "[Gmail].Spam"}) {
            mail.greenMail.getManagers().getImapHostManager().createMailbox(user, name);
        }
        Object result = await(cb -> DataManager.getInstance().signInByToken(email, "ya29.token", 2, new Account(email, 2), cb));
        // The proxy tags the [Gmail] children by their last segment, so they get types 2 to 5 with
        // plain labels, while [Gmail] itself stays type 7 under its own name.
        List<String> expected = Arrays.asList("1 INBOX Inbox", "2 [Gmail].Sent Sent", "3 [Gmail].Spam Spam",
                "4 [Gmail].Drafts Drafts", "5 [Gmail].Trash Trash", "6 outbox Outbox", "7 [Gmail] [Gmail]");
        assertEquals(expected, folders(result));

        Account stored = storeAndReload((Account) result);
        assertEquals(email, AccountManager.getCurrentEmail());
        assertEquals(expected, folders(stored));
        // This SMTP port comes from the provider data for this domain: 587 here, against 465 in
        // the first test.
        assertEquals("imap.gmail.com smtp.gmail.com:587", servers(stored));
    }

    @Test
    public void wrongPasswordEndsInTheErrorCallbackWithTheServersMessage() throws Exception {
        Object result = await(cb -> DataManager.getInstance().signIn(TestMail.USER, "wrong", 0, cb));
        // The server's LOGIN error text reaches the callback unchanged.
        assertEquals("error: LOGIN failed. Invalid login/password for user id " + TestMail.USER, result);
    }

    /** Runs one sign-in; its result is the Account, or "error: " + the message the error path got. */
    private static Object await(Consumer<ResultCallback<Account>> call) throws InterruptedException {
        // Any non-null value ends the wait; errors carry the prefix so they can be told apart from
        // an Account.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ResultCallback<Account>() {
            @Override public void onSuccess(Account account) { result.set(account); }
            @Override public void onError(String error) { result.set("error: " + error); }
        });
        TestUtil.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** Makes the account current, then reads it back as a new start would: from preferences and the Account table. */
    private static Account storeAndReload(Account account) throws Exception {
        AccountManager.setCurrentAccount(account);
        assertSame(account, AccountManager.getCurrentAccount());
        // resetApp drops the in-memory state, so loadAccount must rebuild the account from stored
        // data as a new object, which then becomes current.
        TestUtil.resetApp();
        Object loaded = await(AccountManager::loadAccount);
        assertNotSame(account, loaded);
        assertSame(loaded, AccountManager.getCurrentAccount());
        return (Account) loaded;
    }

    /** "type fullName label" of each folder, in the account's order. */
    private static List<String> folders(Object account) {
        // A failed sign-in gives the error string, which then becomes the assertion's message.
        if (!(account instanceof Account)) throw new AssertionError(account);
        List<String> out = new ArrayList<>();
        for (MailFolder f : ((Account) account).folders) out.add(f.type + " " + f.fullName + " " + f.name);
        return out;
    }

    private static String servers(Account account) {
        return account.getServerConfig().getImapHost() + " " + account.getServerConfig().getSmtpHost() + ":"
                + account.getServerConfig().getSmtpPort();
    }
}
