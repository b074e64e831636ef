/*
 * Stand-in for the Google Mobile Ads SDK class
 * com.google.android.gms.ads.doubleclick.PublisherInterstitialAd, written for this project (it is
 * not the vendor's code). It never loads an ad: loadAd() keeps the request and then, posted to the
 * main Looper, tells the listener onAdFailedToLoad(3) (3 means "no fill" in the real API).
 * isLoaded() is always false and show() does nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private PublisherAdRequest lastAdRequest;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** Keeps the request, then reports onAdFailedToLoad(3) later on the main thread. */
    public void loadAd(PublisherAdRequest request) {
        this.lastAdRequest = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /** Always false: no ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Does nothing: there is never an ad to show. */
    public void show() {
    }

    /**
     * Not part of the real API: the request last passed to loadAd(), or null. Lets tests see what
     * was asked for.
     */
    public PublisherAdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
