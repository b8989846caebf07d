/*
 * Shared activity base that ties connectivity tracking, in-app billing, analytics and fragment
 * helpers into the lifecycle. onCreate builds the connectivity filter and receiver, the
 * BillingManager and the analytics handle. Later methods use these without null checks, so
 * subclasses must call super.onCreate first. onResume registers the receiver and the network
 * listener and onPause removes both, so connectivity callbacks arrive only while the activity is
 * in the foreground. Navigation helpers store KEY_APP_IS_UNLOCKED as true before leaving, and
 * showAds and hideAds are empty hooks driven by connectivity changes.
 */
package com.pelverel.email2018.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelverel.email2018.billing.BillingManager;
import com.pelverel.email2018.data.local.AccountManager;
import com.pelverel.email2018.data.model.Account;
import com.pelverel.email2018.data.mail.DataManager;
import com.pelverel.email2018.data.remote.callback.ResultCallback;
import com.pelverel.email2018.util.AppLogger;
import com.pelverel.email2018.util.AppPrefs;
import com.pelverel.email2018.util.AppSetup;
import com.pelverel.email2018.util.NetworkReceiver;
import com.pelverel.email2018.util.NetworkUtils;
import com.pelverel.email2018.util.SyncHelper;
import com.pelverel.email2018.util.ToastUtils;
import com.mail.emailapp.emaillite.R;
import com.prefs.PrefsHelper;

import java.util.List;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
        implements NetworkReceiver.NetworkListener, BillingManager.BillingCallback, ActivityContextProvider {

    /**
     * Simple name of the runtime subclass, not of BaseActivity.
     */
    public final String logTag = getClass().getSimpleName();
    protected android.support.v7.app.AlertDialog progressDialog;
    protected Snackbar snackbar;
    IntentFilter connectivityFilter;
    private boolean isCreated;
    private NetworkReceiver connectivityReceiver;
    private BillingManager billingManager;
    private FirebaseAnalytics analytics;
    private boolean hideKeyboardOnTouch = true;
    /**
     * Last connectivity state seen by onConnectivityChanged. It starts false, so the first
     * connected callback counts as a change.
     */
    private boolean adsEnabled = false;

    protected boolean billingReady = true;

    /**
     * No back stack entry is added, so Back does not remove the fragment. replaceFragment behaves
     * the same way.
     */
    public void addFragment(int viewID, android.support.v4.app.Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .add(viewID, fragment)
                .commit();
    }

    public void replaceFragment(int viewID, android.support.v4.app.Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(viewID, fragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        // Preferences are saved before super.onDestroy, while the activity is still valid as a
        // context.
        AppPrefs.save();
        super.onDestroy();
    }

    protected boolean isConnected() {
        return NetworkUtils.isConnected(this);
    }

    /**
     * Acts only on a dialog that is showing and then drops the reference. A dialog that exists but
     * is hidden is kept.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCreated = true;
        AppSetup.setup(this);

        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is created with the connectivity state as it is at creation time.
        connectivityReceiver = new NetworkReceiver(NetworkUtils.isConnected());

        billingManager = new BillingManager(this, this);
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLogger.d("BaseActivity onLowMemory : finishAffinity");

        // Closes this activity and the activities below it in the task that share its affinity.
        finishAffinity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AccountManager.refresh();
        // Registered on every resume and unregistered in onPause. The two calls must stay paired,
        // because unregistering a receiver that is not registered throws.
        registerReceiver(connectivityReceiver, connectivityFilter);
        NetworkReceiver.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        NetworkReceiver.removeListener();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // Stores the flag as true before leaving, as the other navigation paths also do.
        PrefsHelper.put(this, "KEY_APP_IS_UNLOCKED", true);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    protected void showToast(String message) {
        AppPrefs.showToast(getApplicationContext(), message);
    }

    // Hides the soft keyboard when a touch ends outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        try {

            // Focus is read before super dispatches the event, so the check applies only when an
            // EditText had focus as the touch arrived.
            View v = getCurrentFocus();

            boolean ret = super.dispatchTouchEvent(ev);
            if (v instanceof EditText && hideKeyboardOnTouch) {

                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                w.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the parent's coordinates. For example, a
                // field at screen x 100 with left 20 and a touch at raw x 90 gives 90 + 20 - 100 =
                // 10, which is below left, so the touch is outside.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];

                // Only the release of a touch outside the focused field's bounds hides the
                // keyboard. Presses and moves leave it open.
                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

                    // Caution: it can be null
                    try {
                        InputMethodManager imm = (InputMethodManager) this
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                    }

                }
            }
            // Returns super's result. Any exception above turns into false, meaning the event is
            // reported as not handled.
            return ret;

        } catch (Exception e) {
            // ignore it
            return false;
        }
    }

    public void startActivityAnimated(Class<? extends Activity> destinationClass) {
        PrefsHelper.put(this, "KEY_APP_IS_UNLOCKED", true);
        startActivity(new Intent(this, destinationClass));

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        PrefsHelper.put(this, "KEY_APP_IS_UNLOCKED", true);
        super.startActivityForResult(intent, requestCode);
    }

    public void startActivityForResultAnimated(Class<? extends Activity> destinationClass, int requestCode) {
        // Goes through the overridden startActivityForResult, so the unlock flag is stored here
        // too.
        startActivityForResult(new Intent(this, destinationClass), requestCode);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, boolean prevState) {
        // Runs only on a change to connected. For example, prev=false and now=true with adsEnabled
        // false checks the session. Staying connected (true to true) skips the check.
        if (isConnected && !adsEnabled && isConnected != prevState) {

            DataManager.getInstance().checkConnected(new ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    if (result) {
                        SyncHelper.sync();
                    } else {
                        // When the check reports false, the account is loaded first and sync runs
                        // only after it succeeds.
                        AccountManager.loadAccount(new ResultCallback<Account>() {
                            @Override
                            public void onSuccess(Account result) {
                                SyncHelper.sync();
                            }
                        });
                    }
                }

                @Override
                public void onError(String errorMessage) {
                }
            });

        }
        if (isConnected) {
            showAds();
        } else {
            hideAds();
        }

        // Remembered so the next callback can tell whether this is a fresh reconnect.
        adsEnabled = isConnected;
    }

    protected void hideAds() {
    }

    protected void showAds() {
    }

    public void purchaseRemoveAds() {
        purchaseProduct(getString(R.string.item_purchase_remove_ads));
    }

    private void purchaseProduct(String productId) {
        // Without a network the purchase flow is never launched. Only a toast is shown.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.show(R.string.msg_please_check_internet_connect);
        } else {
            billingManager.launchPurchaseFlow(productId);
        }
    }

    public void onBillingAvailable() {

    }

    @Override
    public void onBillingClientSetupFinished() {
        AppLogger.log("TestBillingActivity", "onBillingClientSetupFinished : ");
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        AppLogger.log("TestBillingActivity", "onConsumeFinished : ");
    }

    @Override
    public void onPurchasesUpdated(List<com.android.billingclient.api.Purchase> purchases) {
        AppLogger.log("TestBillingActivity", "onPurchasesUpdated : ");

        // An empty list only logs. Any purchase at all marks ads as removed.
        if (purchases.size() > 0) {

            // The toast and the analytics event fire only the first time, because the flag is
            // already set on later updates.
            if (!AppPrefs.isAdsRemoved()) {
                AppPrefs.setAdsRemoved(true);

                ToastUtils.show(R.string.thank_you);
                logEventWithoutParams("buy_remove_ads");
            }

            // Every returned purchase token is consumed, not just the first one.
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                billingManager.consume(purchase.getPurchaseToken());
            }
            AppLogger.log("SettingsActivity", "onPurchasesUpdated : OK");
        } else {
            AppLogger.log("SettingsActivity", "onPurchasesUpdated : no item");
        }
    }

    protected void logEvent(String eventName, Bundle params) {
        // analytics is assigned in onCreate, so this must not be called before it.
        analytics.logEvent(eventName, params);
    }

    protected void logEventWithoutParams(String eventName) {
        analytics.logEvent(eventName, new Bundle());
    }

    @Override
    public Context getContext() {
        return this;
    }

}
