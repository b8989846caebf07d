/*
 * Two long constants taken from MailListType codes when the class is initialized.
 */
package com.pelverel.email2018.util;

import com.pelverel.email2018.ui.base.MailListType;

/**
 * Values put in ThreadState.timestamp when a send finishes, telling which screen started it:
 * DETAIL for the mail detail, LIST for the mail list (the MailListType codes).
 */
public class SyncTimes {

    /**
     * Set by a method call, so this is not a compile-time constant and cannot serve as a switch
     * case label.
     */
    public static final long DETAIL = MailListType.MAIL_DETAIL.getCode();

    public static final long LIST = MailListType.LIST_MAIL.getCode();
}
