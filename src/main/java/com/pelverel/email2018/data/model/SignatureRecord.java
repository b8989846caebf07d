/*
 * Plain holder with public mutable fields and no logic; callers read and write them directly.
 */
package com.pelverel.email2018.data.model;

/**
 * The signature of one account (table Signature, key accountEmail).
 */
public class SignatureRecord {
    public String accountEmail;
    public String signature;
}
