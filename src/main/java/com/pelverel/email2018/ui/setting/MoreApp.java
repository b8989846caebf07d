package com.pelverel.email2018.ui.setting;

/**
 * Represent the app that is suggested to user to download more.
 *
 */
public class MoreApp {

    /**
     * Filled from the response body and used as the suffix of the store URI; null when the body
     * omits it.
     */
    public String packageName;
}
