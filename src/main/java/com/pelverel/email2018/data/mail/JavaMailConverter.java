/*
 * Maps IMAP messages to Email objects for the lists and extracts displayable bodies.
 * convertMessages feeds each message through convertMessage, which fills identity, flags,
 * addresses, dates and attachment names but leaves body and snippet empty. convertBody is the
 * later step: through findText it searches a message's part tree for HTML and then for plain text.
 */
package com.pelverel.email2018.data.mail;

import android.text.TextUtils;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.Attachment;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.util.AppPrefs;
import com.sun.mail.imap.IMAPMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;

/**
 * Turns JavaMail messages into Email rows. convertMessages reads only what the list fetches
 * prefetch (envelope, flags, body structure), so it makes no further server round trips; the
 * body is left empty for FetchBodyThread, which loads it through convertBody.
 */
public class JavaMailConverter {

    /**
     * One Email per message, in the given order, in a list the caller may sort.
     */
    public static List<Email> convertMessages(List<Message> messages, String folderLabel, Account account, int type) throws MessagingException, IOException {
        List<Email> emails = new ArrayList<>();
        for (Message message : messages) {
            // Every element must be an IMAPMessage; any other Message type makes the cast fail
            // with ClassCastException.
            emails.add(convertMessage((IMAPMessage) message, folderLabel, account, type));
        }
        return emails;
    }

    private static Email convertMessage(IMAPMessage message, String folderLabel, Account account, int type) throws MessagingException, IOException {
        // The Message-ID becomes messageId, which together with the folder label forms the row
        // key.
        Email email = new Email(message.getMessageID());
        email.folder = folderLabel;
        email.accountEmail = account.getEmail();
        email.type = type;
        // Read and flag state come straight from the SEEN and FLAGGED flags: a message without
        // SEEN is unread.
        email.isUnRead = !message.isSet(Flags.Flag.SEEN);
        email.isFlagged = message.isSet(Flags.Flag.FLAGGED);

        Address[] from = message.getFrom();
        // Only the first From address is kept; an address that is not an InternetAddress keeps its
        // string form as fromAddress and leaves fromName null.
        if (from != null && from.length > 0) {
            if (from[0] instanceof InternetAddress) {
                email.fromAddress = ((InternetAddress) from[0]).getAddress();
                email.fromName = ((InternetAddress) from[0]).getPersonal();
            } else {
                email.fromAddress = from[0].toString();
            }
        }
        email.toAddress = toContacts(message.getRecipients(Message.RecipientType.TO));
        email.cc = toContacts(message.getRecipients(Message.RecipientType.CC));
        // "" for a mail without subject: the list's diff compares subjects with equalsIgnoreCase.
        email.subject = message.getSubject() != null ? message.getSubject() : "";

        // The sent date is preferred and the received date is the fallback; with neither, dateLong
        // is 0, which dates the mail at the epoch.
        Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        email.dateLong = date != null ? date.getTime() : 0;
        email.date = AppPrefs.formatDate(BaseApplication.getInstance(), email.dateLong);

        email.attachments = new ArrayList<>();
        // Same rule as the download methods: the top-level parts of a multipart message whose
        // disposition is "attachment". The parts come from the prefetched body structure.
        if (message.isMimeType("multipart/*")) {
            // Only top-level parts are checked, so attachments inside an inner multipart are not
            // listed. A part with disposition attachment counts whatever its type, and its size is
            // what getSize reports, which is -1 when the size is unknown.
            Multipart multipart = (Multipart) message.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part part = multipart.getBodyPart(i);
                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    Attachment attachment = new Attachment();
                    attachment.name = AppPrefs.decodeFileName(part.getFileName());
                    attachment.size = part.getSize();
                    email.attachments.add(attachment);
                }
            }
        }
        email.isContainAttachment = !email.attachments.isEmpty();

        email.body = "";
        email.snippet = "";
        return email;
    }

    private static ArrayList<AccountSignature> toContacts(Address[] addresses) {
        // A null recipient array gives an empty list, so a message without Cc still has a non-null
        // cc list.
        ArrayList<AccountSignature> contacts = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address instanceof InternetAddress) {
                    AccountSignature contact = new AccountSignature(((InternetAddress) address).getAddress());
                    contact.name = ((InternetAddress) address).getPersonal();
                    contacts.add(contact);
                } else {
                    contacts.add(new AccountSignature(address.toString()));
                }
            }
        }
        return contacts;
    }

    /**
     * The message's HTML body, or its plain text as HTML (escaped, line breaks kept) when it has
     * no HTML part; null when it has neither. Multiparts are walked depth first and attachments
     * are skipped.
     */
    public static String convertBody(IMAPMessage message) throws MessagingException, IOException {
        String html = findText(message, "text/html");
        if (html != null) {
            return html;
        }
        String text = findText(message, "text/plain");
        // Plain text is escaped first and its line ends are then turned into <br>; for example,
        // "a<b\r\nc" becomes "a&lt;b<br>c".
        return text == null ? null : TextUtils.htmlEncode(text).replaceAll("\r?\n", "<br>");
    }

    private static String findText(Part part, String mimeType) throws MessagingException, IOException {
        // An attachment part is skipped whole, even when it is text/html, so an attached HTML file
        // is never shown as the body.
        if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return null;
        }
        // The search is depth first and the first match wins: in a multipart/alternative holding
        // text/plain then text/html, a search for text/html passes the plain part and returns the
        // HTML one.
        if (part.isMimeType(mimeType)) {
            return part.getContent().toString();
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = findText(multipart.getBodyPart(i), mimeType);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
