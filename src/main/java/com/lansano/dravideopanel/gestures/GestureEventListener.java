/*
 * Callbacks for gestures over the video: gesture start and end, scrolls given as percent, taps and
 * long press.
 */
package com.lansano.dravideopanel.gestures;

import android.view.MotionEvent;

public interface GestureEventListener {
  void onGestureStart();

  void onGestureEnd();

  void onVerticalScroll(MotionEvent e, float percent);

  void onHorizontalScroll(MotionEvent e, float percent);

  void onDoubleTap();

  void onLongPress();

  void onSingleTap();
}
