/*
 * Holds one account's login, server settings and folders; the folder list and the special-folder
 * names are set from outside and read back here for lookups such as finding a folder by type.
 */
package com.pelverel.email2018.data.model;

import com.pelverel.email2018.data.local.ProviderRepository;

import java.util.ArrayList;

/**
 * A signed-in mail account: credentials, server settings and folder list (table Account, key
 * email).
 */
public class Account {
    public String email;
    public String password;
    /** 2 = SMTP with STARTTLS, otherwise SSL; 1 = the server files sent mail itself. */
    public int type;
    public ProvidersConfig.ProviderInfo serverConfig;
    /**
     * Starts empty, so getFolderByType on a new account returns null instead of failing.
     */
    public ArrayList<MailFolder> folders = new ArrayList<>();
    public long lastSyncTime;
    /** Full names of the special folders, as the server lists them. */
    public String inboxFolder;
    public String sentFolder;
    public String draftsFolder;
    public String trashFolder;
    public String spamFolder;

    /**
     * Leaves serverConfig and the folder names null until they are assigned.
     */
    public Account() {
    }

    /**
     * The server settings come from the provider that serves the address's domain.
     */
    public Account(String email, int type) {
        this.email = email;
        this.type = type;
        // The provider is looked up once, from the address, at construction; changing email later
        // leaves serverConfig as it was.
        this.serverConfig = ProviderRepository.getInstance().findProviderForEmail(email);
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ProvidersConfig.ProviderInfo getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ProvidersConfig.ProviderInfo serverConfig) {
        this.serverConfig = serverConfig;
    }

    /**
     * The first folder of that type, or null when the account has none.
     */
    public MailFolder getFolderByType(int type) {
        // Scans in list order, so with two folders of the same type the earlier one wins. Example:
        // asking for type 5 when the list holds no type-5 folder gives null.
        for (MailFolder folder : folders) {
            if (folder.type == type) {
                return folder;
            }
        }
        return null;
    }

    /**
     * The folder shown first: the inbox.
     */
    public String getPrimaryFolder() {
        // Both this and getDefaultFolder read inboxFolder, so both return null until
        // setInboxFolder runs.
        return inboxFolder;
    }

    /**
     * Where new mail is filed: the inbox.
     */
    public String getDefaultFolder() {
        return inboxFolder;
    }

    public String getInboxFolder() {
        return inboxFolder;
    }

    public void setInboxFolder(String inboxFolder) {
        this.inboxFolder = inboxFolder;
    }

    public String getSpamFolder() {
        return spamFolder;
    }

    public void setSpamFolder(String spamFolder) {
        this.spamFolder = spamFolder;
    }

    public String getTrashFolder() {
        return trashFolder;
    }

    public void setTrashFolder(String trashFolder) {
        this.trashFolder = trashFolder;
    }

    public void setSentFolder(String sentFolder) {
        this.sentFolder = sentFolder;
    }

    public void setDraftsFolder(String draftsFolder) {
        this.draftsFolder = draftsFolder;
    }
}
