/*
 * Stand-in for the Google Mobile Ads SDK class
 * com.google.android.gms.ads.doubleclick.PublisherAdView, written for this project (it is not the
 * vendor's code). It is an empty ViewGroup that never loads an ad: loadAd() tells the listener,
 * posted to the main Looper, onAdFailedToLoad(3) (3 means "no fill" in
 * the real API).
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends ViewGroup {

    private static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes == null ? null : adSizes.clone();
    }

    public AdSize[] getAdSizes() {
        return adSizes == null ? null : adSizes.clone();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports onAdFailedToLoad(3) later on the main thread. */
    public void loadAd(PublisherAdRequest request) {
        // Checks nothing and ignores the request; the SDK throws IllegalStateException if the ad
        // size or ad unit id was never set.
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }
}
