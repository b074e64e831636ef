/*
 * Stand-in for the Google Mobile Ads SDK class
 * com.google.android.gms.ads.doubleclick.PublisherInterstitialAd, written for this project (it is
 * not the vendor's code). It never loads an ad: loadAd() tells the listener,
 * posted to the main Looper, onAdFailedToLoad(3) (3 means "no fill" in the real API); show()
 * does nothing.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public final class PublisherInterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    /**
     * The id is not kept, so loadAd never checks that one was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports onAdFailedToLoad(3) later on the main thread. */
    public void loadAd(PublisherAdRequest request) {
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

    /** Does nothing: there is never an ad to show. */
    public void show() {
    }
}
