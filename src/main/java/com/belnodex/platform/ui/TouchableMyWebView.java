/*
 * A WebView that, before handling each touch event, tells its parent whether to stop intercepting
 * touches, using a flag that starts true and can be changed through the setter or the public
 * field; it also records that destroy() has run so callers can check isDestroyed().
 */
package com.belnodex.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.belnodex.platform.logging.Logger;

public class TouchableMyWebView extends WebView {

    public boolean requestDisallowInterceptTouchEvent = true;
    private boolean destroyed = false;
    public TouchableMyWebView(Context context) {
        super(context);
    }

    public TouchableMyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableMyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TouchableMyWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log("TAG_FRONT_END", "touchable webview requestDisallowInterceptTouchEvent is " + requestDisallowInterceptTouchEvent);
        // Sent on every event, so a change to the flag takes effect from the next touch; while
        // true, parent scroll containers are asked not to take over the gesture.
        getParent().requestDisallowInterceptTouchEvent(requestDisallowInterceptTouchEvent);
        return super.onTouchEvent(event);
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyed  = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setRequestDisallowInterceptTouchEvent(boolean requestDisallowInterceptTouchEvent) {
        this.requestDisallowInterceptTouchEvent = requestDisallowInterceptTouchEvent;
    }
}
