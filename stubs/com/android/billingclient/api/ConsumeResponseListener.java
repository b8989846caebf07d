// STAND-IN (not the real library): Google Play Billing ConsumeResponseListener.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's ConsumeResponseListener (see BillingClient). */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
