/*
 * Stand-in for the Google Mobile Ads SDK class com.google.android.gms.ads.AdListener, written for
 * this project (it is not the vendor's code). Every callback does nothing; callers override the
 * ones they need.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
