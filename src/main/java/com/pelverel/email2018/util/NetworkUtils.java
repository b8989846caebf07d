/*
 * All three public checks come down to isConnected(Context); the forms without arguments pass the
 * application instance.
 */
package com.pelverel.email2018.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelverel.email2018.BaseApplication;

/**
 * Connectivity checks through ConnectivityManager: true when the active network is connected.
 */
public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnected() {
        return isConnected(BaseApplication.getInstance());
    }

    public static boolean isNetworkAvailable() {
        // Gives the same result as isConnected(); both names check through the application
        // context.
        return isConnected(BaseApplication.getInstance());
    }
}
