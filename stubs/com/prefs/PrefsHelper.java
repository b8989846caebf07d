// STAND-IN (not the real library): com.prefs.PrefsHelper; stores the booleans in SharedPreferences "PrefsHelper".
package com.prefs;

import android.content.Context;

/**
 * Stand-in for the app's preferences library class com.prefs.PrefsHelper, only the members the
 * app calls: put and save both store a boolean in the SharedPreferences file "PrefsHelper".
 */
public class PrefsHelper {

    private static final String PREFS_NAME = "PrefsHelper";

    public static void put(Context context, String key, boolean value) {
        save(context, key, value);
    }

    public static void save(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
