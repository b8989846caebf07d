/*
 * Runs the settings screen. It binds views, shows the version and notification state, loads banner
 * and interstitial ads, and sends each button tap through onClick to one action. The actions that
 * start another app (share, report and store links) first store false under KEY_APP_IS_UNLOCKED.
 * The more-apps action fetches a store path once from a web service through ApiClient. It caches
 * that path in a static field shared by all instances and opens it in the store app or on the web
 * store.
 */
package com.pelverel.email2018.ui.setting;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.android.gms.ads.InterstitialAd;
import com.pelverel.email2018.BaseApplication;
import com.pelverel.email2018.ui.base.BaseActivity;
import com.pelverel.email2018.util.AdsHelper;
import com.pelverel.email2018.util.AppPrefs;
import com.pelverel.email2018.util.ClickGuard;
import com.pelverel.email2018.util.StringUtils;
import com.pelverel.email2018.util.ToastUtils;
import com.prefs.PrefsHelper;
import com.mail.emailapp.emaillite.R;

public class SettingsActivity extends BaseActivity {

    @BindView(R.id.tool_bar)
    Toolbar mToolbar;

    @BindView(R.id.switch_enable_notify)
    SwitchCompat switchNotifyNewMail;

    @BindView(R.id.view_banner_ads)
    FrameLayout viewBannerAds;

    private InterstitialAd interstitialAd;

    @BindView(R.id.tv_version)
    TextView tvCurrVersion;

    private ProgressDialog loadingDialog;

    /** Store path of the suggested apps, loaded once and then reused. */
    private static String targetPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run before setSupportActionBar, which reads mToolbar.
        ButterKnife.bind(this);
        // -------Toolbar appearance setting------
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // Setup navigation listener
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // getSupportActionBar() is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setTitle(getString(R.string.title_settings));
        // setupViews fills the version text and the switch from preferences and starts the
        // interstitial load.
        setupViews();

        loadBannerAd();
    }

    @OnClick
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enable_notification:
                toggleNotification();
                break;
            case R.id.btn_report:
                reportProblem();
                break;
            case R.id.btn_pro_app:
                purchaseRemoveAds();
                break;
            case R.id.btn_rate_app:
                AppPrefs.showRateDialog(this, getSupportFragmentManager());
                break;
            case R.id.btn_share_app:
                shareApp();
                break;
            case R.id.btn_more_apps:
                openMoreApps();
                break;
        }
    }

    public void loadBannerAd() {
        // Loads the banner only when isConnected reports a connection; the posted task runs after
        // onCreate has returned.
        if (isConnected()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AdsHelper.loadBanner(SettingsActivity.this, viewBannerAds);
                }
            });
        }
    }

    /**
     * Takes the opposite of what the switch shows, saves it, then updates the switch, so
     * preference and switch change together. Example: a switch that is off gives true, which is
     * stored and shown as on.
     */
    public void toggleNotification() {
        boolean isEnable = !switchNotifyNewMail.isChecked();
        AppPrefs.setNotifyNewMail(isEnable);
        switchNotifyNewMail.setChecked(isEnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Any exception while building or starting the chooser is caught and dropped, leaving the
     * screen as it is.
     */
    public void shareApp() {
        if (ClickGuard.isDoubleClick()) {
            return;
        }
        try {
            PrefsHelper.save(this, "KEY_APP_IS_UNLOCKED", false);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getString(R.string.app_name);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
            // The subject carries the app name. The same variable is then reused for the body,
            // which holds the share message and the store link, each followed by blank lines.
            shareBody = "\n" + getString(R.string.msg_share_app) + "\n\n";
            shareBody = shareBody + "https://play.google.com/store/apps/details?id=com.mail.emailapp.emaillite" + "\n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.title_choose_one)));
        } catch (Exception e) {

        }
    }

    private void setupViews() {
        ButterKnife.bind(this);
        // The version text is the localized label joined with a fixed version string.
        String currentVersion = StringUtils.concat(getString(R.string.mgs_version_app),
                "2018.10.30");
        tvCurrVersion.setText(currentVersion);
        switchNotifyNewMail.setChecked(AppPrefs.isNotifyNewMail());
        // Ads
        interstitialAd = AdsHelper.loadInterstitial(this, new AdsHelper.AdsListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Without a network, only a toast appears. Otherwise the progress dialog is created on first
     * use and shown again on later taps. Then either the cached path opens at once or one request
     * fetches it.
     */
    public void openMoreApps() {
        if (isNetworkAvailable()) {
            if (loadingDialog == null) {
                loadingDialog = ProgressDialog.show(this, null, getString(R.string.msg_loading), false, false);
            } else {
                loadingDialog.show();
            }
            if (TextUtils.isEmpty(targetPackage)) {
                MoreAppsApi api = ApiClient.getInstance().create(MoreAppsApi.class);
                Call<MoreApp> call = api.getMoreApp("com.mail.emailapp.emaillite");
                call.enqueue(new Callback<MoreApp>() {
                    @Override
                    public void onResponse(Call<MoreApp> call, Response<MoreApp> response) {
                        // A screen left before the reply has no dialog to dismiss and opens no store.
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
                        // Dismissed before the reply is examined, so every outcome closes the
                        // dialog.
                        loadingDialog.dismiss();
                        if (response.isSuccessful()) {
                            MoreApp moreApp = response.body();
                            // Stored on every successful reply, before packageName is checked.
                            PrefsHelper.save(SettingsActivity.this, "KEY_APP_IS_UNLOCKED", false);
                            // A body without packageName leaves targetPackage null and is shown as
                            // a load error; TextUtils.isEmpty treats null as empty, so the next
                            // click fetches again.
                            targetPackage = moreApp.packageName;
                            if (TextUtils.isEmpty(targetPackage)) {
                                ToastUtils.show(R.string.load_moreapp_error);
                            } else {
                                openStoreLink(targetPackage);
                            }
                        } else {
                            ToastUtils.show(R.string.load_moreapp_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<MoreApp> call, Throwable t) {
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
                        loadingDialog.dismiss();
                        // Fail response
                        targetPackage = "hb";
                        openStoreLink(targetPackage);
                    }
                });
            } else {
                // Cached path: the dialog just shown is closed at once and no request is made.
                loadingDialog.dismiss();
                PrefsHelper.save(this, "KEY_APP_IS_UNLOCKED", false);
                openStoreLink(targetPackage);
            }
        } else {
            ToastUtils.show(R.string.check_connection_alert);
        }
    }

    /**
     * Tries the market scheme first. If no app handles it, ActivityNotFoundException sends the
     * same path to the web store page instead.
     */
    public void openStoreLink(String targetPackage) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + targetPackage)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + targetPackage)));
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network it returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * ACTION_SENDTO with a mailto URI offers only mail apps, with a fixed subject and an empty
     * body. When no app can handle it, a toast says so.
     */
    public void reportProblem() {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:feedback@mail-app.example"));
        i.putExtra(Intent.EXTRA_SUBJECT, "Report problem for Email_v1.2");
        i.putExtra(Intent.EXTRA_TEXT, "");
        try {
            PrefsHelper.save(this, "KEY_APP_IS_UNLOCKED", false);
            startActivity(Intent.createChooser(i, BaseApplication.getInstance().getString(R.string.action_report)));
        } catch (ActivityNotFoundException ex) {
            ToastUtils.show(R.string.no_email_client_toast3);
        }
    }

}
