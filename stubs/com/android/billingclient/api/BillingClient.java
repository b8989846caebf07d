// STAND-IN (not the real library): Google Play Billing (com.android.billingclient:billing) BillingClient; answers unpaid, test hook completePurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 1.x), only
 * the members the app calls. No store is reached: connecting succeeds, every purchase flow
 * answers "unpaid" (USER_CANCELED), and consuming succeeds for purchases made here. Only a
 * test's own call to {@link #completePurchase(String)} (not part of the real library) makes a
 * purchase. Answers arrive on the main thread, as from the real client.
 */
public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** Purchases made with completePurchase and not consumed yet. */
    private static final List<Purchase> owned = new ArrayList<>();
    /** The client built or used for a purchase flow last; completePurchase answers to it. */
    private static BillingClient lastClient;
    private static int purchaseCount;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        lastClient = this;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This always answers OK and never calls onBillingServiceDisconnected, unlike the real client,
     * which can fail to set up or lose the store.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    /** Opens no store: the user is taken not to have paid. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastClient = this;
        mainHandler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int result = BillingResponse.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                result = BillingResponse.OK;
                break;
            }
        }
        final int responseCode = result;
        mainHandler.post(() -> consumeListener.onConsumeResponse(responseCode, purchaseToken));
    }

    /**
     * Test hook, not in the real library: the user pays for sku. The purchase goes at once to the
     * listener of the client that was built or launched a purchase flow last, and is returned.
     */
    public static Purchase completePurchase(String sku) {
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", "stub-token-" + (++purchaseCount))
                    .toString(), "");
            owned.add(purchase);
            lastClient.listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The real builder throws when no listener was set; this one accepts null, which fails
         * only once an answer is posted to it.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
