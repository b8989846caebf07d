/*
 * Wraps one BillingClient whose purchase listener is this object. The constructor connects at once
 * and calls onBillingClientSetupFinished when setup succeeds. launchPurchaseFlow and consume both
 * go through executeServiceRequest, which runs the request now if connected or reconnects first.
 * Purchase results come back through onPurchasesUpdated and consume results through the
 * consumeAsync listener, and both reach the single BillingCallback. The only shared state is
 * isServiceConnected, which the connection listener sets and clears.
 */
package com.pelverel.email2018.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pelverel.email2018.util.AppLogger;

import java.util.List;

/**
 * Talks to Google Play Billing for one screen: connects at once, starts in-app purchase flows,
 * consumes purchases and reports each result to the BillingCallback.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private final Activity activity;
    private final BillingCallback callback;
    /**
     * setListener(this) makes onPurchasesUpdated below the receiver of every purchase result from
     * this client.
     */
    private final BillingClient billingClient;
    /**
     * True only between a successful setup and a disconnect; executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean isServiceConnected;

    public BillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Only this first connection reports setup to the callback; a later reconnect runs the
        // pending request instead, and onBillingClientSetupFinished is not called again.
        startServiceConnection(callback::onBillingClientSetupFinished);
    }

    /**
     * onConnected runs only when setup returns OK. With any other code it is logged with that code
     * and dropped, and nothing retries it.
     */
    private void startServiceConnection(Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingResponse.OK) {
                    isServiceConnected = true;
                    onConnected.run();
                } else {
                    AppLogger.log("BillingManager onBillingSetupFinished", responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is started here; the next request through executeServiceRequest
                // opens a new connection.
                isServiceConnected = false;
            }
        });
    }

    // A request runs at once while connected, otherwise after the client has connected again.
    private void executeServiceRequest(Runnable request) {
        if (isServiceConnected) {
            request.run();
        } else {
            // The request waits for this setup and runs only if setup returns OK.
            startServiceConnection(request);
        }
    }

    /**
     * The SKU is sent as an in-app product. The outcome arrives later in onPurchasesUpdated, not
     * as a return value.
     */
    public void launchPurchaseFlow(String productId) {
        executeServiceRequest(() -> billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType(BillingClient.SkuType.INAPP)
                .build()));
    }

    public void consume(String purchaseToken) {
        // The callback receives the token and response code that the consume listener reports, in
        // the order token first, code second.
        executeServiceRequest(() -> billingClient.consumeAsync(purchaseToken,
                (responseCode, token) -> callback.onConsumeFinished(token, responseCode)));
    }

    /** Only a paid purchase reaches the callback; a cancel or an error is logged. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK code with a null list is handled like a failure and only logged.
        if (responseCode == BillingResponse.OK && purchases != null) {
            callback.onPurchasesUpdated(purchases);
        } else {
            AppLogger.log("BillingManager onPurchasesUpdated", responseCode);
        }
    }

    public interface BillingCallback {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
