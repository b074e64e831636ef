/*
 * A touch-catching view that feeds every touch into a GestureDetector built around
 * FensterGestureListener, which reports recognized gestures to a GestureEventListener. Its
 * grandparent must be a FensterVideoLayout, whose FensterVideo decides whether touches are taken
 * or passed through. setFensterEventsListener must run before the first touch, because
 * onTouchEvent uses the detector without a null check.
 */
package com.lansano.dravideopanel.gestures;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lansano.dravideopanel.play.FensterVideoLayout;

public class FensterGestureControllerView extends View {

  private GestureDetector gestureDetector;

  public FensterGestureControllerView(Context context) {
    super(context);
  }

  public FensterGestureControllerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FensterGestureControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Clickable and focusable let the view take part in touch and focus handling like a control
    // instead of an inert overlay.
    this.setClickable(true);
    this.setFocusable(true);

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Outside the small window, while isLocked reports the index as locked, touches are returned
    // unhandled so views underneath get them.
    if (!((FensterVideoLayout)this.getParent().getParent()).getFensterVideo().isSmallWindow() && ((FensterVideoLayout)this.getParent().getParent()).getFensterVideo().isLocked())
        return false;
    // The detector's own result is ignored; returning true claims the whole touch sequence, so
    // later MOVE and UP events keep arriving here.
    this.gestureDetector.onTouchEvent(event);
    return true;
  }

  public void setFensterEventsListener(GestureEventListener fensterEventsListener) {
    // ViewConfiguration supplies the device's touch thresholds, which are handed to the gesture
    // listener.
    final ViewConfiguration vc = ViewConfiguration.get(this.getContext());
    this.gestureDetector =
        new GestureDetector(this.getContext(), new FensterGestureListener(fensterEventsListener, vc));
  }

}
