/*
 * Each receiver instance remembers the last connection state it saw, starting from the value given
 * to its constructor. On every broadcast it rereads the state through NetworkUtils and passes the
 * new and old values to the static listener.
 */
package com.pelverel.email2018.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives CONNECTIVITY_ACTION and reports the new state together with the previous one to the
 * single listener slot (the resumed screen).
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * A single static slot: addListener replaces any earlier listener, and removeListener clears
     * it no matter who set it.
     */
    private static NetworkListener listener;

    private boolean connected;

    public NetworkReceiver(boolean connected) {
        this.connected = connected;
    }

    public static void addListener(NetworkListener networkListener) {
        listener = networkListener;
    }

    public static void removeListener() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built with true and then losing the network, the receiver reports (false, true). A
        // broadcast with no change reports two equal values, and the listener must tell that case
        // apart itself.
        boolean prevState = connected;
        connected = NetworkUtils.isConnected(context);
        if (listener != null) {
            listener.onConnectivityChanged(connected, prevState);
        }
    }

    public interface NetworkListener {
        void onConnectivityChanged(boolean isConnected, boolean prevState);
    }
}
