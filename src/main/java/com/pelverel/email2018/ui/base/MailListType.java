/*
 * Two mail list kinds, each with a fixed integer code returned by getCode.
 */
package com.pelverel.email2018.ui.base;

public enum MailListType {
    MAIL_DETAIL(0),
    LIST_MAIL(1);

    public int getCode() {
        return code;
    }

    private int code;

    MailListType(int code) {
        this.code = code;
    }
}
