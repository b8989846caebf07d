/*
 * Holds a fallback provider list as a JSON string whose keys match the ProvidersConfig fields, so
 * it parses the same way as the asset file.
 */
package com.pelverel.email2018.data.model;

/**
 * Built-in provider list, used when assets/providers.json cannot be read. Same shape as the
 * asset.
 */
public class DefaultProviders {
    public static final String JSON = "{\"providers\": ["
            + "{\"domains\": [\"gmail.com\", \"googlemail.com\"], \"imapHost\": \"imap.gmail.com\", \"smtpHost\": \"smtp.gmail.com\", \"smtpPort\": 587},"
            + "{\"domains\": [\"example.com\"], \"imapHost\": \"imap.example.com\", \"smtpHost\": \"smtp.example.com\", \"smtpPort\": 465}"
            + "]}";
}
