/*
 * Creates AdMob ads on request and checks AppPrefs.isAdsRemoved first, so after a purchase no new
 * ad is loaded. loadBanner attaches a new banner AdView to the given container and requests an ad.
 * loadInterstitial starts loading an interstitial and forwards its loaded and closed events to the
 * caller's AdsListener, which decides when to show it.
 */
package com.pelverel.email2018.util;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the AdMob banner and interstitial; nothing is loaded once "remove ads" was bought.
 */
public class AdsHelper {

    // AdMob's published test ad units
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    public static void loadBanner(Activity activity, FrameLayout container) {
        if (AppPrefs.isAdsRemoved()) {
            return;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        // Every call adds one more AdView to the container, and the view is attached before the
        // request goes out.
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Starts loading an interstitial and returns it; null once ads were removed. */
    public static InterstitialAd loadInterstitial(Activity activity, AdsListener listener) {
        if (AppPrefs.isAdsRemoved()) {
            return null;
        }
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        // The listener must not be null: both callbacks call it without a check.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // Returned while still loading; the caller should show it only after onAdLoaded.
        return interstitialAd;
    }

    public interface AdsListener {
        void onAdLoaded();

        void onAdClosed();
    }
}
