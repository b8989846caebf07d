/*
 * Static helpers with no state of their own. The preference accessors open the app_prefs file
 * through the application instance on every call and write with apply(), and save() flushes. The
 * other helpers are independent of one another and cover email lists (copying, toggling read and
 * flag state), contacts, dates, file names, the keyboard and the rating dialog. The mark methods
 * change the Email objects they are given in place.
 */
package com.pelverel.email2018.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.model.AccountSignature;
import com.pelverel.email2018.data.model.Email;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.ui.setting.ConfirmRatingDialogFragment;
import com.prefs.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeUtility;

/**
 * The app's stored flags (SharedPreferences "app_prefs") and small helpers for mail lists,
 * contacts, dates and the rating prompt.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_ADS_REMOVED = "KEY_ADS_REMOVED";
    private static final String KEY_NOTIFY_NEW_MAIL = "KEY_NOTIFY_NEW_MAIL";
    private static final String KEY_RATED = "KEY_RATED";

    /**
     * Looked up on every call. Going through the application instance means no Context parameter
     * is needed, but BaseApplication must already exist.
     */
    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The setters write with apply(); this waits until those writes are on disk.
     */
    public static void save() {
        prefs().edit().commit();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isAdsRemoved() {
        // Defaults to false, so ads show until a purchase sets the flag.
        return prefs().getBoolean(KEY_ADS_REMOVED, false);
    }

    public static void setAdsRemoved(boolean removed) {
        prefs().edit().putBoolean(KEY_ADS_REMOVED, removed).apply();
    }

    public static boolean isNotifyNewMail() {
        // Defaults to true, so new-mail notifications stay on until the user turns them off.
        return prefs().getBoolean(KEY_NOTIFY_NEW_MAIL, true);
    }

    public static void setNotifyNewMail(boolean notify) {
        prefs().edit().putBoolean(KEY_NOTIFY_NEW_MAIL, notify).apply();
    }

    public static void setRated(boolean rated) {
        prefs().edit().putBoolean(KEY_RATED, rated).apply();
    }

    /**
     * Decodes RFC 2047 encoded words in an attachment file name; null gives "", and a name
     * in an unknown charset is returned as it came.
     */
    public static String decodeFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        try {
            // Text without encoded words comes back unchanged.
            return MimeUtility.decodeText(fileName);
        } catch (UnsupportedEncodingException e) {
            return fileName;
        }
    }

    /** The time for a mail of today, otherwise the date, in the device's short formats. */
    public static String formatDate(Context context, long time) {
        Date date = new Date(time);
        // isToday compares against the device's current date, so a mail from 23:50 yesterday shows
        // its date, not its time.
        if (DateUtils.isToday(time)) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    /** A new list of copies, so later changes to the emails leave it as it was. */
    public static List<Email> copyList(List<Email> emails) {
        List<Email> copies = new ArrayList<>();
        for (Email e : emails) {
            // Uses Email's copy constructor for each element; a null list throws
            // NullPointerException at the loop.
            copies.add(new Email(e));
        }
        return copies;
    }

    /**
     * One read button serves both ways: if any selected email is unread all become read,
     * otherwise all become unread.
     */
    public static void markRead(List<Email> emails) {
        boolean anyUnread = false;
        for (Email e : emails) {
            // With one read and one unread email selected, anyUnread is true and both end read
            // (isUnRead false). With both read, both become unread. An empty list changes nothing.
            anyUnread |= e.isUnRead;
        }
        for (Email e : emails) {
            e.isUnRead = !anyUnread;
        }
    }

    /**
     * If any selected email is not flagged all become flagged, otherwise all lose the flag.
     */
    public static void markFlagged(List<Email> emails) {
        boolean anyUnflagged = false;
        for (Email e : emails) {
            // With one flagged and one unflagged email, anyUnflagged is true and both end flagged.
            // With both flagged, both lose the flag.
            anyUnflagged |= !e.isFlagged;
        }
        for (Email e : emails) {
            e.isFlagged = anyUnflagged;
        }
    }

    /** The local copies of the emails (their rows in the Email table). */
    public static List<Email> mapEmails(List<Email> emails) {
        return copyList(emails);
    }

    /**
     * Shows the rating dialog; its store path opens this app's page in the store.
     */
    public static void showRateDialog(FragmentActivity activity, FragmentManager fragmentManager) {
        ConfirmRatingDialogFragment dialog = new ConfirmRatingDialogFragment();
        // The listener runs only when the user takes the dialog's store path; the dialog is shown
        // under the tag "rate".
        dialog.setListener(() -> openStorePage(activity));
        dialog.show(fragmentManager, "rate");
    }

    // Same order as SettingsActivity.openStoreLink: the market scheme first, then the web store.
    private static void openStorePage(FragmentActivity activity) {
        PrefsHelper.save(activity, "KEY_APP_IS_UNLOCKED", false);
        String packageName = activity.getPackageName();
        try {
            // The market: scheme opens an installed store app. When no app handles it,
            // startActivity throws ActivityNotFoundException and the web page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void hideKeyboard(FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** True when no value is null. */
    public static boolean allNotNull(Object... values) {
        // Returns on the first null; a call with no arguments gives true.
        for (Object value : values) {
            if (value == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a mail one of the accounts sent to itself: the sender is the account's address and
     * the same address is among the recipients.
     */
    public static boolean belongsTo(Email email, List<Account> accounts) {
        for (Account account : accounts) {
            if (account.getEmail().equalsIgnoreCase(email.fromAddress) && email.toAddress != null) {
                for (AccountSignature to : email.toAddress) {
                    if (account.getEmail().equalsIgnoreCase(to.address)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A callback for calls whose outcome is only logged. */
    public static <T> ResultCallback<T> callbackFor(Class<T> type) {
        return new ResultCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // callbackFor(Email.class) logs "Email done" on success; on failure the error text
                // follows "Email failed".
                AppLogger.log(type.getSimpleName(), "done");
            }

            @Override
            public void onFailure(String error) {
                AppLogger.log(type.getSimpleName(), "failed", error);
            }
        };
    }

    /** A usable display name: not empty and not just the address again. */
    public static boolean isValidContact(String address, String name) {
        return !TextUtils.isEmpty(name) && !name.equalsIgnoreCase(address);
    }

    /** The name stored for the address, or the address itself when none is stored. */
    public static String findName(HashMap<String, String> names, String address) {
        // A stored empty string also falls back to the address, and so does a missing key, since
        // get returns null.
        String name = names.get(address);
        return TextUtils.isEmpty(name) ? address : name;
    }
}
