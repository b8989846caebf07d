/*
 * Models the provider list as parsed from JSON: the field names match the keys of the file, and
 * each entry gives the hosts and the SMTP port for the domains it serves.
 */
package com.pelverel.email2018.data.model;

import java.util.List;

/**
 * The provider list read from assets/providers.json (or DefaultProviders.JSON).
 */
public class ProvidersConfig {
    /**
     * Filled only by parsing; there is no setter.
     */
    private List<ProviderInfo> providers;

    public List<ProviderInfo> getProviders() {
        return providers;
    }

    /**
     * Server settings of one mail provider and the address domains it serves. It is also the
     * server config of an Account.
     */
    public static class ProviderInfo {
        public List<String> domains;
        private String imapHost;
        private String smtpHost;
        private int smtpPort;

        /**
         * Leaves domains null; only parsed entries have a domain list.
         */
        public ProviderInfo(String imapHost, String smtpHost, int smtpPort) {
            this.imapHost = imapHost;
            this.smtpHost = smtpHost;
            this.smtpPort = smtpPort;
        }

        public String getImapHost() {
            return imapHost;
        }

        public String getSmtpHost() {
            return smtpHost;
        }

        public int getSmtpPort() {
            return smtpPort;
        }
    }
}
