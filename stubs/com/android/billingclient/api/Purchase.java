// STAND-IN (not the real library): Google Play Billing Purchase.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's Purchase (see BillingClient): a purchase read from the
 * store's JSON, as in the real class.
 */
public class Purchase {

    private final JSONObject parsedJson;

    /**
     * The signature is ignored here; the real Purchase keeps it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return parsedJson.optString("purchaseToken");
    }
}
