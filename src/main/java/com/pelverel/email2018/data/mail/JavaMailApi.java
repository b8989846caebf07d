/*
 * Drives IMAP and SMTP for the signed-in account through JavaMail: sign-in, folder lists, header
 * pages and searches, flags, moves, deletes, sending, drafts and attachment downloads. Most public
 * methods run the blocking work on the RxJava io scheduler or an AsyncTask and deliver results on
 * the Android main thread. They share one store, an open-folder cache and a Message-ID keyed
 * message cache that FetchBodyThread reads while loading bodies. Mask, move and delete requests
 * that throw, and most that find the store disconnected, are queued as local rows, and failed
 * sends in sendMail become outbox rows, for the sync and outbox methods to replay. Other calls
 * need a prior sign-in.
 */
package com.pelverel.email2018.data.mail;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.AppPrefs;
import com.pelverel.email2018.util.AttachmentFiles;
import com.pelverel.email2018.util.NetworkUtils;
import com.pelverel.email2018.util.StringUtils;
import com.pelverel.email2018.util.SyncTimes;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.ActionType;
import com.pelverel.email2018.data.model.Attachment;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.model.EmailAction;
import com.pelverel.email2018.data.model.EmailDelete;
import com.pelverel.email2018.data.model.MailFolder;
import com.pelverel.email2018.data.model.ProvidersConfig;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.local.EmailRepository;
import com.pelverel.email2018.ui.base.MailListType;
import com.pelverel.email2018.ui.base.ThreadState;
import com.pelverel.email2018.ui.detail.attachment.listener.DownloadCallback;
import com.pelverel.email2018.ui.main.MailActions;
import com.mail.emailapp.emaillite.R;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.search.FromStringTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;

import org.jsoup.Jsoup;

/**
 * Silences the lint warning for ignored return values, which the lambda-based subscribe calls here
 * produce by dropping their Disposable; the Observer-based subscriptions hand theirs to
 * onSubscribe instead.
 */
@SuppressLint("CheckResult")
public class JavaMailApi {

    /**
     * The body loader currently in use. fetchBodies reuses or replaces it, restartBodyFetch always
     * replaces it, and cancelBodyFetch stops it and clears this field; a stopped thread ends at
     * its next loop check.
     */
    private FetchBodyThread bodyThread;
    /**
     * Sent folder opened lazily by doSendMail and doSendOutbox after a send and kept open, so
     * later sends append without opening it again. cancelAllProcessed closes it and sets it to
     * null.
     */
    private Folder sentFolder;
    /**
     * Folder the body thread opens by name when an ID is not in messageCache. fetchBodies compares
     * its full name with the requested folder to decide whether the running thread may take new
     * IDs.
     */
    private IMAPFolder searchFolder;
    /**
     * Folder the body thread last fetched from: either the folder of a cached message or
     * searchFolder. It takes part in the same comparison in fetchBodies.
     */
    private Folder fetchFolder;
    /**
     * IMAP session built by the last sign-in; it is only used to obtain the store.
     */
    private Session imapSession;
    /**
     * SMTP session built by the last sign-in. Besides sending, it is the session every MimeMessage
     * here is created on, drafts included, so Transport.send picks up its host, port and
     * authenticator.
     */
    private Session smtpSession;
    /**
     * The single IMAP connection every operation goes through. IMAPStore.isConnected pings the
     * server, so each connection check is a network round trip; emitError closes this store after
     * each error it reports.
     */
    private Store store;
    /**
     * Subscriptions of list loads and actions. clear() disposes them, so a newly started load or
     * action stops the results of earlier ones from reaching their callbacks; unlike dispose(),
     * clear() leaves the container usable.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Message-ID to IMAPMessage, filled by the header page, search, unread and flagged fetches.
     * FetchBodyThread reads it on its own thread while io threads write it, hence the synchronized
     * wrapper. A later message with the same ID replaces the earlier one; cancelAllProcessed
     * empties it.
     */
    private Map<String, IMAPMessage> messageCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Message-IDs whose body FetchBodyThread has stored locally; the thread skips IDs found here.
     * cancelBodyFetch empties it, which makes the next thread load those bodies again.
     */
    private HashSet<String> fetchedBodyIds = new HashSet<>();
    /**
     * Open folders keyed by the name passed to store.getFolder. An entry is reused only while
     * isOpen() holds; otherwise the folder is looked up, opened read-write and the entry replaced.
     * Sign-in clears the map without closing; cancelAllProcessed closes each entry first.
     */
    private Map<String, IMAPFolder> openFolders = new HashMap<>();

    /**
     * Instances come from subclasses or code in this package; sessions and store stay null until a
     * sign-in.
     */
    protected JavaMailApi() {
    }

    /**
     * Signs in with the provider settings stored on the account. IMAP always goes to port 993 over
     * SSL; SMTP uses the configured host and port, with STARTTLS for account type 2 and an SSL
     * socket on that port for any other type. After connecting it reloads the folder list into the
     * account, stamps lastSyncTime and forgets folders cached from the earlier store. Connection
     * or login failures leave as MessagingException.
     */
    protected Account signInImap(final Account account) throws MessagingException {

        Properties imap = new Properties();
        imap.put("mail.store.protocol", "imaps");
        imap.put("mail.imap.host", account.getServerConfig().getImapHost());
        imap.put("mail.imap.port", "993");
        imap.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        imap.setProperty("mail.imap.socketFactory.fallback", "false");
        imap.setProperty("mail.imap.socketFactory.port", "993");
        // With partial fetching off, message content is requested in one piece rather than in
        // chunks; the keys are set under both the imap and imaps names because the store below
        // uses the imaps protocol.
        imap.put("mail.imap.partialfetch", "false");
        imap.put("mail.imap.fetchsize", "2000000");
        imap.put("mail.imaps.partialfetch", "false");
        imap.put("mail.imaps.fetchsize", "2000000");

        // getDefaultInstance returns the process-wide default session, which takes these
        // properties only when it is first created; later sign-ins through this method get that
        // same session back. Host and port are also passed to connect below.
        imapSession = Session.getDefaultInstance(imap);

        Properties smtp = new Properties();
        smtp.setProperty("mail.transport.protocol", "smtp");
        smtp.setProperty("mail.smtp.host", account.getServerConfig().getSmtpHost());
        smtp.put("mail.smtp.auth", "true");
        // Concatenating with an empty string stores the port as a String; Properties.getProperty,
        // which JavaMail uses to read settings, returns null for values that are not strings.
        smtp.put("mail.smtp.port", "" + account.getServerConfig().getSmtpPort());

        if (account.getType() == 2) {
            smtp.put("mail.smtp.starttls.enable", "true");
        } else {
            smtp.put("mail.smtp.socketFactory.port", "" + account.getServerConfig().getSmtpPort());
            smtp.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }
        // The authenticator is asked for credentials when a send needs SMTP authentication, and
        // reads the account's email and password at that moment.
        smtpSession = Session.getInstance(smtp, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(account.getEmail(), account.getPassword());
            }
        });

        // The folder list uses the wildcard "*", which matches folders at every depth, not only
        // top-level ones.
        store = imapSession.getStore("imaps");
        store.connect(account.getServerConfig().getImapHost(), 993, account.getEmail(), account.getPassword());
        loadFolders(store.getDefaultFolder().list("*"), account);
        account.lastSyncTime = System.currentTimeMillis();
        // The earlier store's folders are dropped from the cache, not closed, so later operations
        // open fresh folders on this store.
        clearOpenFolders();
        return account;
    }

    /**
     * Manual-setup variant: hosts and ports come from the caller. isSsl switches both IMAP and
     * SMTP to SSL (the imaps store, and an SSL socket factory for SMTP). Without it, both connect
     * in plain text, and SMTP gets no STARTTLS either. The IMAP session is a new one, so the
     * settings of an earlier sign-in do not carry over.
     */
    private Account signInWithServers(final Account account, final String imap, final String imapPort, final String smtp, final String smtpPort, final boolean isSsl) throws MessagingException {
        Properties imapProps = new Properties();
        imapProps.put("mail.store.protocol", "imaps");
        imapProps.put("mail.imap.host", imap);
        imapProps.put("mail.imap.port", imapPort);
        // The socket factory port is set in both modes; the SSL factory class itself is only named
        // when isSsl is true.
        imapProps.setProperty("mail.imap.socketFactory.port", imapPort);
        if (isSsl) {
            imapProps.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            imapProps.setProperty("mail.imap.socketFactory.fallback", "false");
        }
        imapProps.put("mail.imap.partialfetch", "false");
        imapProps.put("mail.imap.fetchsize", "2000000");
        imapProps.put("mail.imaps.partialfetch", "false");
        imapProps.put("mail.imaps.fetchsize", "2000000");

        imapSession = Session.getInstance(imapProps);

        Properties smtpProps = new Properties();
        smtpProps.setProperty("mail.transport.protocol", "smtp");
        smtpProps.setProperty("mail.smtp.host", smtp);
        smtpProps.put("mail.smtp.auth", "true");
        smtpProps.put("mail.smtp.port", smtpPort);

        if (isSsl) {
            smtpProps.put("mail.smtp.socketFactory.port", smtpPort);
            smtpProps.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        }

        smtpSession = Session.getInstance(smtpProps, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(account.getEmail(), account.getPassword());
            }
        });

        // The protocol name given here takes precedence over mail.store.protocol, which is set to
        // imaps in both modes.
        store = imapSession.getStore(isSsl ? "imaps" : "imap");
        // Integer.valueOf throws NumberFormatException for a non-numeric port; it leaves this
        // method and the Single in doSignInManually reports its message to the callback.
        store.connect(imap, Integer.valueOf(imapPort), account.getEmail(), account.getPassword());
        // The account keeps the servers it was given, in place of the provider settings its
        // constructor looked up, so it is stored with them.
        account.setServerConfig(new ProvidersConfig.ProviderInfo(imap, smtp, Integer.valueOf(smtpPort)));

        loadFolders(store.getDefaultFolder().list("*"), account);
        account.lastSyncTime = System.currentTimeMillis();
        clearOpenFolders();
        return account;
    }

    /**
     * Signs in to Gmail with an OAuth access token. IMAP connects to imap.gmail.com over SSL with
     * the XOAUTH2 mechanism; SMTP goes to smtp.gmail.com on port 587 with STARTTLS and XOAUTH2,
     * the authenticator handing over the token in the password slot. Folders, lastSyncTime and the
     * folder cache are then handled as in signInImap.
     */
    private Account signInGmailOAuth(final Account account, final String token) throws MessagingException {
        Properties imapProps = new Properties();
        imapProps.put("mail.imap.ssl.enable", "true");
        imapProps.put("mail.imap.auth.mechanisms", "XOAUTH2");
        imapProps.put("mail.imap.partialfetch", "false");
        imapProps.put("mail.imap.fetchsize", "2000000");
        imapProps.put("mail.imaps.partialfetch", "false");
        imapProps.put("mail.imaps.fetchsize", "2000000");

        imapSession = Session.getInstance(imapProps);

        Properties smtpProps = new Properties();
        smtpProps.setProperty("mail.transport.protocol", "smtp");
        smtpProps.setProperty("mail.smtp.host", "smtp.gmail.com");
        smtpProps.put("mail.smtp.auth", "true");
        smtpProps.put("mail.smtp.port", "587");
        smtpProps.put("mail.smtp.starttls.enable", "true");

        smtpProps.put("mail.imap.ssl.enable", "true");
        smtpProps.put("mail.smtp.auth.mechanisms", "XOAUTH2");

        smtpSession = Session.getInstance(smtpProps, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(account.getEmail(), token);
            }
        });

        store = imapSession.getStore("imap");
        // No port is passed, so the default port of the SSL-enabled imap store applies.
        store.connect("imap.gmail.com", account.getEmail(), token);
        loadFolders(store.getDefaultFolder().list("*"), account);

        account.lastSyncTime = System.currentTimeMillis();

        clearOpenFolders();
        return account;
    }

    /**
     * Only empties the map; the folders that were in it are neither closed nor otherwise touched.
     */
    private void clearOpenFolders() {
        if (openFolders != null) {
            openFolders.clear();
        }
    }

    /**
     * Rebuilds account.folders from the server's folder list. Each folder gets type 7 unless a
     * special-use attribute or the INBOX rule gives it another type; then its full name is also
     * recorded on the account and its label replaced by a localized string. A local outbox entry
     * is appended and the list sorted. An empty array leaves account.folders untouched.
     */
    private void loadFolders(final Folder[] folders, final Account account) throws MessagingException {
        if (folders.length > 0) {
            account.folders = new ArrayList<>();
            // Loop thru all of the folders and get the attributes of each.
            for (int i = 0; i < folders.length; i++) {
                // The store is an IMAP store, so the folders it lists are IMAPFolder instances.
                IMAPFolder f = (IMAPFolder) folders[i];
                // Get folder details
                MailFolder mailFolder = new MailFolder();
                mailFolder.name = f.getName();

                // Nested folders are labelled with their top-level ancestor only. level counts
                // named ancestors, and parent ends on the topmost one. Examples: "A/B" becomes "A
                // / B"; "A/B/C" and "A/B/C/D" become "A / ... / C" and "A / ... / D", the dots
                // standing for the levels left out.
                if (f.getParent() != null && !TextUtils.isEmpty(f.getParent().getName())) {
                    IMAPFolder parent = (IMAPFolder) f.getParent();
                    int level = 1;
                    while (parent.getParent() != null && !TextUtils.isEmpty(parent.getParent().getName())) {
                        level++;
                        parent = (IMAPFolder) parent.getParent();
                    }
                    if (level > 1) {
                        mailFolder.name = parent.getName() + " / ... / " + mailFolder.name;
                    } else {
                        mailFolder.name = parent.getName() + " / " + mailFolder.name;
                    }
                }
                // parentName holds the direct parent's name, while the label built above names
                // only the topmost ancestor.
                mailFolder.parentName = f.getParent().getName();
                mailFolder.attributes = f.getAttributes();
                mailFolder.urlName = f.getURLName();
                // 7 is the catch-all type; being the highest value used, it puts ordinary folders
                // after the special ones when sorted.
                mailFolder.type = 7;
                mailFolder.fullName = f.getFullName();
                boolean hasInbox = false;
                // Attributes are checked one by one and each match overwrites type, label and the
                // account's folder setting, so with several special attributes the last one wins.
                // Example: attributes {\HasNoChildren, \Sent} give type 2 and the localized Sent
                // label. The test uses contains, so any attribute containing the marker text
                // matches.
                if (f != null && f.getAttributes().length > 0) {
                    for (int j = 0; j < f.getAttributes().length; j++) {
                        String name = f.getAttributes()[j];
                        if (name.contains("\\Spam") || name.contains("\\Junk")) {
                            mailFolder.type = 3;
                            account.setSpamFolder(f.getFullName());
                            mailFolder.name = BaseApplication.getInstance().getString(R.string.spam);
                        } else if (name.contains("\\Sent")) {
                            mailFolder.type = 2;
                            account.setSentFolder(f.getFullName());
                            mailFolder.name = BaseApplication.getInstance().getString(R.string.sent);
                        } else if (name.contains("\\Drafts")) {
                            mailFolder.type = 4;
                            account.setDraftsFolder(f.getFullName());
                            mailFolder.name = BaseApplication.getInstance().getString(R.string.drafts);
                        } else if (name.contains("\\Trash")) {
                            mailFolder.type = 5;
                            account.setTrashFolder(f.getFullName());
                            mailFolder.name = BaseApplication.getInstance().getString(R.string.trash);
                        } else if (name.contains("\\Inbox")) {
                            mailFolder.type = 1;
                            hasInbox = true;
                            account.setInboxFolder(f.getFullName());
                            mailFolder.name = BaseApplication.getInstance().getString(R.string.inbox);
                        }
                    }

                }
                // Without an \Inbox attribute, a folder labelled INBOX in any letter case whose
                // parent has no name still becomes the inbox, type 1.
                if (mailFolder.name.equalsIgnoreCase("INBOX") && !hasInbox) {
                    if (f.getParent() == null || TextUtils.isEmpty(f.getParent().getName())) {

                        mailFolder.type = 1;
                        account.setInboxFolder(f.getFullName());
                        mailFolder.name = BaseApplication.getInstance().getString(R.string.inbox);
                    }
                }

                boolean isContains = true;
                // A server folder whose full name is exactly Outbox, in this letter case, is left
                // out, so the list shows only the local outbox entry added after the loop.
                if (mailFolder.fullName != null && mailFolder.fullName.equals("Outbox")) {
                    isContains = false;
                }
                if (isContains) {
                    account.folders.add(mailFolder);
                }
            }

            // The local outbox is added whenever the server listed any folder. Its fullName
            // "outbox" is the folder value doSendMail gives mail that failed to send, and
            // doSendOutbox finds the entry through getFolderByType(6).
            MailFolder mailFolder = new MailFolder();
            mailFolder.name = BaseApplication.getInstance().getString(R.string.outbox);
            mailFolder.type = 6;
            mailFolder.fullName = "outbox";
            account.folders.add(mailFolder);

            // Sorting by type puts inbox, sent, spam, drafts, trash and outbox first, types 1 to 6
            // in that order, and ordinary folders of type 7 after them.
            Comparator<MailFolder> comparator = (a, b) -> compareFolders(a, b);

            Collections.sort(account.folders, comparator);
        }
    }

    /**
     * Orders by type ascending, then by label with String.compareTo, which is case-sensitive:
     * "Work" sorts before "archive" because upper-case letters have lower character codes.
     */
    private static int compareFolders(MailFolder a, MailFolder b) {

        int left = a.type;
        int right = b.type;

        if (left < right) {
            return -1;
        } else if (left > right) {
            return 1;
        }
        return a.name.compareTo(b.name);
    }

    /**
     * Manual sign-in with caller-supplied servers. cancelAllProcessed first closes cached folders
     * and stops the body thread on an io thread; the sign-in then starts from its completion
     * consumer on the main thread. The Boolean it receives is always true, since
     * doCancelAllProcessed emits nothing else.
     */
    public void signInManually(final String email, final String password, final int type, final String imap, final String imapPort
            , final String smtp, final String smtpPort, final boolean isSsl, ResultCallback<Account> callback) {

        AppLogger.info("JavaMailApi signIn manually");

        Consumer<Boolean> next = aBoolean ->
                doSignInManually(email, type, password, imap, imapPort, smtp, smtpPort, isSsl, callback, aBoolean);

        cancelAllProcessed(next);
    }

    private void doSignInManually(final String email, final int type, final String password, final String imap, final String imapPort, final String smtp, final String smtpPort, final boolean isSsl, final ResultCallback callback, Boolean aBoolean) {
        final Account acc = new Account(email, type);
        acc.setPassword(password);
        acc.setType(type);

        // The sign-in runs on an io thread and the callback on the main thread. Only the error's
        // message text reaches onError, and it is null for exceptions created without a message.
        Single.create((SingleOnSubscribe<Account>) emitter -> emitSignInWithServers(acc, imap, imapPort, smtp, smtpPort, isSsl, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> notifyManualSignInResult(callback, result), error -> notifyManualSignInFailure(callback, error));
    }

    /**
     * A MessagingException thrown here leaves the Single's subscribe function; Single.create turns
     * it into an error for the subscriber.
     */
    private void emitSignInWithServers(final Account acc, final String imap, final String imapPort, final String smtp, final String smtpPort, final boolean isSsl, final SingleEmitter emitter) throws MessagingException {
        emitter.onSuccess(signInWithServers(acc, imap, imapPort, smtp, smtpPort, isSsl));
    }

    private static void notifyManualSignInResult(final ResultCallback callback, final Account acc) {
        callback.onSuccess(acc);
    }

    private static void notifyManualSignInFailure(final ResultCallback callback, final Throwable throwable) {
        callback.onError(throwable.getMessage());
    }


    /**
     * Sign-in with the provider settings the Account constructor looked up for the email,
     * following the same cancel-then-sign-in order as signInManually.
     */
    public void signIn(final String email, final String password, final int type, ResultCallback<Account> callback) {

        AppLogger.info("JavaMailApi signIn");

        Consumer<Boolean> next = aBoolean -> doSignIn(email, type, password, callback, aBoolean);

        cancelAllProcessed(next);
    }

    private void doSignIn(final String email, final int type, final String password, final ResultCallback callback, Boolean aBoolean) {
        final Account acc = new Account(email, type);
        acc.setPassword(password);
        acc.setType(type);

        Single.create((SingleOnSubscribe<Account>) emitter ->
                emitSignIn(acc, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> notifySignInResult(callback, result), error -> notifySignInFailure(callback, error));
    }

    private void emitSignIn(Account acc, SingleEmitter emitter) throws MessagingException {
        emitter.onSuccess(signInImap(acc));
    }

    private static void notifySignInResult(final ResultCallback callback, final Account acc) {
        callback.onSuccess(acc);
    }

    private static void notifySignInFailure(final ResultCallback callback, final Throwable throwable) {
        callback.onError(throwable.getMessage());
    }

    /**
     * This variant reuses the Account passed in instead of building one. The token is handed to
     * signInGmailOAuth, which uses it in place of a password.
     */
    public void signInByToken(final String email, final String token, final int type, final Account acc, ResultCallback<Account> callback) {

        AppLogger.info("JavaMailApi signInByToken");

        Consumer<Boolean> next = aBoolean -> doSignInByToken(acc, type, token, callback, aBoolean);

        cancelAllProcessed(next);
    }

    /**
     * Unlike the password flows, the caller's Account object is changed in place and returned
     * through the callback.
     */
    private void doSignInByToken(Account acc, final int type, final String token, ResultCallback callback, final Boolean aBoolean) {

        acc.setType(type);

        Single.create((SingleOnSubscribe<Account>) emitter ->
                emitGmailSignIn(acc, token, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> notifyTokenSignInResult(callback, result), error -> notifyTokenSignInFailure(callback, error));
    }

    private void emitGmailSignIn(Account acc, String token, SingleEmitter emitter) throws MessagingException {
        emitter.onSuccess(signInGmailOAuth(acc, token));
    }

    private static void notifyTokenSignInResult(final ResultCallback callback, final Account acc) {
        callback.onSuccess(acc);
    }

    private static void notifyTokenSignInFailure(final ResultCallback callback, final Throwable throwable) {
        callback.onError(throwable.getMessage());
    }

    /**
     * Loads a page of headers from folderLabel. A first-page load, with isLoadMore false, disposes
     * earlier subscriptions and stops the body thread so their results no longer arrive; a
     * load-more keeps them. Lists for the account's primary folder go straight to the callback;
     * other folders' lists pass through MailActions.filterNewEmails first. The callback may be
     * null.
     */
    public void getEmailsFromServer(final String folderLabel, final int skip, final int take, final Account account, final boolean isLoadMore, final ResultCallback<List<Email>> callback) {

        AppLogger.info("JavaMailApi getEmailsFromServer", folderLabel);

        if (!isLoadMore) {
            disposables.clear();
            cancelBodyFetch();
        }

        Log.d("TungDT", "getEmailsFromServer");

        // onSubscribe registers this subscription, so a later disposables.clear() from another
        // load or action stops its result from arriving.
        Observable.create((ObservableOnSubscribe<List<Email>>) emitter -> fetchEmailsFromServer(folderLabel, skip, take, account, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Email>>() {
            @Override
            public void onNext(List<Email> list) {
                onSuccess(list);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            // Not an Observer method; onNext forwards here.
            public void onSuccess(List<Email> list) {
                // equals is called on folderLabel, so it must not be null.
                if (folderLabel.equals(account.getPrimaryFolder())) {
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } else {
                    MailActions.filterNewEmails(list, new ResultCallback<List<Email>>() {
                        @Override
                        public void onSuccess(List<Email> emails) {
                            if (callback != null) {
                                callback.onSuccess(emails);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError("Error when get email: " + e.getMessage());
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Fetches the headers of one page: checks network and store, opens or reuses the folder, picks
     * a message-number range from the end of the folder, prefetches envelope data, caches the
     * IMAPMessages by Message-ID for the body thread, converts them and sorts newest first. When
     * skip reaches the message count, an empty list is emitted.
     */
    private void fetchEmailsFromServer(String folderLabel, int skip, int take, Account account, ObservableEmitter<List<Email>> emitter) {
        try {
            if (!NetworkUtils.isNetworkAvailable() || store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }

            IMAPFolder remoteFolder;
            // A cached folder is reused only while open. A closed or missing one is looked up
            // again and opened read-write, which the flag, move and delete operations sharing this
            // cache need, then stored under the same label.
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            int messageCount = remoteFolder.getMessageCount();

            if (messageCount <= 0) {
                emitter.onNext(new ArrayList<>());
            } else {

                // The profile asks for envelope, content type and structure, flags and the
                // X-mailer header, which fetch below loads for all messages in batched commands
                // rather than one message at a time.
                javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                fp.add(javax.mail.FetchProfile.Item.FLAGS);
                fp.add("X-mailer");

                List<Email> emails = new ArrayList<>();
                // Example: with 40 messages, skip 40 gives an empty list here; skip 10 and take 20
                // read numbers 20 to 30.
                if (skip < messageCount) {
                    // Message numbers are 1-based and both ends inclusive. The lower end is
                    // clamped to 1, so 10 messages with take 50 and skip 0 read numbers 1 to 10.
                    javax.mail.Message[] messages = remoteFolder.getMessages(Math.max((messageCount - take), 1), messageCount - skip);
                    Log.d("TungDT", "before fetch");
                    remoteFolder.fetch(messages, fp);
                    Log.d("TungDT", "get list fetch");
                    for (javax.mail.Message message : messages) {
                        IMAPMessage imapMessage = (IMAPMessage) message;
                        // The entry lets FetchBodyThread reuse this message object instead of
                        // searching the folder for it again.
                        messageCache.put(imapMessage.getMessageID(), imapMessage);
                    }
                    Log.d("TungDT", "done get list fetch");

                    // sort on device
                    Comparator<Email> comparator = new Comparator<Email>() {
                        @Override
                        public int compare(Email o1, Email o2) {
                            return compareByDate(o1, o2);
                        }

                        public int compareByDate(Email a, Email b) {

                            long left = a.dateLong;
                            long right = b.dateLong;

                            if (left > right) {
                                return -1;
                            } else if (left < right) {
                                return 1;
                            }
                            return 0;
                        }
                    };


                    List<javax.mail.Message> messagesList = Arrays.asList(messages);
                    emails = JavaMailConverter.convertMessages(messagesList, folderLabel, account, 1);
                    Collections.sort(emails, comparator);
                    Log.d("TungDT", "JavaMailConverter.convertFromMessage " + messagesList.size());
                }
                emitter.onNext(emails);
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Fails at once without a network, always disposes earlier subscriptions and stops the body
     * thread, and applies no primary-folder filtering. fetchEmailPage does not put messages into
     * messageCache, so the body thread searches the folder for each of them.
     */
    public void loadEmailPage(final String folderLabel, final int skip, final int take, final Account account, final ResultCallback<List<Email>> callback) {

        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(BaseApplication.getInstance().getString(R.string.msg_please_check_internet_connect));
            return;
        }

        disposables.clear();
        cancelBodyFetch();

        // The lambda passes take before skip, matching fetchEmailPage's parameter order, which is
        // the reverse of this method's.
        Observable.create((ObservableOnSubscribe<List<Email>>) emitter -> fetchEmailPage(folderLabel, take, skip, account, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Email>>() {
            @Override
            public void onNext(List<Email> emails) {
                onSuccess(emails);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(List<Email> emails) {
                callback.onSuccess(emails);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError("Error when get email: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Same range logic as fetchEmailsFromServer, without its network check, without the
     * skip-versus-count test and without caching the messages.
     */
    private void fetchEmailPage(String folderLabel, int take, int skip, Account account, ObservableEmitter<List<Email>> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }

            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }

            int messageCount = remoteFolder.getMessageCount();

            if (messageCount <= 0) {
                emitter.onNext(new ArrayList<>());
            } else {

                javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                fp.add(javax.mail.FetchProfile.Item.FLAGS);
                fp.add("X-mailer");

                // Numbers run from count - take up to count - skip. With 120 messages, take 60 and
                // skip 30, this requests 60 through 90. The lower bound is clamped to 1.
                javax.mail.Message[] messages = remoteFolder.getMessages(Math.max((messageCount - take), 1), messageCount - skip);
                remoteFolder.fetch(messages, fp);
                // sort on device
                Comparator<Email> comparator = new Comparator<Email>() {
                    @Override
                    public int compare(Email o1, Email o2) {
                        return compareByDate(o1, o2);
                    }

                    public int compareByDate(Email a, Email b) {

                        long left = a.dateLong;
                        long right = b.dateLong;

                        if (left > right) {
                            return -1;
                        } else if (left < right) {
                            return 1;
                        }
                        return 0;
                    }
                };

                List<Email> emails = JavaMailConverter.convertMessages(Arrays.asList(messages), folderLabel, account, 3);
                Collections.sort(emails, comparator);
                emitter.onNext(emails);
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Searches folderLabel on the server for query in the chosen fields, optionally limited to
     * unread or flagged mail. Earlier subscriptions and the body thread are cancelled first;
     * results are cached by Message-ID for the body thread and delivered newest first.
     */
    public void searchEmails(final String folderLabel, final String query, final boolean searchInSender, final boolean searchInRecipients, final boolean searchInSubject, final boolean searchInUnread, final boolean searchInFlagged, final boolean searchInImportant, final Account account, final ResultCallback<List<Email>> callback) {

        disposables.clear();
        cancelBodyFetch();

        Observable.create((ObservableOnSubscribe<List<Email>>) emitter -> fetchSearchResults(folderLabel, searchInSender, query, searchInRecipients, searchInSubject, searchInUnread, searchInFlagged, account, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Email>>() {
            @Override
            public void onNext(List<Email> emails) {
                onSuccess(emails);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(List<Email> emails) {
                callback.onSuccess(emails);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError("Error when search email : " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void fetchSearchResults(String folderLabel, boolean searchInSender, String query, boolean searchInRecipients, boolean searchInSubject, boolean searchInUnread, boolean searchInFlagged, Account account, ObservableEmitter<List<Email>> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }
            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            int messageCount = remoteFolder.getMessageCount();

            if (messageCount <= 0) {
                emitter.onNext(new ArrayList<>());
            } else {
                javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                fp.add(javax.mail.FetchProfile.Item.FLAGS);
                fp.add("X-mailer");
                // Each enabled field appends its terms to this list; any of them may match, and the
                // unread and flagged options then narrow the matches.
                List<SearchTerm> terms = new ArrayList<>();
                if (searchInSender) {
                    terms.add(new FromStringTerm(query));
                }
                // Recipients cover To and Cc as two separate terms; Bcc is not searched.
                if (searchInRecipients) {
                    terms.add(new javax.mail.search.RecipientStringTerm(javax.mail.Message.RecipientType.TO, query));
                    terms.add(new javax.mail.search.RecipientStringTerm(javax.mail.Message.RecipientType.CC, query));
                }
                if (searchInSubject) {
                    terms.add(new SubjectTerm(query));
                }
                // Example: sender and subject enabled, unread on and query "report" give (From
                // contains report OR Subject contains report) AND not Seen.
                SearchTerm[] st = terms.toArray(new SearchTerm[terms.size()]);
                SearchTerm searchTerm = new javax.mail.search.OrTerm(st);
                if (searchInUnread) {
                    searchTerm = new javax.mail.search.AndTerm(searchTerm, new javax.mail.search.FlagTerm(new javax.mail.Flags(javax.mail.Flags.Flag.SEEN), false));
                }
                if (searchInFlagged) {
                    searchTerm = new javax.mail.search.AndTerm(searchTerm, new javax.mail.search.FlagTerm(new javax.mail.Flags(javax.mail.Flags.Flag.FLAGGED), true));
                }
                // The search runs on the server over the whole folder, not only over the page
                // shown.
                javax.mail.Message[] messages = remoteFolder.search(searchTerm);

                // fetch envelope, content info and flags
                remoteFolder.fetch(messages, fp);
                // save message to cache
                for (javax.mail.Message message : messages) {
                    IMAPMessage imapMessage = (IMAPMessage) message;
                    messageCache.put(imapMessage.getMessageID(), imapMessage);
                }

                //SORT ON DEVICE
                Comparator<Email> comparator = new Comparator<Email>() {
                    @Override
                    public int compare(Email o1, Email o2) {
                        return compareByDate(o1, o2);
                    }

                    public int compareByDate(Email a, Email b) {

                        long left = a.dateLong;
                        long right = b.dateLong;

                        if (left > right) {
                            return -1;
                        } else if (left < right) {
                            return 1;
                        }
                        return 0;
                    }
                };
                List<Email> emails = JavaMailConverter.convertMessages(Arrays.asList(messages), folderLabel, account, 2);
                Collections.sort(emails, comparator);
                emitter.onNext(emails);
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Lists every message in folderLabel without the Seen flag, found by a server-side search with
     * no paging, newest first. Earlier subscriptions and the body thread are cancelled first.
     */
    public void loadUnreadEmails(final String folderLabel, final Account account, final ResultCallback<List<Email>> callback) {
        disposables.clear();
        cancelBodyFetch();

        Observable.create((ObservableOnSubscribe<List<Email>>) emitter -> fetchUnreadEmails(folderLabel, account, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Email>>() {
            @Override
            public void onNext(List<Email> emails) {
                onSuccess(emails);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(List<Email> emails) {
                callback.onSuccess(emails);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError("Error when filter unread email: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void fetchUnreadEmails(String folderLabel, Account account, ObservableEmitter<List<Email>> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }
            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            int messageCount = remoteFolder.getMessageCount();

            if (messageCount <= 0) {
                emitter.onNext(new ArrayList<>());
            } else {
                javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                fp.add(javax.mail.FetchProfile.Item.FLAGS);
                fp.add("X-mailer");

                // FlagTerm with false matches messages that lack the flag, here those not yet
                // read; the count check above only short-circuits an empty folder.
                javax.mail.Message[] messages = remoteFolder.search(new javax.mail.search.FlagTerm(new javax.mail.Flags(javax.mail.Flags.Flag.SEEN), false));

                // fetch envelope, content info and flags
                remoteFolder.fetch(messages, fp);
                // save message to cache
                for (javax.mail.Message message : messages) {
                    IMAPMessage imapMessage = (IMAPMessage) message;
                    messageCache.put(imapMessage.getMessageID(), imapMessage);
                }

                //SORT ON DEVICE
                Comparator<Email> comparator = new Comparator<Email>() {
                    @Override
                    public int compare(Email o1, Email o2) {
                        return compareByDate(o1, o2);
                    }

                    public int compareByDate(Email a, Email b) {

                        long left = a.dateLong;
                        long right = b.dateLong;
                        if (left > right) {
                            return -1;
                        } else if (left < right) {
                            return 1;
                        }
                        return 0;
                    }
                };
                List<Email> emails = JavaMailConverter.convertMessages(Arrays.asList(messages), folderLabel, account, 3);
                Collections.sort(emails, comparator);
                emitter.onNext(emails);
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Same as loadUnreadEmails, but selects the messages carrying the Flagged flag.
     */
    public void loadFlaggedEmails(final String folderLabel, final Account account, final ResultCallback<List<Email>> callback) {
        disposables.clear();
        cancelBodyFetch();

        Observable.create((ObservableOnSubscribe<List<Email>>) emitter -> fetchFlaggedEmails(folderLabel, account, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<List<Email>>() {
            @Override
            public void onNext(List<Email> emails) {
                onSuccess(emails);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(List<Email> emails) {
                callback.onSuccess(emails);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError("Error when filter Flagged email: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private void fetchFlaggedEmails(String folderLabel, Account account, ObservableEmitter<List<Email>> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }
            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            int messageCount = remoteFolder.getMessageCount();

            if (messageCount <= 0) {
                emitter.onNext(new ArrayList<>());
            } else {
                javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                fp.add(javax.mail.FetchProfile.Item.FLAGS);
                fp.add("X-mailer");

                javax.mail.Message[] messages = remoteFolder.search(new javax.mail.search.FlagTerm(new javax.mail.Flags(javax.mail.Flags.Flag.FLAGGED), true));

                // fetch envelope, content info and flags
                remoteFolder.fetch(messages, fp);
                // save message to cache
                for (javax.mail.Message message : messages) {
                    IMAPMessage imapMessage = (IMAPMessage) message;
                    messageCache.put(imapMessage.getMessageID(), imapMessage);
                }

                //SORT ON DEVICE
                Comparator<Email> comparator = new Comparator<Email>() {
                    @Override
                    public int compare(Email o1, Email o2) {
                        return compareByDate(o1, o2);
                    }

                    public int compareByDate(Email a, Email b) {
                        long left = a.dateLong;
                        long right = b.dateLong;
                        if (left > right) {
                            return -1;
                        } else if (left < right) {
                            return 1;
                        }
                        return 0;
                    }
                };
                List<Email> emails = JavaMailConverter.convertMessages(Arrays.asList(messages), folderLabel, account, 3);
                Collections.sort(emails, comparator);
                emitter.onNext(emails);
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Closes the store on a new thread, so a caller on the main thread does not wait on the
     * network. The field keeps the closed store: isConnected() then returns false and the checks
     * elsewhere take their not-connected branch until a sign-in creates a new store. Until the
     * thread finishes, the store can still look connected.
     */
    public void closeStore() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (store != null) {
                    try {
                        store.close();
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Writes the email's read and flagged state to the server, after disposables.clear() has
     * cancelled any load or action still delivering. The callback gets the same Email back on
     * success and on failure; a missing store or an exception also queues a MASK action for
     * syncPendingActions.
     */
    public void maskMessage(final Email email, final ResultCallback<Email> callback) {

        disposables.clear();

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doMaskMessage(email, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(email);
            }

            @Override
            public void onError(Throwable e) {
                callback.onFailure(email, "Error when mask message :" + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Finds the message by Message-ID in email.folder and sets Seen and Flagged. Without a store,
     * or when an exception is thrown, the change is queued; an empty folder or a missing message
     * is only reported.
     */
    private void doMaskMessage(Email email, ObservableEmitter<Boolean> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                // savePendingAction stores its fourth argument as seen and its fifth as flagged,
                // so !email.isUnRead and email.isFlagged land in the fields with matching meaning.
                savePendingAction(ActionType.MASK, email.messageId, AccountManager.getCurrentAccount().getEmail(), !email.isUnRead, email.isFlagged, email.folder, null);
                emitError(emitter, "Store was not connected !");
                return;
            }

            String folderLabel = email.folder;

            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            if (remoteFolder.getMessageCount() <= 0) {
                emitError(emitter, "No message in this folder !");
            } else {
                // The lookup is by messageId alone (the sender is not the account for received
                // mail); only the first hit is updated.
                SearchTerm[] searchTerms = new SearchTerm[]{new MessageIDTerm(email.messageId)};
                // An AndTerm of a single term matches exactly what that term matches.
                javax.mail.search.AndTerm searchTerm = new javax.mail.search.AndTerm(searchTerms);

                javax.mail.Message[] messages = remoteFolder.search(searchTerm);
                if (messages != null && messages.length > 0) {
                    javax.mail.Message message = messages[0];
                    // Read state is written as the inverse of email.isUnRead, and flagged state as
                    // email.isFlagged.
                    message.setFlag(javax.mail.Flags.Flag.SEEN, !email.isUnRead);
                    message.setFlag(javax.mail.Flags.Flag.FLAGGED, email.isFlagged);
                    emitter.onNext(true);
                } else {
                    emitError(emitter, "No message was found!");
                }
            }
            // After an error was emitted above, the emitter ignores this onComplete.
            emitter.onComplete();
        } catch (MessagingException e) {
            savePendingAction(ActionType.MASK, email.messageId, AccountManager.getCurrentAccount().getEmail(), !email.isUnRead, email.isFlagged, email.folder, null);
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            savePendingAction(ActionType.MASK, email.messageId, AccountManager.getCurrentAccount().getEmail(), !email.isUnRead, email.isFlagged, email.folder, null);
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Static, so one download task is tracked for all instances: the latest. cancelDownload
     * reaches only that task; a download started before it keeps running.
     */
    private static AsyncTask<Void, Integer, String> downloadTask;

    /**
     * Downloads one attachment of email on an AsyncTask. onStart runs on the main thread before
     * the work, progress reports the bytes written so far, and the background result is a message
     * string: the empty string means success, anything else goes to onError.
     */
    public void downloadAttachment(final Email email, final Attachment attachment, final DownloadCallback<Attachment> callback) {

        downloadTask = new AsyncTask<Void, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            @Override
            protected String doInBackground(Void... voids) {
                return downloadFile(voids);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgress(values);
            }

            @Override
            protected void onPostExecute(String message) {
                onDownloadResult(message);
            }

            // Finds the message by Message-ID in email.folder, loads its envelope and content
            // info, and writes the first top-level part whose disposition is attachment and whose
            // decoded file name equals the attachment's name, ignoring case, into the download
            // directory. Parts inside nested multiparts are not examined.
            protected String downloadFile(Void... voids) {

                try {

                    Log.d("TungDT", "Start download file");

                    if (store == null || !store.isConnected()) {
                        return "Store was not connected !";
                    }
                    String folderLabel = email.folder;

                    IMAPFolder remoteFolder;
                    if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                        remoteFolder = openFolders.get(folderLabel);
                    } else {
                        remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                        remoteFolder.open(Folder.READ_WRITE);
                        openFolders.put(folderLabel, remoteFolder);
                    }

                    javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                    fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                    fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                    if (remoteFolder.getMessageCount() <= 0) {

                        return "No message in this folder !";
                    } else {
                        Log.d("TungDT", "Start search file");
                        SearchTerm[] searchTerms = new SearchTerm[]{new MessageIDTerm(email.messageId)};
                        javax.mail.search.AndTerm searchTerm = new javax.mail.search.AndTerm(searchTerms);
                        javax.mail.Message[] messages = remoteFolder.search(searchTerm);

                        Log.d("TungDT", "Start search done ----");

                        if (messages != null && messages.length > 0) {
                            remoteFolder.fetch(messages, fp);

                            IMAPMessage msg = (IMAPMessage) messages[0];

                            // The content type is checked for the word multipart before the cast;
                            // a single-part message is reported as having no attachment.
                            if (msg.getContentType().contains("multipart")) {

                                Multipart multipart = (Multipart) msg.getContent();

                                int numberOfParts = multipart.getCount();

                                for (int partCount = 0; partCount < numberOfParts; partCount++) {

                                    javax.mail.internet.MimeBodyPart part = (javax.mail.internet.MimeBodyPart) multipart.getBodyPart(partCount);

                                    // Example: a part named "Report.PDF" matches an attachment
                                    // named "report.pdf"; a part whose disposition is inline never
                                    // matches.
                                    if ("attachment".equalsIgnoreCase(part.getDisposition()) && AppPrefs.decodeFileName(part.getFileName()).equalsIgnoreCase(attachment.getName())) {

                                        Log.d("TungDT", "Start getInputStream file");

                                        InputStream is = part.getInputStream();

                                        Log.d("TungDT", "InputStream file size : " + is.available());
                                        // AttachmentFiles derives the target path from the
                                        // attachment; a file already at that path is overwritten,
                                        // because FileOutputStream truncates it on opening.
                                        File targetFile = new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), AttachmentFiles.getFileName(attachment)));

                                        if (!targetFile.exists()) {
                                            targetFile.createNewFile();
                                        }

                                        FileOutputStream fos = new FileOutputStream(targetFile);


                                        // The buffer is as large as available() reports, or 8 KiB
                                        // (8192 bytes) when it reports 0; the value only sizes the
                                        // buffer and is not taken as the file size.
                                        int bufferSize = is.available() > 0 ? is.available() : 8 * 1024;

                                        byte[] buffer = new byte[bufferSize];

                                        int bufferLength;
                                        long downloadedCount = 0;
                                        while ((bufferLength = is.read(buffer)) != -1) {
                                            {
                                                // Cancellation is checked once per chunk read, so
                                                // cancel(true) takes effect at the next chunk; the
                                                // partial file is deleted and the stream closed.
                                                if (isCancelled()) {
                                                    targetFile.delete();
                                                    fos.close();
                                                    return "Cancel";
                                                }
                                                downloadedCount += bufferLength;
                                                Log.d("TungDT", "Downloaded file total : " + downloadedCount);
                                                // publishing the progress
                                                if (attachment.size > 0) {
                                                    publishProgress((int) (downloadedCount));
                                                }
                                                fos.write(buffer, 0, bufferLength);
                                            }
                                        }
                                        fos.flush();
                                        fos.close();

                                        // The stored path is built the same way as the target
                                        // file's path above.
                                        attachment.setLocalPath(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), AttachmentFiles.getFileName(attachment)));

                                        Log.d("TungDT", "Download file success");
                                        return "";
                                    }
                                }

                            } else {
                                return "No attachment!";
                            }
                        } else {
                            return "No message was found!";
                        }
                    }
                } catch (MessagingException e) {
                    return "MessagingException : " + e.toString();
                } catch (Exception e) {
                    return "Exception : " + e.toString();
                }
                return "";
            }


            // Forwards the first published value, the byte count, to the callback on the main
            // thread.
            protected void updateProgress(Integer... values) {
                super.onProgressUpdate(values);
                callback.onProgress(values[0]);
            }

            // Runs on the main thread; the empty string is downloadFile's success signal.
            protected void onDownloadResult(String message) {
                if (TextUtils.isEmpty(message)) {
                    callback.onComplete(attachment);
                } else {
                    Log.d("TungDT", "onError: " + message);
                    callback.onError("Error when mask message :" + message);
                }
            }
        };

        downloadTask.execute();
    }

    /**
     * cancel(true) also interrupts the worker thread. A cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so the callback gets neither onComplete nor onError for that
     * download.
     */
    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    /**
     * Moves one email from sourceFolder to destinationFolder on the server, cancelling earlier
     * loads and actions first. The callback receives the same Email on success and on failure.
     */
    public void moveMail(final Email email, final String destinationFolder, final String sourceFolder, final ResultCallback<Email> callback) {

        disposables.clear();

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doMoveMail(email, sourceFolder, destinationFolder, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(email);
            }

            @Override
            public void onError(Throwable e) {
                callback.onFailure(email, "Error when move mail : " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Moves every message in sourceFolder whose Message-ID equals email.messageId. Without a
     * store, or on an exception, a MOVE action is queued for syncPendingActions; an empty folder
     * or no match is only reported. Both folders are opened read-write and kept in the cache.
     */
    private void doMoveMail(Email email, String sourceFolder, String destinationFolder, ObservableEmitter<Boolean> emitter) {

        try {
            if (store == null || !store.isConnected()) {
                savePendingAction(ActionType.MOVE, email.messageId, AccountManager.getCurrentAccount().getEmail(), false, false, sourceFolder, destinationFolder);
                emitError(emitter, "Store was not connected !");
                return;
            }

            IMAPFolder remoteFolder_source;
            if (openFolders.get(sourceFolder) != null && openFolders.get(sourceFolder).isOpen()) {
                remoteFolder_source = openFolders.get(sourceFolder);
            } else {
                remoteFolder_source = (IMAPFolder) store.getFolder(sourceFolder);
                remoteFolder_source.open(Folder.READ_WRITE);
                openFolders.put(sourceFolder, remoteFolder_source);
            }

            IMAPFolder remoteFolder_destination;
            if (openFolders.get(destinationFolder) != null && openFolders.get(destinationFolder).isOpen()) {
                remoteFolder_destination = openFolders.get(destinationFolder);
            } else {
                remoteFolder_destination = (IMAPFolder) store.getFolder(destinationFolder);
                remoteFolder_destination.open(Folder.READ_WRITE);
                openFolders.put(destinationFolder, remoteFolder_destination);
            }

            // The count of a cached open folder is refreshed only after a second without commands,
            // so it may miss mail that just arrived: the server's count is asked for instead.
            if (store.getFolder(sourceFolder).getMessageCount() <= 0) {
                emitError(emitter, "No message in folder !");
            } else {
                SearchTerm[] searchTerms = new SearchTerm[]{new MessageIDTerm(email.messageId)};
                javax.mail.search.AndTerm searchTerm = new javax.mail.search.AndTerm(searchTerms);
                javax.mail.Message[] messages = remoteFolder_source.search(searchTerm);
                if (messages != null && messages.length > 0) {
                    // All matches are moved, unlike doMaskMessage, which changes only the first.
                    // The expunge without arguments removes every message in the source folder
                    // that carries the deleted flag, not only these.
                    remoteFolder_source.moveMessages(messages, remoteFolder_destination);
                    remoteFolder_source.expunge();
                    emitter.onNext(true);
                } else {
                    emitError(emitter, "No message was found!");
                }
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            savePendingAction(ActionType.MOVE, email.messageId, AccountManager.getCurrentAccount().getEmail(), false, false, sourceFolder, destinationFolder);
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            savePendingAction(ActionType.MOVE, email.messageId, AccountManager.getCurrentAccount().getEmail(), false, false, sourceFolder, destinationFolder);
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Starts or feeds the background body loader for the given Message-IDs in folderLabel, doing
     * nothing without a network or IDs. A running thread is kept only when searchFolder or
     * fetchFolder already has folderLabel as full name and the thread still takes IDs; another
     * folder stops the old thread and starts a new one. Example: a thread working in INBOX takes
     * [a, b] for INBOX; a call for Sent starts a fresh thread.
     */
    public void fetchBodies(List<String> ids, String folderLabel) {
        if (!NetworkUtils.isNetworkAvailable()) {
            AppLogger.info("JavaMailApi getBodyForMails", "no internet");
            return;
        }
        if (ids == null || ids.size() == 0) {
            return;
        }

        // Both folder fields are null before any thread has searched or fetched and after
        // cancelAllProcessed; a new thread is started then.
        if (searchFolder == null && fetchFolder == null) {
            bodyThread = new FetchBodyThread(ids, folderLabel);
            bodyThread.start();
        } else {
            String searchFolderName = searchFolder == null ? "" : searchFolder.getFullName();
            String fetchFolderName = fetchFolder == null ? "" : fetchFolder.getFullName();
            if (!searchFolderName.equals(folderLabel) && !fetchFolderName.equals(folderLabel)) {
                if (bodyThread != null) {
                    // stop only clears the flag. The old thread finishes the message it is on, and
                    // results it reads after the stop are not written, because it checks running
                    // before storing.
                    bodyThread.stop(true);
                    bodyThread = null;
                }
                bodyThread = new FetchBodyThread(ids, folderLabel);
                bodyThread.start();
            } else {
                if (bodyThread == null) {
                    bodyThread = new FetchBodyThread(ids, folderLabel);
                    bodyThread.start();
                } else {
                    // A running thread takes the IDs unless its loop has already ended; a finished
                    // thread is replaced instead.
                    if (bodyThread.addPendingIds(ids)) {
                        AppLogger.debug("FetchBodyThread thread not end : + getBody");
                    } else {
                        bodyThread = new FetchBodyThread(ids, folderLabel);
                        bodyThread.start();
                    }
                }
            }
        }
    }

    /**
     * Stops the body loader and forgets which bodies were stored, so a later thread loads every
     * requested body again.
     */
    public void cancelBodyFetch() {
        if (bodyThread != null) {
            bodyThread.stop(true);
            bodyThread = null;
        }
        clearFetchedBodyIds();
    }

    /**
     * Sends email on an io thread and, on success or failure, posts a ThreadState event with the
     * DETAIL or LIST timestamp chosen from listType and active set to the outcome. The
     * subscription is not added to disposables, so clear() calls elsewhere do not stop its result
     * from arriving.
     */
    public void sendMail(final Email email, final Email draft, final int listType, final ResultCallback<Boolean> callback, final ResultCallback<Boolean> draftCallBack) {

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doSendMail(draft, email, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            public void onSuccess(Boolean aBoolean) {

                ThreadState threadState = new ThreadState();
                if (listType == MailListType.MAIL_DETAIL.getCode()) {
                    threadState.timestamp = SyncTimes.DETAIL;
                } else {
                    threadState.timestamp = SyncTimes.LIST;
                }
                threadState.active = true;
                org.greenrobot.eventbus.EventBus.getDefault().post(threadState);
                callback.onSuccess(true);
            }

            @Override
            public void onError(Throwable e) {

                ThreadState threadState = new ThreadState();
                if (listType == MailListType.MAIL_DETAIL.getCode()) {
                    threadState.timestamp = SyncTimes.DETAIL;
                } else {
                    threadState.timestamp = SyncTimes.LIST;
                }
                threadState.active = false;
                org.greenrobot.eventbus.EventBus.getDefault().post(threadState);

                callback.onError("Send mail error : " + e.getMessage());
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Builds the message from email and sends it. After a successful send it appends a read copy
     * to the Sent folder and then removes the draft, if one is given, locally and on the server.
     * If building or sending throws, the email is saved as an outbox row for doSendOutbox and the
     * draft is removed the same way.
     */
    @SuppressWarnings("unchecked")
    private void doSendMail(Email draft, Email email, ObservableEmitter<Boolean> emitter) {
        try {

            // A draft with a positive date hands its date to the email; otherwise the current time
            // is used. The MIME message's sent date below is the current time in both cases.
            if (draft != null && draft.dateLong > 0) {
                email.dateLong = draft.dateLong;
                email.date = draft.date;
            } else {
                email.dateLong = System.currentTimeMillis();
                email.date = AppPrefs.formatDate(BaseApplication.getInstance(), email.dateLong);
            }

            // Transport.send uses the message's own session, so creating it on smtpSession
            // supplies the SMTP host, port and authenticator.
            javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(smtpSession);

            mimeMessage.setFrom(email.fromAddress);
            // Each recipient becomes an InternetAddress with address and display name. setPersonal
            // can throw UnsupportedEncodingException, which lands in the general catch and turns
            // the mail into an outbox row.
            if (email.toAddress != null && !email.toAddress.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.toAddress) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            if (email.cc != null && !email.cc.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.cc) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            if (email.bcc != null && !email.bcc.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.bcc) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            mimeMessage.setSubject(email.subject);

            // Create a multipar message
            Multipart multipart = new javax.mail.internet.MimeMultipart();
            javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
            // The body goes first, as HTML in UTF-8; attachments follow as further parts.
            htmlPart.setContent(email.body, "text/html; charset=utf-8");
            multipart.addBodyPart(htmlPart);
            if (email.attachments != null && !email.attachments.isEmpty()) {
                List<Attachment> newAttachments = new ArrayList<>();
                for (Attachment attachment : email.attachments) {
                    // attachFile already names the part after the file; a non-empty attachment
                    // name replaces that name.
                    if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                        javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                        if (TextUtils.isEmpty(attachment.getName())) {
                            messageBodyPart.attachFile(attachment.getLocalPath());
                        } else {
                            messageBodyPart.attachFile(attachment.getLocalPath());
                            messageBodyPart.setFileName(attachment.getName());
                        }
                        multipart.addBodyPart(messageBodyPart);
                    } else {
                        newAttachments.add(attachment);
                    }
                }
                // Attachments without a local file are taken from the message with the same
                // Message-ID in email.folder, saved to files and then attached. If that message or
                // a matching part is not found, those attachments are not added.
                if (newAttachments.size() > 0) {
                    String folderLabel = email.folder;

                    IMAPFolder remoteFolder;
                    if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                        remoteFolder = openFolders.get(folderLabel);
                    } else {
                        remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                        remoteFolder.open(Folder.READ_WRITE);
                        openFolders.put(folderLabel, remoteFolder);
                    }
                    if (remoteFolder.getMessageCount() > 0) {
                        SearchTerm[] searchTerms = new SearchTerm[]{new MessageIDTerm(email.messageId)};
                        javax.mail.search.AndTerm searchTerm = new javax.mail.search.AndTerm(searchTerms);
                        javax.mail.Message[] messages = remoteFolder.search(searchTerm);
                        javax.mail.Message message = null;
                        if (messages != null && messages.length > 0) {
                            message = messages[0];
                        }
                        if (message != null) {
                            for (Attachment attachment : newAttachments) {
                                saveAttachmentFromMessage(message, attachment);
                            }
                            for (Attachment attachment : newAttachments) {
                                if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                    javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                                    if (TextUtils.isEmpty(attachment.getName())) {
                                        messageBodyPart.attachFile(attachment.getLocalPath());
                                    } else {
                                        messageBodyPart.attachFile(attachment.getLocalPath());
                                        messageBodyPart.setFileName(attachment.getName());
                                    }
                                    multipart.addBodyPart(messageBodyPart);
                                }
                            }
                        }
                    }
                }
            }
            mimeMessage.setContent(multipart);
            mimeMessage.setSentDate(new Date());
            // Transport.send connects with the session settings, sends and closes the connection;
            // it throws SendFailedException when the server rejects addresses.
            Transport.send(mimeMessage);
            Log.d("TungDT", "Sent !!!");
            // Accounts of type 1 skip this step. For the others, the sent copy is appended to the
            // folder given type 2 by loadFolders, which is created first if missing. Errors while
            // opening, creating or appending are only printed and do not fail the send, as in
            // doSendOutbox: the mail has already gone out.
            try {
                if (AccountManager.getCurrentAccount().getType() != 1) {
                    if (sentFolder == null || !sentFolder.isOpen()) {
                        for (MailFolder mailFolder : AccountManager.getCurrentAccount().folders) {
                            if (mailFolder.type == 2) {
                                sentFolder = store.getFolder(mailFolder.fullName);
                                if (!sentFolder.exists()) {
                                    sentFolder.create(Folder.HOLDS_MESSAGES);
                                }
                                sentFolder.open(Folder.READ_WRITE);
                                break;
                            }
                        }
                    }

                    if (sentFolder != null && sentFolder.isOpen()) {
                        try {
                            // Seen is set on the local message before the append, and the append
                            // writes the message's flags along with it, so the stored copy is
                            // already read.
                            mimeMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);
                            sentFolder.appendMessages(new javax.mail.Message[]{mimeMessage});
                        } catch (Exception ex) {
                            System.out.println("error processing message " + ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println("error processing message " + ex.getMessage());
            }
            // The local draft row goes by messageId; the server copy goes by emailServerId through
            // deleteMessage, which runs on its own and queues a pending delete if it throws. An
            // exception here is emitted as an error, and the emitter then ignores the onNext and
            // onComplete that follow.
            if (draft != null) {
                try {
                    EmailRepository.getInstance().database.emailDao().deleteById(draft.messageId);
                    deleteMessage(draft.folder, draft.emailServerId, null);
                } catch (Exception ex) {
                    emitError(emitter, "SendFailedException :" + ex.toString());
                }
            }
            emitter.onNext(true);
            emitter.onComplete();
        } catch (SendFailedException ex) {
            email.accountEmail = AccountManager.getCurrentEmail();

            // Html.fromHtml drops the markup, so the snippet holds only the text.
            Spanned spanned = Html.fromHtml(email.body);
            email.snippet = spanned.toString();
            email.folder = "outbox";
            email.syncWithServerState = 1;
            // Type 1 is the kind the folder lists and doSendOutbox read back.
            email.type = 1;
            if (TextUtils.isEmpty(email.messageId)) {
                email.messageId = String.valueOf(System.currentTimeMillis());
            }
            EmailRepository.getInstance().database.emailDao().insert(email);
            if (draft != null) {
                try {
                    EmailRepository.getInstance().database.emailDao().deleteById(draft.messageId);
                    deleteMessage(draft.folder, draft.emailServerId, null);
                } catch (Exception e) {
                    emitError(emitter, "SendFailedException :" + ex.toString());
                }
            }
            // Reported as an error even though the mail now waits in the outbox.
            emitError(emitter, "SendFailedException :" + ex.toString());

        } catch (MessagingException ex) {
            email.accountEmail = AccountManager.getCurrentEmail();
            Spanned spanned = Html.fromHtml(email.body);
            email.snippet = spanned.toString();
            email.folder = "outbox";
            email.syncWithServerState = 1;
            email.type = 1;
            if (TextUtils.isEmpty(email.messageId)) {
                email.messageId = String.valueOf(System.currentTimeMillis());
            }
            EmailRepository.getInstance().database.emailDao().insert(email);
            if (draft != null) {
                try {
                    EmailRepository.getInstance().database.emailDao().deleteById(draft.messageId);
                    deleteMessage(draft.folder, draft.emailServerId, null);
                } catch (Exception e) {
                    emitError(emitter, "SendFailedException :" + ex.toString());
                }
            }
            emitError(emitter, "SendFailedException :" + ex.toString());
        } catch (Exception ex) {
            email.accountEmail = AccountManager.getCurrentEmail();
            Spanned spanned = Html.fromHtml(email.body);
            email.snippet = spanned.toString();
            email.folder = "outbox";
            email.syncWithServerState = 1;
            email.type = 1;
            if (TextUtils.isEmpty(email.messageId)) {
                email.messageId = String.valueOf(System.currentTimeMillis());
            }
            EmailRepository.getInstance().database.emailDao().insert(email);
            if (draft != null) {
                try {
                    EmailRepository.getInstance().database.emailDao().deleteById(draft.messageId);
                    deleteMessage(draft.folder, draft.emailServerId, null);
                } catch (Exception e) {
                    emitError(emitter, "SendFailedException :" + ex.toString());
                }
            }
            emitError(emitter, "SendFailedException :" + ex.toString());
        }
    }

    /**
     * Writes each top-level part matching the attachment's name to its download file, without
     * progress or cancellation, and sets the local path. A later part with the same name
     * overwrites the file. For a single-part message nothing is written and the local path stays
     * as it was, so when it was empty the callers' checks leave the attachment out.
     */
    private void saveAttachmentFromMessage(javax.mail.Message message, Attachment attachment) throws IOException, MessagingException {
        IMAPMessage msg = (IMAPMessage) message;
        if (msg.getContentType().contains("multipart")) {
            Multipart multipart = (Multipart) msg.getContent();
            int numberOfParts = multipart.getCount();
            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                javax.mail.internet.MimeBodyPart part = (javax.mail.internet.MimeBodyPart) multipart.getBodyPart(partCount);
                if ("attachment".equalsIgnoreCase(part.getDisposition()) && AppPrefs.decodeFileName(part.getFileName()).equalsIgnoreCase(attachment.getName())) {

                    Log.d("TungDT", " All Start getInputStream file");
                    InputStream is = part.getInputStream();
                    Log.d("TungDT", "All InputStream file size : " + is.available());
                    File targetFile = new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), AttachmentFiles.getFileName(attachment)));
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }
                    FileOutputStream fos = new FileOutputStream(targetFile);

                    int bufferSize = is.available() > 0 ? is.available() : 8 * 1024;

                    byte[] buffer = new byte[bufferSize];

                    int bufferLength;
                    long downloadedCount = 0;

                    while ((bufferLength = is.read(buffer)) != -1) {
                        {
                            downloadedCount += bufferLength;
                            Log.d("TungDT", "All Downloaded file total : " + downloadedCount);

                            fos.write(buffer, 0, bufferLength);
                        }
                    }
                    fos.flush();
                    fos.close();

                    attachment.setLocalPath(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), AttachmentFiles.getFileName(attachment)));

                    Log.d("TungDT", "All Download file success");
                }
            }
        }
    }

    /**
     * Stores email as a draft on the server on an io thread. The outcome shows only in the local
     * database row that doSaveDraft writes.
     */
    public void saveDraft(final Email email, ResultCallback<Boolean> callback, ResultCallback<Boolean> draftCallBack) {

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doSaveDraft(email, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

            }

            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * There is no store check here. A null store fails at getFolder and is handled like any other
     * failure, so the draft is stored locally with syncWithServerState 1.
     */
    private void doSaveDraft(final Email email, final ObservableEmitter<Boolean> emitter) {
        try {
            IMAPFolder remoteFolder;

            if (openFolders.get(email.folder) != null && openFolders.get(email.folder).isOpen()) {
                remoteFolder = openFolders.get(email.folder);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(email.folder);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(email.folder, remoteFolder);
            }

            javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(smtpSession);
            mimeMessage.setFrom(email.fromAddress);

            if (email.toAddress != null && !email.toAddress.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.toAddress) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            if (email.cc != null && !email.cc.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.cc) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            if (email.bcc != null && !email.bcc.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.bcc) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            mimeMessage.setSubject(email.subject);

            // Create a multipar message
            Multipart multipart = new javax.mail.internet.MimeMultipart();
            javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
            htmlPart.setContent(email.body, "text/html; charset=utf-8");
            multipart.addBodyPart(htmlPart);
            if (email.attachments != null && !email.attachments.isEmpty()) {
                for (Attachment attachment : email.attachments) {
                    // Each attachment is attached from its local path; nothing is fetched from the
                    // server here, unlike doSendMail.
                    javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                    if (TextUtils.isEmpty(attachment.getName())) {
                        messageBodyPart.attachFile(attachment.getLocalPath());
                    } else {
                        messageBodyPart.attachFile(attachment.getLocalPath());
                        messageBodyPart.setFileName(attachment.getName());
                    }
                    multipart.addBodyPart(messageBodyPart);
                }
            }

            mimeMessage.setContent(multipart);
            mimeMessage.setSentDate(new Date());

            // Flags set on the MimeMessage travel with the append, so the server copy is marked as
            // a draft and as read.
            mimeMessage.setFlag(javax.mail.Flags.Flag.DRAFT, true);
            mimeMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);

            remoteFolder.appendMessages(new javax.mail.internet.MimeMessage[]{mimeMessage});

            // emailServerId and syncWithServerState 2 are stored only when the message has a Message-ID after
            // the append. Without one, nothing is written locally on success.
            if (!StringUtils.isEmpty(mimeMessage.getMessageID())) {
                email.emailServerId = mimeMessage.getMessageID();
                email.syncWithServerState = 2;
                // insert adds a new row; doUpdateDraft writes the same fields with update instead.
                EmailRepository.getInstance().database.emailDao().insert(email);
            }
            emitter.onNext(true);
            emitter.onComplete();
        } catch (SendFailedException ex) {
            // Every failure path stores the draft locally with syncWithServerState 1.
            email.syncWithServerState = 1;
            EmailRepository.getInstance().database.emailDao().insert(email);
            emitError(emitter, "Save draft error :" + ex.toString());
        } catch (MessagingException ex) {
            email.syncWithServerState = 1;
            EmailRepository.getInstance().database.emailDao().insert(email);
            emitError(emitter, "Save draft error :" + ex.toString());
        } catch (Exception ex) {
            email.syncWithServerState = 1;
            EmailRepository.getInstance().database.emailDao().insert(email);
            emitError(emitter, "Save draft error :" + ex.toString());
        }
    }

    /**
     * Replaces a draft on the server on an io thread; the outcome is written to the local row by
     * doUpdateDraft.
     */
    public void updateDraft(final Email email, ResultCallback<Boolean> callback, ResultCallback<Boolean> draftCallBack) {

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doUpdateDraft(email, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

            }

            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Replaces the server copy found by emailServerId with a rebuilt message. Attachments without a
     * local file are first downloaded from that server copy.
     */
    private void doUpdateDraft(final Email email, final ObservableEmitter<Boolean> emitter) {
        try {
            IMAPFolder remoteFolder;
            if (openFolders.get(email.folder) != null && openFolders.get(email.folder).isOpen()) {
                remoteFolder = openFolders.get(email.folder);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(email.folder);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(email.folder, remoteFolder);
            }

            javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(smtpSession);
            mimeMessage.setFrom(email.fromAddress);
            if (email.toAddress != null && !email.toAddress.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.toAddress) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            if (email.cc != null && !email.cc.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.cc) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            if (email.bcc != null && !email.bcc.isEmpty()) {
                List<InternetAddress> internetAddresses = new ArrayList<>();
                for (AccountSignature accountTo : email.bcc) {
                    InternetAddress to = new InternetAddress();
                    to.setAddress(accountTo.address);
                    to.setPersonal(accountTo.name);
                    internetAddresses.add(to);
                }
                mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
            }

            mimeMessage.setSubject(email.subject);

            // Create a multipar message
            Multipart multipart = new javax.mail.internet.MimeMultipart();
            javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
            htmlPart.setContent(email.body, "text/html; charset=utf-8");
            multipart.addBodyPart(htmlPart);
            if (email.attachments != null && !email.attachments.isEmpty()) {
                List<Attachment> newAttachments = new ArrayList<>();
                for (Attachment attachment : email.attachments) {
                    if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                        javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();

                        if (TextUtils.isEmpty(attachment.getName())) {
                            messageBodyPart.attachFile(attachment.getLocalPath());
                        } else {
                            messageBodyPart.attachFile(attachment.getLocalPath());
                            messageBodyPart.setFileName(attachment.getName());
                        }
                        multipart.addBodyPart(messageBodyPart);
                    } else {
                        newAttachments.add(attachment);
                    }
                }

                if (newAttachments.size() > 0) {
                    String folderLabel = email.folder;
                    IMAPFolder folder;
                    if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                        folder = openFolders.get(folderLabel);
                    } else {
                        folder = (IMAPFolder) store.getFolder(folderLabel);
                        folder.open(Folder.READ_WRITE);
                        openFolders.put(folderLabel, folder);
                    }
                    if (folder.getMessageCount() > 0) {
                        // The server copy is found by emailServerId, the ID stored when the draft
                        // was last appended, not by messageId as in doSendMail.
                        SearchTerm[] searchTerms = new SearchTerm[]{new MessageIDTerm(email.emailServerId)};
                        javax.mail.search.AndTerm searchTerm = new javax.mail.search.AndTerm(searchTerms);
                        javax.mail.Message[] messages = folder.search(searchTerm);
                        javax.mail.Message message = null;
                        if (messages != null && messages.length > 0) {
                            message = messages[0];
                        }
                        if (message != null) {
                            for (Attachment attachment : newAttachments) {
                                saveAttachmentFromMessage(message, attachment);
                            }
                            for (Attachment attachment : newAttachments) {
                                if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                    javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                                    if (TextUtils.isEmpty(attachment.getName())) {
                                        messageBodyPart.attachFile(attachment.getLocalPath());
                                    } else {
                                        messageBodyPart.attachFile(attachment.getLocalPath());
                                        messageBodyPart.setFileName(attachment.getName());
                                    }
                                    multipart.addBodyPart(messageBodyPart);
                                }
                            }
                        }
                    }
                }
            }

            mimeMessage.setContent(multipart);
            mimeMessage.setSentDate(new Date());

            mimeMessage.setFlag(javax.mail.Flags.Flag.DRAFT, true);
            mimeMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);
            javax.mail.internet.MimeMessage[] messages = {mimeMessage};
            // The old copy is removed before the new one is appended, so a failure in between
            // leaves no server copy; the local row then gets syncWithServerState 1. Only the first message
            // matching emailServerId is removed. The expunge names that one message, so other messages
            // flagged for deletion in the folder stay.
            javax.mail.Message[] searchedMessages = remoteFolder.search(new MessageIDTerm(email.emailServerId));
            if (searchedMessages != null && searchedMessages.length > 0) {
                javax.mail.Message oldMessage = searchedMessages[0];
                oldMessage.setFlag(javax.mail.Flags.Flag.DELETED, true);
                remoteFolder.expunge(new javax.mail.Message[]{oldMessage});
            }
            remoteFolder.appendMessages(messages);
            if (!StringUtils.isEmpty(mimeMessage.getMessageID())) {
                email.emailServerId = mimeMessage.getMessageID();
                email.syncWithServerState = 2;
                // update rewrites the existing local row instead of inserting another one.
                EmailRepository.getInstance().database.emailDao().update(email);
            }
            emitter.onNext(true);
            emitter.onComplete();
        } catch (SendFailedException ex) {
            email.syncWithServerState = 1;
            EmailRepository.getInstance().database.emailDao().update(email);
            emitError(emitter, "Save draft error :" + ex.toString());
        } catch (MessagingException ex) {
            email.syncWithServerState = 1;
            EmailRepository.getInstance().database.emailDao().update(email);
            emitError(emitter, "Save draft error :" + ex.toString());
        } catch (Exception ex) {
            email.syncWithServerState = 1;
            EmailRepository.getInstance().database.emailDao().update(email);
            emitError(emitter, "Save draft error :" + ex.toString());
        }
    }

    /**
     * Each call pings the server through IMAPStore.isConnected; checkConnected runs it on an io
     * thread.
     */
    public boolean isConnected() {
        return store != null && store.isConnected();
    }

    /**
     * Called by FetchBodyThread after a body is stored; isBodyFetched, and through it the thread's
     * skip check, reads the set.
     */
    public void addFetchedBodyId(String emailId) {
        fetchedBodyIds.add(emailId);
    }

    /**
     * Logs the lookup, then checks the set of stored bodies.
     */
    public boolean isBodyFetched(String emailId) {
        AppLogger.debug(new Object[]{"JavaMailApi isBodyAlreadyGet", emailId});
        return fetchedBodyIds.contains(emailId);
    }

    public void clearFetchedBodyIds() {
        fetchedBodyIds.clear();
    }

    /**
     * Runs doCancelAllProcessed on an io thread, then calls next on the main thread with true. The
     * sign-in methods pass their work as next, so cleanup finishes before they connect. No error
     * handler is given; doCancelAllProcessed emits success from its finally block.
     */
    public void cancelAllProcessed(Consumer<Boolean> next) {
        AppLogger.info("JavaMailApi cancelAllProcessed start");
        Single.create((SingleOnSubscribe<Boolean>) emitter -> doCancelAllProcessed(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(next);
    }

    /**
     * Stops the body loader, closes every cached folder without expunging, empties the folder and
     * message caches, closes and forgets the sent, search and fetch folders, and disposes pending
     * subscriptions. The store itself stays open. Each close has its own catch, so one failing
     * folder does not stop the rest.
     */
    private void doCancelAllProcessed(SingleEmitter<Boolean> emitter) {
        try {
            try {
                cancelBodyFetch();
                try {
                    for (String key : openFolders.keySet()) {
                        IMAPFolder openedFolder = openFolders.get(key);
                        if (openedFolder != null) {
                            try {
                                // close(false) leaves messages that carry the deleted flag in
                                // place.
                                openedFolder.close(false);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    openFolders.clear();
                } catch (Exception e) {
                    AppLogger.warn(new Object[]{"JavaMailApi cancelAllProcessed error", e.getMessage()});
                    e.printStackTrace();
                }
                messageCache.clear();
                try {
                    if (sentFolder != null) {
                        sentFolder.close(false);
                    }
                } catch (Exception ignore) {
                }
                sentFolder = null;
                try {
                    if (searchFolder != null) {
                        searchFolder.close(false);
                    }
                } catch (Exception ignore) {
                }
                searchFolder = null;

                try {
                    if (fetchFolder != null) {
                        fetchFolder.close(false);
                    }
                } catch (Exception ignore) {
                }
                fetchFolder = null;
                disposables.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            AppLogger.info("JavaMailApi cancelAllProcessed end");
            // Success is emitted in finally, so next runs even when a step above threw.
            emitter.onSuccess(true);
        }
    }

    /**
     * Deletes one message by Message-ID in folderLabel on an io thread; doSendMail uses it to
     * remove a draft's server copy. The outcome is not reported, but an exception leaves a pending
     * delete queued by doDeleteMessage.
     */
    public void deleteMessage(String folderLabel, String emailId, ResultCallback<Email> callback) {

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doDeleteMessage(folderLabel, emailId, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {

            }

            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Marks the first match deleted and expunges only that message. Without a connected store the
     * delete is reported but not queued; only exceptions queue it for syncPendingDeletes.
     */
    private void doDeleteMessage(String folderLabel, String emailId, ObservableEmitter<Boolean> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }

            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            if (remoteFolder.getMessageCount() <= 0) {
                emitError(emitter, "No message in this folder !");
            } else {
                javax.mail.Message[] messages = remoteFolder.search(new MessageIDTerm(emailId));
                if (messages != null && messages.length > 0) {
                    javax.mail.Message message = messages[0];
                    message.setFlag(javax.mail.Flags.Flag.DELETED, true);
                    remoteFolder.expunge(new javax.mail.Message[]{message});
                    emitter.onNext(true);
                } else {
                    emitError(emitter, "No message was found!");
                }
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            savePendingDelete(folderLabel, emailId);
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            savePendingDelete(folderLabel, emailId);
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Sends every outbox row of the current account. Each mail that goes out is deleted from the
     * local database and collected; after the loop they are appended, read, in one batch to the
     * Sent folder. A mail that fails stays in the outbox and its error is emitted while the loop
     * goes on; the emitter ignores later errors and the final onNext and onComplete.
     */
    private void doSendOutbox(final ObservableEmitter<Boolean> emitter) {
        Account account = AccountManager.getCurrentAccount();
        String accountLabel = account.getEmail();
        // getFolderByType(6) yields the local outbox entry that loadFolders appends.
        MailFolder outBoxFolder = account.getFolderByType(6);
        List<Email> outboxMails = EmailRepository.getInstance().database.emailDao().getEmailsByAccountAndFolder(accountLabel, outBoxFolder.fullName);
        if (outboxMails != null && !outboxMails.isEmpty()) {
            // The store is checked only when there is mail to send, so an empty outbox succeeds
            // even offline.
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }
            List<javax.mail.Message> sentMails = new ArrayList<>();

            for (final Email email : outboxMails) {
                try {
                    javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(smtpSession);
                    mimeMessage.setFrom(email.fromAddress);

                    if (email.toAddress != null && !email.toAddress.isEmpty()) {
                        List<InternetAddress> internetAddresses = new ArrayList<>();
                        for (AccountSignature accountTo : email.toAddress) {
                            InternetAddress to = new InternetAddress();
                            to.setAddress(accountTo.address);
                            to.setPersonal(accountTo.name);
                            internetAddresses.add(to);
                        }
                        mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                    }

                    if (email.cc != null && !email.cc.isEmpty()) {
                        List<InternetAddress> internetAddresses = new ArrayList<>();
                        for (AccountSignature accountTo : email.cc) {
                            InternetAddress to = new InternetAddress();
                            to.setAddress(accountTo.address);
                            to.setPersonal(accountTo.name);
                            internetAddresses.add(to);
                        }
                        mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                    }

                    if (email.bcc != null && !email.bcc.isEmpty()) {
                        List<InternetAddress> internetAddresses = new ArrayList<>();
                        for (AccountSignature accountTo : email.bcc) {
                            InternetAddress to = new InternetAddress();
                            to.setAddress(accountTo.address);
                            to.setPersonal(accountTo.name);
                            internetAddresses.add(to);
                        }
                        mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                    }

                    mimeMessage.setSubject(email.subject);

                    // Create a multipar message
                    Multipart multipart = new javax.mail.internet.MimeMultipart();
                    javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
                    htmlPart.setContent(email.body, "text/html; charset=utf-8");
                    multipart.addBodyPart(htmlPart);

                    if (email.attachments != null && !email.attachments.isEmpty()) {
                        List<Attachment> newAttachments = new ArrayList<>();
                        for (Attachment attachment : email.attachments) {
                            if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                                if (TextUtils.isEmpty(attachment.getName())) {
                                    messageBodyPart.attachFile(attachment.getLocalPath());
                                } else {
                                    messageBodyPart.attachFile(attachment.getLocalPath());
                                    messageBodyPart.setFileName(attachment.getName());
                                }
                                multipart.addBodyPart(messageBodyPart);
                            } else {
                                newAttachments.add(attachment);
                            }
                        }
                        if (newAttachments.size() > 0) {
                            String folderLabel = email.folder;

                            IMAPFolder remoteFolder;
                            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                                remoteFolder = openFolders.get(folderLabel);
                            } else {
                                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                                remoteFolder.open(Folder.READ_WRITE);
                                openFolders.put(folderLabel, remoteFolder);
                            }
                            if (remoteFolder.getMessageCount() > 0) {
                                SearchTerm[] searchTerms = new SearchTerm[]{new MessageIDTerm(email.messageId)};
                                javax.mail.search.AndTerm searchTerm = new javax.mail.search.AndTerm(searchTerms);
                                javax.mail.Message[] messages = remoteFolder.search(searchTerm);
                                javax.mail.Message message = null;
                                if (messages != null && messages.length > 0) {
                                    message = messages[0];
                                }
                                if (message != null) {
                                    for (Attachment attachment : newAttachments) {
                                        saveAttachmentFromMessage(message, attachment);
                                    }
                                    for (Attachment attachment : newAttachments) {
                                        if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                                            javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                                            if (TextUtils.isEmpty(attachment.getName())) {
                                                messageBodyPart.attachFile(attachment.getLocalPath());
                                            } else {
                                                messageBodyPart.attachFile(attachment.getLocalPath());
                                                messageBodyPart.setFileName(attachment.getName());
                                            }
                                            multipart.addBodyPart(messageBodyPart);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    mimeMessage.setContent(multipart);
                    mimeMessage.setSentDate(new Date());

                    Transport.send(mimeMessage);
                    // Seen is set after sending and only affects the copy appended to Sent below.
                    mimeMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);
                    sentMails.add(mimeMessage);
                    EmailRepository.getInstance().database.emailDao().deleteById(email.messageId);
                } catch (SendFailedException ex) {
                    emitError(emitter, "SendFailedException :" + ex.toString());
                } catch (MessagingException ex) {
                    emitError(emitter, "MessagingException :" + ex.toString());
                } catch (Exception ex) {
                    emitError(emitter, "Exception :" + ex.toString());
                }
            }
            try {
                // Same Sent-folder handling as after a send in doSendMail.
                if (AccountManager.getCurrentAccount().getType() != 1) {
                    if (sentFolder == null || !sentFolder.isOpen()) {
                        for (MailFolder mailFolder : AccountManager.getCurrentAccount().folders) {
                            if (mailFolder.type == 2) {
                                sentFolder = store.getFolder(mailFolder.fullName);
                                if (!sentFolder.exists()) {
                                    sentFolder.create(Folder.HOLDS_MESSAGES);
                                }
                                sentFolder.open(Folder.READ_WRITE);
                                break;
                            }
                        }
                    }
                    if (sentFolder != null && sentFolder.isOpen()) {
                        try {
                            // All sent copies are appended in one call.
                            javax.mail.Message[] messages = sentMails.toArray(new javax.mail.internet.MimeMessage[sentMails.size()]);
                            sentFolder.appendMessages(messages);
                        } catch (Exception ex) {
                            System.out.println("error processing message " + ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println("error processing message " + ex.getMessage());
            }
            emitter.onNext(true);
            emitter.onComplete();
        } else {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    /**
     * Sends the local outbox on an io thread. Errors are only logged, and success triggers nothing
     * further here.
     */
    public void sendOutbox(ResultCallback<Boolean> callback) {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doSendOutbox(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.info(AppLogger.TAG, e.getMessage());
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            public void onSuccess(Boolean aBoolean) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Uploads, in one append, the drafts that getEmailsWithoutServerId returns for the account's folder of
     * type 4.
     */
    private void doUploadDrafts(final ObservableEmitter<Boolean> emitter) throws IOException, MessagingException {
        Account account = AccountManager.getCurrentAccount();
        String accountLabel = account.getEmail();
        String draftPath = account.getFolderByType(4).fullName;
        // The rows come from the account's drafts folder path; each one is rebuilt as a MIME
        // message below.
        List<Email> draftMails = EmailRepository.getInstance().database.emailDao().getEmailsWithoutServerId(accountLabel, draftPath);
        if (draftMails != null && !draftMails.isEmpty()) {
            // The store is checked only when there are drafts, so an empty list succeeds offline.
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }
            IMAPFolder remoteFolder;
            if (openFolders.get(draftPath) != null && openFolders.get(draftPath).isOpen()) {
                remoteFolder = openFolders.get(draftPath);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(draftPath);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(draftPath, remoteFolder);
            }
            List<javax.mail.Message> sentMails = new ArrayList<>();
            for (final Email email : draftMails) {
                javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(smtpSession);
                mimeMessage.setFrom(email.fromAddress);

                if (email.toAddress != null && !email.toAddress.isEmpty()) {
                    List<InternetAddress> internetAddresses = new ArrayList<>();
                    for (AccountSignature accountTo : email.toAddress) {
                        InternetAddress to = new InternetAddress();
                        to.setAddress(accountTo.address);
                        to.setPersonal(accountTo.name);
                        internetAddresses.add(to);
                    }
                    mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                }

                if (email.cc != null && !email.cc.isEmpty()) {
                    List<InternetAddress> internetAddresses = new ArrayList<>();
                    for (AccountSignature accountTo : email.cc) {
                        InternetAddress to = new InternetAddress();
                        to.setAddress(accountTo.address);
                        to.setPersonal(accountTo.name);
                        internetAddresses.add(to);
                    }
                    mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                }

                if (email.bcc != null && !email.bcc.isEmpty()) {
                    List<InternetAddress> internetAddresses = new ArrayList<>();
                    for (AccountSignature accountTo : email.bcc) {
                        InternetAddress to = new InternetAddress();
                        to.setAddress(accountTo.address);
                        to.setPersonal(accountTo.name);
                        internetAddresses.add(to);
                    }
                    mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                }

                mimeMessage.setSubject(email.subject);

                // Create a multipar message
                Multipart multipart = new javax.mail.internet.MimeMultipart();
                javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
                htmlPart.setContent(email.body, "text/html; charset=utf-8");
                multipart.addBodyPart(htmlPart);


                if (email.attachments != null && !email.attachments.isEmpty()) {
                    for (Attachment attachment : email.attachments) {
                        javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                        // Attachments come from their local paths only and are named after the
                        // file; a missing path throws and fails the whole batch before anything is
                        // appended.
                        messageBodyPart.attachFile(attachment.getLocalPath());
                        multipart.addBodyPart(messageBodyPart);
                    }
                }

                mimeMessage.setContent(multipart);
                mimeMessage.setSentDate(new Date());

                mimeMessage.setFlag(javax.mail.Flags.Flag.DRAFT, true);
                mimeMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);

                sentMails.add(mimeMessage);
            }
            javax.mail.internet.MimeMessage[] messages = sentMails.toArray(new javax.mail.internet.MimeMessage[sentMails.size()]);
            // One append uploads all drafts. A failure throws out of the method and the Observable
            // reports it, leaving every local row unchanged.
            remoteFolder.appendMessages(messages);
            // messages[i] belongs to draftMails.get(i), because one message is built per draft in
            // list order with none skipped. A draft whose message has no Message-ID keeps its
            // previous state and emailServerId.
            for (int i = 0; i < messages.length; i++) {
                if (!StringUtils.isEmpty(messages[i].getMessageID())) {
                    draftMails.get(i).syncWithServerState = 2;
                    draftMails.get(i).emailServerId = messages[i].getMessageID();
                }
            }
            // All rows are written back, including those whose messages had no Message-ID.
            EmailRepository.getInstance().database.emailDao().updateAll(draftMails);
            emitter.onNext(true);
            emitter.onComplete();
        } else {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    /**
     * Uploads local drafts that have no server copy, on an io thread; errors are only logged.
     */
    public void uploadDrafts(ResultCallback<Boolean> callback) {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doUploadDrafts(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.info(AppLogger.TAG, e.getMessage());
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            public void onSuccess(Boolean aBoolean) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Like doUploadDrafts, for changed drafts. All old server copies found by their emailServerIds are
     * expunged in one call, then the rebuilt messages are appended in one batch.
     */
    private void doReplaceDrafts(final ObservableEmitter<Boolean> emitter) throws IOException, MessagingException {
        Account account = AccountManager.getCurrentAccount();
        String accountLabel = account.getEmail();
        String draftPath = account.getFolderByType(4).fullName;
        // Each row's emailServerId is used below to find its old server copy.
        List<Email> draftMails = EmailRepository.getInstance().database.emailDao().getSyncedEmails(accountLabel, draftPath);
        if (draftMails != null && !draftMails.isEmpty()) {
            if (store == null || !store.isConnected()) {
                emitError(emitter, "Store was not connected !");
                return;
            }
            IMAPFolder remoteFolder;
            if (openFolders.get(draftPath) != null && openFolders.get(draftPath).isOpen()) {
                remoteFolder = openFolders.get(draftPath);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(draftPath);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(draftPath, remoteFolder);
            }
            List<javax.mail.Message> sentMails = new ArrayList<>();
            List<SearchTerm> searchEmailIds = new ArrayList<>();
            for (final Email email : draftMails) {
                javax.mail.internet.MimeMessage mimeMessage = new javax.mail.internet.MimeMessage(smtpSession);
                mimeMessage.setFrom(email.fromAddress);

                if (email.toAddress != null && !email.toAddress.isEmpty()) {
                    List<InternetAddress> internetAddresses = new ArrayList<>();
                    for (AccountSignature accountTo : email.toAddress) {
                        InternetAddress to = new InternetAddress();
                        to.setAddress(accountTo.address);
                        to.setPersonal(accountTo.name);
                        internetAddresses.add(to);
                    }
                    mimeMessage.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                }

                if (email.cc != null && !email.cc.isEmpty()) {
                    List<InternetAddress> internetAddresses = new ArrayList<>();
                    for (AccountSignature accountTo : email.cc) {
                        InternetAddress to = new InternetAddress();
                        to.setAddress(accountTo.address);
                        to.setPersonal(accountTo.name);
                        internetAddresses.add(to);
                    }
                    mimeMessage.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                }

                if (email.bcc != null && !email.bcc.isEmpty()) {
                    List<InternetAddress> internetAddresses = new ArrayList<>();
                    for (AccountSignature accountTo : email.bcc) {
                        InternetAddress to = new InternetAddress();
                        to.setAddress(accountTo.address);
                        to.setPersonal(accountTo.name);
                        internetAddresses.add(to);
                    }
                    mimeMessage.setRecipients(javax.mail.Message.RecipientType.BCC, internetAddresses.toArray(new InternetAddress[internetAddresses.size()]));
                }

                mimeMessage.setSubject(email.subject);

                // Create a multipar message
                Multipart multipart = new javax.mail.internet.MimeMultipart();
                javax.mail.internet.MimeBodyPart htmlPart = new javax.mail.internet.MimeBodyPart();
                htmlPart.setContent(email.body, "text/html; charset=utf-8");
                multipart.addBodyPart(htmlPart);


                if (email.attachments != null && !email.attachments.isEmpty()) {
                    for (Attachment attachment : email.attachments) {
                        javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
                        messageBodyPart.attachFile(attachment.getLocalPath());
                        multipart.addBodyPart(messageBodyPart);
                    }
                }

                mimeMessage.setContent(multipart);
                mimeMessage.setSentDate(new Date());
                mimeMessage.setFlag(javax.mail.Flags.Flag.DRAFT, true);
                mimeMessage.setFlag(javax.mail.Flags.Flag.SEEN, true);
                sentMails.add(mimeMessage);
                searchEmailIds.add(new MessageIDTerm(email.emailServerId));
            }
            javax.mail.internet.MimeMessage[] messages = sentMails.toArray(new javax.mail.internet.MimeMessage[sentMails.size()]);
            SearchTerm[] st = searchEmailIds.toArray(new SearchTerm[searchEmailIds.size()]);
            // Example: three drafts give one OR of three Message-ID terms, and every server
            // message matching any of them is flagged deleted.
            javax.mail.search.OrTerm searchTerm = new javax.mail.search.OrTerm(st);
            javax.mail.Message[] searchedMessages = remoteFolder.search(searchTerm);
            if (searchedMessages != null && searchedMessages.length > 0) {
                for (javax.mail.Message message : searchedMessages) {
                    message.setFlag(javax.mail.Flags.Flag.DELETED, true);
                }
                // Old copies are expunged before the new ones are appended; if the append then
                // fails, the method throws with the old copies gone and the local rows not
                // updated.
                remoteFolder.expunge(searchedMessages);
            }

            remoteFolder.appendMessages(messages);

            // Rows and messages pair up by index, as in doUploadDrafts.
            for (int i = 0; i < messages.length; i++) {
                if (!StringUtils.isEmpty(messages[i].getMessageID())) {
                    draftMails.get(i).emailServerId = messages[i].getMessageID();
                    draftMails.get(i).syncWithServerState = 2;
                }
            }
            EmailRepository.getInstance().database.emailDao().updateAll(draftMails);
            emitter.onNext(true);
            emitter.onComplete();
        } else {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    /**
     * Re-uploads changed drafts on an io thread; errors are only logged.
     */
    public void replaceDrafts(ResultCallback<Boolean> callback) {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doReplaceDrafts(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onError(Throwable e) {
                AppLogger.info(AppLogger.TAG, e.getMessage());
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
            }

            public void onSuccess(Boolean aBoolean) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Replays the current account's queued mask and move actions in order. A MASK action sets Seen
     * and Flagged on the first message with the stored Message-ID in sourceFolder; any other
     * action moves all matches to targetFolder and expunges the source. Each row is deleted once
     * handled, also when the folder is empty or nothing matches. An exception stops the loop and
     * leaves the remaining rows for the next run.
     */
    private void doSyncPendingActions(final ObservableEmitter<Boolean> emitter) {
        List<EmailAction> pendingActions = EmailRepository.getInstance().database.emailActionDao().findByAccountEmail(AccountManager.getCurrentAccount().getEmail());
        if (pendingActions != null && !pendingActions.isEmpty()) {

            try {
                if (store == null || !store.isConnected()) {
                    emitError(emitter, "Store was not connected !");
                    return;
                }

                for (EmailAction pendingAction : pendingActions) {
                    String emailFolder = pendingAction.sourceFolder;
                    IMAPFolder remoteFolder;
                    if (openFolders.get(emailFolder) != null && openFolders.get(emailFolder).isOpen()) {
                        remoteFolder = openFolders.get(emailFolder);
                    } else {
                        if (store == null || !store.isConnected()) {
                            emitError(emitter, "Store was not connected !");
                            return;
                        }
                        remoteFolder = (IMAPFolder) store.getFolder(emailFolder);
                        remoteFolder.open(Folder.READ_WRITE);
                        openFolders.put(emailFolder, remoteFolder);
                    }
                    if (remoteFolder.getMessageCount() > 0) {
                        javax.mail.Message[] messages = remoteFolder.search(new MessageIDTerm(pendingAction.emailId));
                        if (messages != null && messages.length > 0) {
                            if (pendingAction.actionType == ActionType.MASK.getCode()) {
                                javax.mail.Message message = messages[0];
                                message.setFlag(javax.mail.Flags.Flag.SEEN, pendingAction.seen);
                                message.setFlag(javax.mail.Flags.Flag.FLAGGED, pendingAction.flagged);
                            } else {
                                IMAPFolder targetFolder;
                                if (openFolders.get(pendingAction.targetFolder) != null && openFolders.get(pendingAction.targetFolder).isOpen()) {
                                    targetFolder = openFolders.get(pendingAction.targetFolder);
                                } else {
                                    if (store == null || !store.isConnected()) {
                                        emitError(emitter, "Store was not connected !");
                                        return;
                                    }
                                    targetFolder = (IMAPFolder) store.getFolder(pendingAction.targetFolder);
                                    targetFolder.open(Folder.READ_WRITE);
                                    openFolders.put(pendingAction.targetFolder, targetFolder);
                                }
                                remoteFolder.moveMessages(messages, targetFolder);
                                remoteFolder.expunge();
                            }
                        }
                    }
                    // remove offline action
                    EmailRepository.getInstance().database.emailActionDao().deleteById(pendingAction.emailActionId);
                }

                emitter.onNext(true);
                emitter.onComplete();
            } catch (IllegalStateException e) {
                emitError(emitter, "IllegalStateException :" + e.toString());
            } catch (javax.mail.FolderClosedException e) {
                emitError(emitter, "FolderClosedException :" + e.toString());
            } catch (Exception e) {
                emitError(emitter, "Exception :" + e.toString());
            }
        } else {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }


    /**
     * Runs doSyncPendingActions on an io thread. The callback may be null; on failure it receives
     * false with the error message.
     */
    public void syncPendingActions(final ResultCallback<Boolean> callback) {

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doSyncPendingActions(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onFailure(false, "Error when mask message :" + e.getMessage());
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Replays the current account's queued deletes: the first match in each row's folder is
     * flagged deleted and expunged alone. Rows with an empty emailId are logged and dropped, and
     * rows are dropped as well when nothing matches. An exception stops the loop and leaves the
     * rest queued.
     */
    private void doSyncPendingDeletes(final ObservableEmitter<Boolean> emitter) {
        List<EmailDelete> pendingDeletes = EmailRepository.getInstance().database.emailDeleteDao().findByAccountEmail(AccountManager.getCurrentAccount().getEmail());
        if (pendingDeletes != null && !pendingDeletes.isEmpty()) {
            try {
                if (store == null || !store.isConnected()) {
                    emitError(emitter, "Store was not connected !");
                    return;
                }

                for (EmailDelete pendingDelete : pendingDeletes) {
                    String emailFolder = pendingDelete.folder;
                    IMAPFolder remoteFolder;
                    if (openFolders.get(emailFolder) != null && openFolders.get(emailFolder).isOpen()) {
                        remoteFolder = openFolders.get(emailFolder);
                    } else {
                        remoteFolder = (IMAPFolder) store.getFolder(emailFolder);
                        remoteFolder.open(Folder.READ_WRITE);
                        openFolders.put(emailFolder, remoteFolder);
                    }

                    if (TextUtils.isEmpty(pendingDelete.emailId)) {
                        AppLogger.warn("JavaMailApi deleteEmails emailId is empty");
                    } else if (remoteFolder.getMessageCount() > 0) {
                        javax.mail.Message[] messages = remoteFolder.search(new MessageIDTerm(pendingDelete.emailId));
                        if (messages != null && messages.length > 0) {
                            javax.mail.Message message = messages[0];
                            message.setFlag(javax.mail.Flags.Flag.DELETED, true);
                            remoteFolder.expunge(new javax.mail.Message[]{message});
                        }
                    }
                    // remove offline action
                    EmailRepository.getInstance().database.emailDeleteDao().delete(pendingDelete);
                }
                emitter.onNext(true);
                emitter.onComplete();
            } catch (MessagingException e) {
                emitError(emitter, "MessagingException :" + e.toString());
            } catch (Exception e) {
                emitError(emitter, "Exception :" + e.toString());
            }
        } else {
            emitter.onNext(true);
            emitter.onComplete();
        }
    }

    /**
     * Runs doSyncPendingDeletes on an io thread; the callback may be null.
     */
    public void syncPendingDeletes(final ResultCallback<Boolean> callback) {

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doSyncPendingDeletes(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onFailure(false, "Error when mask message :" + e.getMessage());
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Queues one action for later replay. MOVE rows keep source and target folder; other rows keep
     * the source folder and the Seen and Flagged values to set. createdAt is the queue time in
     * milliseconds.
     */
    private void savePendingAction(ActionType action, String emailId, String accId, boolean seen, boolean flagged, String sourceFolder, String targetFolder) {
        EmailAction emailAction = new EmailAction();
        emailAction.actionType = action.getCode();
        emailAction.emailId = emailId;
        emailAction.accountEmail = accId;
        emailAction.createdAt = System.currentTimeMillis();
        if (action.equals(ActionType.MOVE)) {
            emailAction.sourceFolder = sourceFolder;
            emailAction.targetFolder = targetFolder;
        } else {
            emailAction.sourceFolder = sourceFolder;
            emailAction.seen = seen;
            emailAction.flagged = flagged;
        }
        EmailRepository.getInstance().database.emailActionDao().insert(emailAction);
    }

    /**
     * Queues one delete for the current account; savePendingDeletes instead takes the account from
     * each email.
     */
    private void savePendingDelete(String emailFolder, String emailId) {
        EmailDelete emailDelete = new EmailDelete();
        emailDelete.emailId = emailId;
        emailDelete.accountEmail = AccountManager.getCurrentAccount().getEmail();
        emailDelete.createdAt = System.currentTimeMillis();
        emailDelete.folder = emailFolder;
        EmailRepository.getInstance().database.emailDeleteDao().insert(emailDelete);
    }

    /**
     * Checks the connection on an io thread, since IMAPStore.isConnected talks to the server, and
     * reports the result on the main thread.
     */
    public void checkConnected(ResultCallback<Boolean> callback) {
        Single.create((SingleOnSubscribe<Boolean>) emitter -> emitConnectionState(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(flag -> deliverBoolean(callback, flag), error -> deliverError(callback, error));
    }

    private void emitConnectionState(SingleEmitter emitter) {
        emitter.onSuccess(isConnected());
    }

    private static void deliverBoolean(final ResultCallback callback, final Boolean flag) {
        callback.onSuccess(flag);
    }

    private static void deliverError(final ResultCallback callback, final Throwable throwable) {
        callback.onError(throwable.getMessage());
    }

    /**
     * Writes read and flagged state for several emails on the server, cancelling earlier loads and
     * actions first. The callback gets the same list back on success and on failure.
     */
    public void maskMessages(final List<Email> emails, final ResultCallback<List<Email>> callback) {
        disposables.clear();

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doMaskMessages(emails, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(emails);
            }

            @Override
            public void onError(Throwable e) {
                callback.onFailure(emails, "Error when mask message :" + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Expects a non-empty list whose emails all sit in the first email's folder. One OR search
     * finds the server messages; each is matched back to its Email by Message-ID and gets Seen and
     * Flagged set. Emails without a server match are neither changed nor queued. A failed flag
     * change queues only that email; a failed search queues all of them.
     */
    private void doMaskMessages(List<Email> emails, ObservableEmitter<Boolean> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                // For MASK rows savePendingActions takes each email's own state, so the two false
                // arguments are not what gets stored.
                savePendingActions(ActionType.MASK, emails, AccountManager.getCurrentAccount().getEmail(), false, false, null, null);
                emitError(emitter, "Store was not connected !");
                return;
            }

            String folderLabel = emails.get(0).folder;
            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            if (remoteFolder.getMessageCount() <= 0) {
                emitError(emitter, "No message in this folder !");
            } else {

                try {
                    List<SearchTerm> searchEmailIds = new ArrayList<>();
                    // If two emails share a messageId, the later one's state is the one applied.
                    Map<String, Email> emailMap = new HashMap<>();
                    for (Email email : emails) {
                        searchEmailIds.add(new MessageIDTerm(email.messageId));
                        emailMap.put(email.messageId, email);
                    }
                    SearchTerm[] st = searchEmailIds.toArray(new SearchTerm[searchEmailIds.size()]);
                    javax.mail.search.OrTerm searchTerm = new javax.mail.search.OrTerm(st);
                    javax.mail.Message[] messages = remoteFolder.search(searchTerm);

                    if (messages != null && messages.length > 0) {
                        for (javax.mail.Message message : messages) {
                            Email email;
                            try {
                                IMAPMessage msg = (IMAPMessage) message;
                                // A server message whose Message-ID is not in the map is skipped.
                                email = emailMap.get(msg.getMessageID());
                                if (email == null) {
                                    continue;
                                }
                                try {
                                    msg.setFlag(javax.mail.Flags.Flag.SEEN, !email.isUnRead);
                                    msg.setFlag(javax.mail.Flags.Flag.FLAGGED, email.isFlagged);
                                    continue;
                                } catch (Exception ex) {
                                }
                            } catch (Exception e) {
                                email = null;
                            }
                            // flags could not be set now, keep the action for a later sync
                            if (email != null) {
                                savePendingAction(ActionType.MASK, email.messageId, AccountManager.getCurrentAccount().getEmail(), !email.isUnRead, email.isFlagged, email.folder, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    savePendingActions(ActionType.MASK, emails, AccountManager.getCurrentAccount().getEmail(), false, false, null, null);
                }
            }
            // Success is reported even when some flags could not be set and were queued instead.
            emitter.onNext(true);
            emitter.onComplete();
        } catch (Exception e) {
            savePendingActions(ActionType.MASK, emails, AccountManager.getCurrentAccount().getEmail(), false, false, null, null);
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Deletes several emails on the server, cancelling earlier loads and actions first; the
     * callback may be null and gets the same list back.
     */
    public void deleteMessages(final List<Email> emails, final ResultCallback<List<Email>> callback) {
        disposables.clear();

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doDeleteMessages(emails, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    callback.onSuccess(emails);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    callback.onFailure(emails, "Error when delete message :" + e.getMessage());
                }
                AppLogger.info(AppLogger.TAG, e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Permanently removes the emails from the account's folder of type 5, the one given the trash
     * label, whatever folder each email is in. When the store is down or the delete throws, they are
     * queued as pending deletes.
     */
    private void doDeleteMessages(List<Email> emails, ObservableEmitter<Boolean> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                savePendingDeletes(emails);
                emitError(emitter, "Store was not connected !");
                return;
            }

            // getFolderByType(5) gives the trash folder that loadFolders found from its
            // attributes.
            String folderLabel = AccountManager.getCurrentAccount().getFolderByType(5).fullName;
            IMAPFolder remoteFolder;
            if (openFolders.get(folderLabel) != null && openFolders.get(folderLabel).isOpen()) {
                remoteFolder = openFolders.get(folderLabel);
            } else {
                remoteFolder = (IMAPFolder) store.getFolder(folderLabel);
                remoteFolder.open(Folder.READ_WRITE);
                openFolders.put(folderLabel, remoteFolder);
            }
            // The count of a cached open folder is refreshed only after a second without commands,
            // so it may miss mail that just arrived: the server's count is asked for instead.
            if (store.getFolder(folderLabel).getMessageCount() <= 0) {
                emitError(emitter, "No message in this folder !");
            } else {
                try {
                    List<SearchTerm> searchEmailIds = new ArrayList<>();
                    for (Email email : emails) {
                        searchEmailIds.add(new MessageIDTerm(email.messageId));
                    }
                    SearchTerm[] st = searchEmailIds.toArray(new SearchTerm[searchEmailIds.size()]);
                    javax.mail.search.OrTerm searchTerm = new javax.mail.search.OrTerm(st);
                    // One OR search covers all Message-IDs; example: deleting two emails searches
                    // for either ID and expunges every match.
                    javax.mail.Message[] messages = remoteFolder.search(searchTerm);

                    if (messages != null && messages.length > 0) {
                        for (javax.mail.Message message : messages) {
                            message.setFlag(javax.mail.Flags.Flag.DELETED, true);
                        }
                        remoteFolder.expunge(messages);
                    }
                } catch (Exception e) {
                    savePendingDeletes(emails);
                }
            }
            emitter.onNext(true);
            emitter.onComplete();
        } catch (MessagingException e) {
            savePendingDeletes(emails);
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            savePendingDeletes(emails);
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Moves several emails between folders on the server, cancelling earlier loads and actions
     * first. The callback receives the same list on success and on failure.
     */
    public void moveEmails(final List<Email> emails, final String destinationFolder, final String sourceFolder, final ResultCallback<List<Email>> callback) {

        disposables.clear();

        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> doMoveMessages(emails, sourceFolder, destinationFolder, emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                onSuccess(aBoolean);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(Boolean aBoolean) {
                callback.onSuccess(emails);
            }

            @Override
            public void onError(Throwable e) {
                callback.onFailure(emails, "Error when move mail : " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });

    }

    /**
     * Like doMoveMail for a list: one OR search finds all messages with any of the Message-IDs in
     * sourceFolder, they are moved in one call and the source is expunged. Without a store or on
     * an exception, one MOVE row per email is queued.
     */
    private void doMoveMessages(List<Email> emails, String sourceFolder, String destinationFolder, ObservableEmitter<Boolean> emitter) {
        try {
            if (store == null || !store.isConnected()) {
                savePendingActions(ActionType.MOVE, emails, AccountManager.getCurrentAccount().getEmail(), false, false, sourceFolder, destinationFolder);
                emitError(emitter, "Store was not connected !");
                return;
            }

            IMAPFolder remoteFolder_source;
            if (openFolders.get(sourceFolder) != null && openFolders.get(sourceFolder).isOpen()) {
                remoteFolder_source = openFolders.get(sourceFolder);
            } else {
                remoteFolder_source = (IMAPFolder) store.getFolder(sourceFolder);
                remoteFolder_source.open(Folder.READ_WRITE);
                openFolders.put(sourceFolder, remoteFolder_source);
            }

            IMAPFolder remoteFolder_destination;
            if (openFolders.get(destinationFolder) != null && openFolders.get(destinationFolder).isOpen()) {
                remoteFolder_destination = openFolders.get(destinationFolder);
            } else {
                remoteFolder_destination = (IMAPFolder) store.getFolder(destinationFolder);
                remoteFolder_destination.open(Folder.READ_WRITE);
                openFolders.put(destinationFolder, remoteFolder_destination);
            }

            // The count of a cached open folder is refreshed only after a second without commands,
            // so it may miss mail that just arrived: the server's count is asked for instead.
            if (store.getFolder(sourceFolder).getMessageCount() <= 0) {
                emitError(emitter, "No message in folder");
            } else {
                List<SearchTerm> searchEmailIds = new ArrayList<>();
                for (Email email : emails) {
                    searchEmailIds.add(new MessageIDTerm(email.messageId));
                }
                SearchTerm[] st = searchEmailIds.toArray(new SearchTerm[searchEmailIds.size()]);
                javax.mail.search.OrTerm searchTerm = new javax.mail.search.OrTerm(st);
                javax.mail.Message[] messages = remoteFolder_source.search(searchTerm);
                if (messages != null && messages.length > 0) {
                    remoteFolder_source.moveMessages(messages, remoteFolder_destination);
                    remoteFolder_source.expunge();
                    emitter.onNext(true);
                } else {
                    emitError(emitter, "No message was found");
                }
            }
            emitter.onComplete();
        } catch (MessagingException e) {
            savePendingActions(ActionType.MOVE, emails, AccountManager.getCurrentAccount().getEmail(), false, false, sourceFolder, destinationFolder);
            emitError(emitter, "MessagingException :" + e.toString());
        } catch (Exception e) {
            savePendingActions(ActionType.MOVE, emails, AccountManager.getCurrentAccount().getEmail(), false, false, sourceFolder, destinationFolder);
            emitError(emitter, "Exception :" + e.toString());
        }
    }

    /**
     * Builds one EmailAction per email and inserts them in one call. MOVE rows use the given
     * folders. Other rows all use the first email's folder and take Seen as the inverse of each
     * email's isUnRead and Flagged from its isFlagged. Expects a non-empty list.
     */
    private void savePendingActions(ActionType action, List<Email> emails, String accId, boolean seen, boolean flagged, String sourceFolder, String destinationFolder) {
        String emailFolder = emails.get(0).folder;
        List<EmailAction> emailActions = new ArrayList<>();
        for (Email email : emails) {
            EmailAction emailAction = new EmailAction();
            emailAction.actionType = action.getCode();
            emailAction.emailId = email.messageId;
            emailAction.accountEmail = accId;
            emailAction.createdAt = System.currentTimeMillis();
            if (action.equals(ActionType.MOVE)) {
                emailAction.sourceFolder = sourceFolder;
                emailAction.targetFolder = destinationFolder;
            } else {
                emailAction.sourceFolder = emailFolder;
                emailAction.seen = !email.isUnRead;
                emailAction.flagged = email.isFlagged;
            }
            emailActions.add(emailAction);
        }
        EmailRepository.getInstance().database.emailActionDao().insertAll(emailActions);
    }

    /**
     * One EmailDelete per email, with that email's own account address and folder, inserted in one
     * call.
     */
    private void savePendingDeletes(List<Email> emails) {
        List<EmailDelete> pendingDeletes = new ArrayList<>();
        for (Email email : emails) {
            EmailDelete emailDelete = new EmailDelete();
            emailDelete.emailId = email.messageId;
            emailDelete.accountEmail = email.accountEmail;
            emailDelete.createdAt = System.currentTimeMillis();
            emailDelete.folder = email.folder;
            pendingDeletes.add(emailDelete);
        }
        EmailRepository.getInstance().database.emailDeleteDao().insertAll(pendingDeletes);
    }

    // Closes the store, reports the error to the emitter and logs it.
    private void emitError(ObservableEmitter emitter, String message) {
        try {
            closeStore();
            if (emitter != null && !emitter.isDisposed()) {
                emitter.onError(new Throwable(message));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.debug(AppLogger.TAG, message);
    }

    /**
     * Loads bodies for a list of Message-IDs in one folder on its own thread. The loop walks
     * pendingIds by index, skips IDs already stored, takes each message from messageCache or
     * searches for it, fetches it, converts its body and stores body and summary through
     * EmailRepository. The running flag, shared with fetchBodies and guarded by the thread's lock
     * in addPendingIds and hasPending, decides whether it takes more IDs and whether it writes
     * results.
     */
    private class FetchBodyThread extends Thread {

        /**
         * Cleared by stop(true), by hasPending at the end of the list and on errors; once false,
         * hasPending keeps it false, so the thread does not resume.
         */
        public volatile boolean running;
        /**
         * Only grows: IDs are appended and read by index, never removed.
         */
        private List<String> pendingIds;
        private String folderName;

        private javax.mail.FetchProfile fetchProfile;

        public FetchBodyThread(List<String> ids, String folderName) {
            AppLogger.warn("FetchBodyThread FetchBodyThread create new thread");
            this.pendingIds = Collections.synchronizedList(new ArrayList<>());
            pendingIds.addAll(ids);
            this.folderName = folderName;
            this.running = true;

            // The profile has no body item; bodies are read later by
            // JavaMailConverter.convertBody.
            this.fetchProfile = new javax.mail.FetchProfile();
            fetchProfile.add(javax.mail.FetchProfile.Item.ENVELOPE);
            fetchProfile.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
            fetchProfile.add(javax.mail.FetchProfile.Item.FLAGS);
            fetchProfile.add("X-mailer");
            AppLogger.debug("FetchBodyThread FetchBodyThread create new thread finish");
        }

        /**
         * IDs appended while run is looping are still picked up, because the loop condition reads
         * pendingIds.size() on every pass. Both hold the thread's lock, so IDs are either taken
         * before the loop ends or refused (false) once it has ended.
         */
        public synchronized boolean addPendingIds(List<String> ids) {
            AppLogger.debug("FetchBodyThread updateListEmailIds, ", ids.size());
            return running && pendingIds.addAll(ids);
        }

        /**
         * Example: with three IDs, index 3 clears running and ends the loop; after that
         * addPendingIds refuses new IDs, so fetchBodies starts a new thread.
         */
        private synchronized boolean hasPending(int index) {
            running = running && index < pendingIds.size();
            return running;
        }

        /**
         * Synchronized on the thread object, the same lock addPendingIds and hasPending hold.
         */
        @Override
        public synchronized void start() {
            super.start();
        }

        /**
         * Every call in this class passes true: the flag is cleared and the loop stops at its next
         * hasPending check.
         */
        public void stop(boolean hard) {
            running = !hard;
        }

        @Override
        public void run() {
            AppLogger.debug("FetchBodyThread start running");
            try {
                // With no connected store, the thread returns at once without touching any folder,
                // and running is cleared so that fetchBodies starts a new thread next time.
                if (store == null || !store.isConnected()) {
                    running = false;
                    return;
                }

                // The index only moves forward, so IDs appended by addPendingIds are reached after
                // the current ones.
                int index = 0;
                while (hasPending(index)) {
                    AppLogger.debug("FetchBodyThread run", pendingIds.size());
                    String emailId = pendingIds.get(index);
                    if (isBodyFetched(emailId)) {
                        index++;
                        continue;
                    }
                    javax.mail.Message[] messages = null;
                    // A cached message is fetched through its own folder object, which may be an
                    // entry of openFolders.
                    IMAPMessage imapMessage = messageCache.get(emailId);
                    if (imapMessage != null) {
                        messages = new javax.mail.Message[]{imapMessage};
                        AppLogger.debug(new Object[]{"FetchBodyThread run", "get folder time 1"});
                        fetchFolder = (IMAPFolder) imapMessage.getFolder();
                        AppLogger.debug(new Object[]{"FetchBodyThread run", "get folder time 2"});
                    } else {
                        AppLogger.debug(new Object[]{"FetchBodyThread run", "search message"});
                        // searchFolder is replaced when it is missing or closed, or is open on a
                        // different folder.
                        if (searchFolder == null || !searchFolder.isOpen()) {
                            searchFolder = (IMAPFolder) store.getFolder(folderName);
                            searchFolder.open(Folder.READ_WRITE);
                        } else if (searchFolder.isOpen() && !folderName.equals(searchFolder.getFullName())) {
                            searchFolder = (IMAPFolder) store.getFolder(folderName);
                            searchFolder.open(Folder.READ_WRITE);
                        }
                        // The search returns every message with this Message-ID in the folder, and
                        // each is stored below under the same ID.
                        SearchTerm searchTerm = new MessageIDTerm(emailId);
                        messages = searchFolder.search(searchTerm);
                        fetchFolder = searchFolder;
                    }

                    AppLogger.debug(new Object[]{"FetchBodyThread run", " before fetching"});
                    if (messages != null && messages.length > 0) {

                        // If the fetch fails, for example because its folder was closed meanwhile,
                        // searchFolder is reopened on folderName and the message searched for and
                        // fetched again; a second failure ends the thread through the outer catch.
                        try{
                            fetchFolder.fetch(messages, fetchProfile);
                        }catch (Exception e){
                            AppLogger.warn("TAG", "FetchBodyThread run: " ,e.getMessage() );
                            searchFolder = (IMAPFolder) store.getFolder(folderName);
                            searchFolder.open(Folder.READ_WRITE);
                            SearchTerm searchTerm = new MessageIDTerm(emailId);
                            messages = searchFolder.search(searchTerm);
                            searchFolder.fetch(messages, fetchProfile);

                        }


                        for (javax.mail.Message message : messages) {
                            IMAPMessage msg = (IMAPMessage) message;
                            AppLogger.debug(new Object[]{"FetchBodyThread run", "before converting body"});
                            // Peek: loading a body for the list must not mark the mail read on the server.
                            msg.setPeek(true);
                            String body = JavaMailConverter.convertBody(msg);

                            AppLogger.debug(new Object[]{"FetchBodyThread run", "before parsing body"});

                            // An empty body becomes a single space, so the stored body is not
                            // empty.
                            if (TextUtils.isEmpty(body)) {
                                body = " ";
                            }
                            org.jsoup.nodes.Document bodyDoc = Jsoup.parse(body);
                            // The summary is the document's visible text with the HTML markup
                            // removed.
                            String body_summary = bodyDoc.text();
                            // Texts of up to 101 characters are kept whole; longer ones are cut to
                            // their first 100. Example: a 150-character text gives 100, a
                            // 101-character text stays at 101.
                            if (body_summary.length() > 101) {
                                body_summary = body_summary.substring(0, 100);
                            }
                            // running is read after the slow conversion, so a thread stopped
                            // meanwhile stores nothing more.
                            if (running) {
                                try {
                                    int bodyLength = body.length();
                                    // Bodies up to 200,000 characters are kept. Longer than
                                    // 1,000,000 characters: cut to the first 200,000. In between:
                                    // kept unless their encoding in the platform default charset,
                                    // UTF-8 on Android, exceeds 1,048,576 bytes, which stores a
                                    // single space instead. Example: 400,000 characters of
                                    // three-byte text encode to 1,200,000 bytes and are replaced.
                                    if (bodyLength > 200000) {
                                        if (bodyLength > 1000000) {
                                            body = body.substring(0, 200000);
                                        } else if (body.getBytes().length > 1048576) {
                                            body = " ";
                                        }
                                    }
                                } catch (Exception ex) {
                                    body = " ";
                                }
                                // The local row is addressed by the Message-ID and this thread's
                                // folder name.
                                EmailRepository.getInstance().updateEmailFields(emailId, folderName, body, body_summary);
                                addFetchedBodyId(emailId);
                                AppLogger.debug("FetchBodyThread updateBodyEmail", emailId, body_summary);
                            }
                        }
                    }
                    index++;
                }
                // Whether the loop ends normally (hasPending cleared running) or by an error,
                // running is cleared, so fetchBodies starts a new thread next time.
            } catch (Exception e) {
                running = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the current account's folder list from the server; without a network the callback
     * fails at once with a localized message.
     */
    public void fetchFolderList(ResultCallback<Account> callback) {

        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(BaseApplication.getInstance().getString(R.string.msg_please_check_internet_connect));
            return;
        }

        Single.create((SingleOnSubscribe<Account>) emitter -> doFetchFolderList(emitter)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(account -> deliverAccount(callback, account), error -> deliverFailure(callback, error));
    }

    /**
     * Uses the current store without checking its connection; an exception from listing reaches
     * the callback's onError through the Single. An empty list leaves the folders unchanged.
     */
    private void doFetchFolderList(SingleEmitter emitter) throws MessagingException {
        Account account = AccountManager.getCurrentAccount();
        Folder[] folders = store.getDefaultFolder().list("*");
        if (folders != null && folders.length > 0) {
            loadFolders(folders, account);
        }
        emitter.onSuccess(account);
    }

    private static void deliverAccount(final ResultCallback callback, Account account) {
        callback.onSuccess(account);
    }

    private static void deliverFailure(final ResultCallback callback, final Throwable throwable) {
        callback.onError(throwable.getMessage());
    }

    /**
     * Static like downloadTask, so it holds only the latest batch download for
     * cancelAttachmentsDownload.
     */
    private static AsyncTask<Void, Integer, List<Attachment>> attachmentsTask;

    /**
     * Downloads several attachments of the message with emailId in folderLabel on an AsyncTask.
     * Each requested attachment is matched against the top-level parts by decoded name, ignoring
     * case, and written to its download file with its local path set. The same list is returned in
     * every case, so callers tell which files arrived by their local paths.
     */
    public void downloadAttachments(String emailId, String folderLabel, List<Attachment> attachments, DownloadCallback<List<Attachment>> callback) {
        attachmentsTask = new AsyncTask<Void, Integer, List<Attachment>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callback.onStart();
            }

            @Override
            protected List<Attachment> doInBackground(Void... voids) {
                return downloadAll(voids);
            }

            @Override
            protected void onPostExecute(List<Attachment> attachments) {
                onDownloadResult(attachments);
            }

            protected List<Attachment> downloadAll(Void... voids) {

                try {

                    Log.d("TungDT", "Start download file");

                    // Without a connected store nothing is downloaded and the list comes back
                    // unchanged.
                    if (store == null || !store.isConnected()) {
                        return attachments;
                    }
                    String folderName = folderLabel;

                    IMAPFolder remoteFolder;
                    if (openFolders.get(folderName) != null && openFolders.get(folderName).isOpen()) {
                        remoteFolder = openFolders.get(folderName);
                    } else {
                        remoteFolder = (IMAPFolder) store.getFolder(folderName);
                        remoteFolder.open(Folder.READ_WRITE);
                        openFolders.put(folderName, remoteFolder);
                    }

                    javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
                    fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
                    fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
                    if (remoteFolder.getMessageCount() > 0) {
                        Log.d("TungDT", "Start search file");
                        SearchTerm searchTerm = new MessageIDTerm(emailId);
                        javax.mail.Message[] messages = remoteFolder.search(searchTerm);
                        Log.d("TungDT", "Start search done ----");
                        if (messages != null && messages.length > 0) {
                            remoteFolder.fetch(messages, fp);
                            IMAPMessage msg = (IMAPMessage) messages[0];
                            if (msg.getContentType().contains("multipart")) {
                                Multipart multipart = (Multipart) msg.getContent();
                                int numberOfParts = multipart.getCount();
                                // Each attachment scans all parts, so a name shared by several
                                // parts is written once per part and the last one remains.
                                for (Attachment attachment : attachments) {
                                    for (int partCount = 0; partCount < numberOfParts; partCount++) {
                                        javax.mail.internet.MimeBodyPart part = (javax.mail.internet.MimeBodyPart) multipart.getBodyPart(partCount);
                                        if ("attachment".equalsIgnoreCase(part.getDisposition()) && AppPrefs.decodeFileName(part.getFileName()).equalsIgnoreCase(attachment.getName())) {
                                            Log.d("TungDT", "Start getInputStream file");
                                            InputStream is = part.getInputStream();
                                            Log.d("TungDT", "InputStream file size : " + is.available());
                                            File targetFile = new File(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), AttachmentFiles.getFileName(attachment)));
                                            if (!targetFile.exists()) {
                                                targetFile.createNewFile();
                                            }
                                            FileOutputStream fos = new FileOutputStream(targetFile);
                                            int bufferSize = is.available() > 0 ? is.available() : 8 * 1024;
                                            byte[] buffer = new byte[bufferSize];
                                            int bufferLength;
                                            long downloadedCount = 0;
                                            while ((bufferLength = is.read(buffer)) != -1) {
                                                {
                                                    // On cancel the partial file is deleted and the list
                                                    // returned; as with cancelDownload, the callback is
                                                    // then not called.
                                                    if (isCancelled()) {
                                                        targetFile.delete();
                                                        fos.close();
                                                        return attachments;
                                                    }
                                                    downloadedCount += bufferLength;
                                                    Log.d("TungDT", "Downloaded file total : " + downloadedCount);
                                                    // publishing the progress
                                                    if (attachment.size > 0) {
                                                        // The byte count restarts at zero for each part
                                                        // written.
                                                        publishProgress((int) (downloadedCount));
                                                    }
                                                    fos.write(buffer, 0, bufferLength);
                                                }
                                            }
                                            fos.flush();
                                            fos.close();
                                            attachment.setLocalPath(AttachmentFiles.buildPath(AttachmentFiles.getDownloadDirectory(), AttachmentFiles.getFileName(attachment)));
                                            Log.d("TungDT", "Download file success");
                                        }
                                    }
                                }
                                return attachments;
                            } else {
                                return attachments;
                            }
                        } else {
                            return attachments;
                        }
                    }
                } catch (Exception ex) {
                    return attachments;
                }
                return attachments;
            }

            protected void onDownloadResult(List<Attachment> attachments) {
                callback.onComplete(attachments);
            }
        };
        attachmentsTask.execute();
    }

    /**
     * Unlike cancelDownload, this also drops the reference to the task.
     */
    public void cancelAttachmentsDownload() {
        if (attachmentsTask != null) {
            attachmentsTask.cancel(true);
            attachmentsTask = null;
        }
    }

    /**
     * Always replaces the body loader with a new thread for folderName, whatever folder the old
     * one served. fetchedBodyIds is kept, so bodies already stored are still skipped;
     * cancelBodyFetch, by contrast, clears it.
     */
    public void restartBodyFetch(List<String> ids, String folderName) {
        if (!NetworkUtils.isNetworkAvailable()) {
            AppLogger.info("JavaMailApi getBodyForMails", "no internet");
            return;
        }
        if (ids == null || ids.size() == 0) {
            return;
        }

        if (bodyThread != null) {
            bodyThread.stop(true);
            bodyThread = null;
        }

        bodyThread = new FetchBodyThread(ids, folderName);
        bodyThread.start();
    }
}
