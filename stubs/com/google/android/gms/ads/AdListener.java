// STAND-IN (not the real library): AdMob (play-services-ads) AdListener.
package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdListener (com.google.android.gms:play-services-ads): ad events, each
 * ignored unless overridden, as in the real class.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
