// STAND-IN (not the real library): Google Play Billing BillingClientStateListener.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingClientStateListener (see BillingClient). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
