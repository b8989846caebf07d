// STAND-IN (not the real library): AdMob (play-services-ads) banner AdView; a plain view marked "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for AdMob's banner AdView (com.google.android.gms:play-services-ads): no ad network is
 * reached; loadAd shows a plain grey banner of the ad size marked "Ad".
 */
public class AdView extends TextView {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * No ad is fetched; unlike the real AdView, the view only gets the size's height in pixels.
     */
    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (adSize.getHeight() * density));
        setBackgroundColor(Color.LTGRAY);
        setText("Ad");
    }
}
