/*
 * Runs the mail servers every test here talks to: GreenMail serves SMTP, SMTPS and plain IMAP, and
 * a TLS listener on 993 forwards each connection to the plain IMAP port. Each accepted connection
 * gets two daemon pump threads, one for each direction. Only the server-to-client direction is
 * rewritten, line by line, through withSpecialUse. start() must run before stop(), and an instance
 * holds its ports until stop(), so each test builds one and stops it in tearDown.
 */
package com.pelverel.email2018;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Local mail server for tests and the start command: GreenMail on loopback, on the ports the app's code names
 * (IMAPS 993, SMTP 587, SMTPS 465; the hosts file in src/test/resources maps the code's host names to 127.0.0.1).
 * GreenMail lists no RFC 6154 special-use attributes, so IMAPS on 993 is a small TLS proxy to GreenMail's plain
 * IMAP that adds \Sent, \Drafts, \Trash and \Junk to the LIST lines of folders with those conventional names.
 */
public final class TestMail {
    /**
     * The two accounts start() creates, both with PASSWORD; only USER gets the Sent, Drafts, Trash
     * and Spam folders, while OTHER has just its inbox.
     */
    public static final String USER = "user@example.com";
    public static final String PASSWORD = "secret";
    public static final String OTHER = "friend@example.com";
    /**
     * Plain IMAP port that the 993 proxy forwards to.
     */
    static final int IMAP_BACKEND = 3143;
    /**
     * Splits a LIST or LSUB response into five groups: the prefix, the attributes, the delimiter
     * part up to an optional opening quote, the mailbox name, and the rest (the closing quote and
     * line end, kept by DOTALL). For * LIST (\HasNoChildren) "." "Sent" plus CRLF, the groups are
     * `* LIST (`, `\HasNoChildren`, `) "." "`, `Sent`, and a quote plus CRLF.
     */
    private static final Pattern LIST = Pattern.compile("^(\\* (?:LIST|LSUB) \\()([^)]*)(\\) \"[^\"]*\" \"?)([^\"\\r\\n]*)(.*)$", Pattern.DOTALL);

    public final GreenMail greenMail;
    /**
     * Bound in start(); closing it in stop() is what ends the accept loop.
     */
    private ServerSocket proxy;

    static {
        try {
            // Installed once, when the class loads and before any instance exists. Connections
            // that take the JVM's default SSLContext then accept whatever certificate chain the
            // server sends, so they complete TLS with GreenMail's SMTPS and with the 993 proxy.
            SSLContext trustAll = SSLContext.getInstance("TLS");
            trustAll.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) { }
                public void checkServerTrusted(X509Certificate[] c, String a) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, new SecureRandom());
            SSLContext.setDefault(trustAll);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public TestMail() {
        // Only loopback is bound, and IMAP stays off 993 because the proxy takes that port.
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
                new ServerSetup(IMAP_BACKEND, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
    }

    /** Starts the servers with USER (password PASSWORD) and its Sent, Drafts, Trash and Spam folders. */
    public TestMail start() throws Exception {
        // Servers start first, so users and mailboxes can be added through the managers and the
        // backend port is up before the proxy accepts.
        greenMail.start();
        greenMail.setUser(USER, USER, PASSWORD);
        greenMail.setUser(OTHER, OTHER, PASSWORD);
        // These mailboxes are created on the server directly; read through the proxy, these names
        // get \Sent, \Drafts, \Trash and \Junk.
        for (String name : new String[]{"Sent", "Drafts", "Trash", "Spam"}) {
            greenMail.getManagers().getImapHostManager().createMailbox(greenMail.getManagers().getUserManager().getUser(USER), name);
        }
        // GreenMail's TLS factory gives an unbound socket, so address reuse can be set before the
        // bind; this lets the next test bind 993 again right after the previous one closed it.
        proxy = new DummySSLServerSocketFactory().createServerSocket();
        proxy.setReuseAddress(true);
        proxy.bind(new InetSocketAddress("127.0.0.1", 993));
        // Daemon thread, so a run that never calls stop() can still exit.
        Thread acceptor = new Thread(this::accept, "imaps-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() {
        try {
            // Closing the listener makes the blocked accept() throw, which returns from the accept
            // loop.
            proxy.close();
        } catch (IOException ignored) {
        }
        greenMail.stop();
    }

    private void accept() {
        // Serves one connection after another. Each gets its own backend socket and two pump
        // threads, so the loop is back in accept() at once.
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Socket server = new Socket("127.0.0.1", IMAP_BACKEND);
                pump(client.getInputStream(), server.getOutputStream(), false);
                pump(server.getInputStream(), client.getOutputStream(), true);
            } catch (IOException e) {
                // Any IOException ends the loop for good, whether from accept() after stop() or
                // from connecting to the backend.
                return;
            }
        }
    }

    /**
     * Copies rawIn to rawOut on its own daemon thread. Without rewrite, every byte is written as
     * soon as it is read. With rewrite, bytes gather until a line feed and the whole line goes
     * through withSpecialUse.
     */
    private static void pump(InputStream rawIn, OutputStream rawOut, boolean rewrite) {
        InputStream in = new BufferedInputStream(rawIn);
        OutputStream out = new BufferedOutputStream(rawOut);
        Thread t = new Thread(() -> {
            try {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    line.write(b);
                    if (b == '\n' || !rewrite) {
                        // ISO-8859-1 maps each byte to one char and back, so bytes outside ASCII
                        // pass through the string round trip unchanged.
                        out.write(rewrite ? withSpecialUse(line.toString("ISO-8859-1")).getBytes(StandardCharsets.ISO_8859_1) : line.toByteArray());
                        line.reset();
                        // Flushes only when no more input is already waiting, so a burst of lines
                        // goes out as one write.
                        if (in.available() == 0) out.flush();
                    }
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    // Closing a socket's output stream closes that socket. When either direction
                    // ends, the other pump's read fails as well, and both threads finish.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Adds one special-use attribute when the mailbox's last dot-separated name is Sent, Drafts,
     * Trash or Spam; any other line, including non-LIST responses, comes back unchanged. The leaf
     * is the part after the last '.', or the whole name when there is no dot. For example,
     * [Gmail].Spam gives Spam and so \Junk.
     */
    static String withSpecialUse(String line) {
        Matcher m = LIST.matcher(line);
        if (!m.matches()) return line;
        String name = m.group(4);
        String leaf = name.substring(name.lastIndexOf('.') + 1);
        String use = leaf.equals("Sent") ? "\\Sent" : leaf.equals("Drafts") ? "\\Drafts" : leaf.equals("Trash") ? "\\Trash"
                : leaf.equals("Spam") ? "\\Junk" : null;
        if (use == null) return line;
        // An empty attribute list gets the attribute alone, so * LIST () "." "Trash" becomes *
        // LIST (\Trash) "." "Trash" with no stray space.
        String attrs = m.group(2).isEmpty() ? use : m.group(2) + " " + use;
        return m.group(1) + attrs + m.group(3) + m.group(4) + m.group(5);
    }
}
