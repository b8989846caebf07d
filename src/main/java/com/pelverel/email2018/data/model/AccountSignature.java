/*
 * Pairs a mail address with an optional display name; only the address is required at
 * construction.
 */
package com.pelverel.email2018.data.model;

/**
 * A contact: an address and its display name. Rows of the Contact table, and the recipients of
 * an Email.
 */
public class AccountSignature {
    public String address;
    public String name;

    public AccountSignature(String address) {
        this.address = address;
    }
}
