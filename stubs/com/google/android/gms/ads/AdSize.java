// STAND-IN (not the real library): AdMob (play-services-ads) AdSize.
package com.google.android.gms.ads;

/** Stand-in for AdMob's AdSize (com.google.android.gms:play-services-ads): width and height in dp. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
