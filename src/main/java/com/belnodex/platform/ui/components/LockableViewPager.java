/*
 * A PagerBase subclass whose touch handling can be switched off at runtime. While paging is
 * disabled, both touch callbacks return false without calling the superclass, so the pager neither
 * intercepts nor consumes touches. Children receive the events that would have been intercepted,
 * and parents receive the ones that would have been consumed.
 */
package com.belnodex.platform.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.belnodex.platform.pager2.PagerBase;

/**
 * Just a class that does not handle swipes that has allowed status.
 *
 */
public class LockableViewPager extends PagerBase {

  /**
   * Starts true, so a new pager swipes normally until setPagingEnabled(false) is called.
   */
  private boolean pagingEnabled = true;

  public LockableViewPager(Context context) {
    super(context);
  }

  public LockableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The && short-circuits, so when the pager is locked the superclass never sees the event at
    // all.
    return pagingEnabled && super.onTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return pagingEnabled && super.onInterceptTouchEvent(event);
  }

  /**
   * Takes effect from the next touch event the view receives.
   */
  public void setPagingEnabled(boolean enabled) {
    pagingEnabled = enabled;
  }
}
