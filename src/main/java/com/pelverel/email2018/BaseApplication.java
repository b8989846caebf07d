/*
 * Keeps the one Application object in a static field from onCreate onward and sets up Paper
 * storage, so code without its own Context can reach both.
 */
package com.pelverel.email2018;

import android.app.Application;

import io.paperdb.Paper;

/**
 * The application object (manifest android:name). Helpers without a Context of their own
 * (toasts, strings, assets, network checks) use it through getInstance().
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Paper.book() is read by MailActionHelper; Paper needs its context once before use.
        Paper.init(this);
    }
}
