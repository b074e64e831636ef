/*
 * A ViewPager that pages only while PublicationManager reports a current issue and its from-cache
 * flag is set; otherwise it takes touches away from its pages and does not swipe. It also leaves
 * horizontal drags to a PdfView child whose page is loaded.
 */
package com.lansano.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.lansano.config.PublicationManager;

public class ControlledViewPager extends ViewPager {
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public ControlledViewPager(Context context) {
        super(context);
        setLayoutTransition(null);
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (PublicationManager.getInstance().getCurrentIssue() == null)
            return false;
        try {
            if (! (PublicationManager.getInstance().isFromCacheFlag()))
                return true;
        } catch (Throwable e) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (PublicationManager.getInstance().getCurrentIssue() == null)
            return true;
        try {
            // With the flag off, the gesture is intercepted and the callback reports the refused
            // action. A Throwable from this check falls through to normal paging.
            if (! (PublicationManager.getInstance().isFromCacheFlag())) {
                if (PublicationManager.getInstance().getIssueCallback() != null) {
                    PublicationManager.getInstance().getIssueCallback().onActionNotPermitted();
                }
                return true;
            }

        } catch (Throwable e) {
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells the pager the child can scroll, so it starts no page swipe over a
        // loaded page.
        if (v instanceof PdfView && ((PdfView) v).isPageLoaded()) {
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
