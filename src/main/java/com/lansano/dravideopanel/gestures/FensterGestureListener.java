package com.lansano.dravideopanel.gestures;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns the detector's gestures into the panel's events: taps, double tap, long press, and
 * horizontal or vertical scrolls past the touch slop as a share of the screen side.
 */
public class FensterGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final GestureEventListener listener;
    private final int touchSlop;

    public FensterGestureListener(GestureEventListener listener, ViewConfiguration viewConfiguration) {
        this.listener = listener;
        this.touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // onDown must return true, or the detector reports no later taps, scrolls or flings.
        listener.onGestureStart();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        listener.onSingleTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        listener.onLongPress();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Without the down event there is no start point to measure the drag from.
        if (e1 == null) return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // Shares use the full display, not the view; e.g. a 270 px drag on a 1080 px wide screen
        // is 0.25.
        int w = Resources.getSystem().getDisplayMetrics().widthPixels;
        int h = Resources.getSystem().getDisplayMetrics().heightPixels;
        // Horizontal counts only when it dominates and passes the slop; otherwise vertical must
        // pass the slop on its own.
        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > touchSlop) {
            listener.onHorizontalScroll(e2, w > 0 ? dx / w : 0);
        } else if (Math.abs(dy) > touchSlop) {
            // The sign is flipped so that dragging up gives a positive share.
            listener.onVerticalScroll(e2, h > 0 ? -dy / h : 0);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Gesture end is reported only on a fling; a drag released slowly sends no end.
        listener.onGestureEnd();
        return true;
    }
}
