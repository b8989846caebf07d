// STAND-IN (not the real library): AdMob (play-services-ads) AdRequest.
package com.google.android.gms.ads;

/** Stand-in for AdMob's AdRequest (com.google.android.gms:play-services-ads): an empty request. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
