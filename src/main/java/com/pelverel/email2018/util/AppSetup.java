/*
 * Initializes the Paper storage library with the application context, so Paper keeps no reference
 * to the activity passed in.
 */
package com.pelverel.email2018.util;

import android.app.Activity;

import io.paperdb.Paper;

/**
 * First step of every screen's onCreate.
 */
public class AppSetup {

    /**
     * Makes Paper ready before the screen reads it (MailActionHelper's "don't ask again" keys),
     * whichever Application object the process runs.
     */
    public static void setup(Activity activity) {
        Paper.init(activity.getApplicationContext());
    }
}
