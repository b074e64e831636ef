package com.belnodex.platform.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the browser screens.
 */
public class ObservableWebView extends WebView {

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
