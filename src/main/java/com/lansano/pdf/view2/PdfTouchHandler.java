/*
 * Converts raw touch events into drag, pinch-scale and double-tap callbacks, tracking a mode of
 * NONE, DRAG or ZOOM between events. A first finger starts a drag, a second finger switches to
 * zoom, and lifting any finger ends the drag and resets the mode. Every event is consumed.
 */
package com.lansano.pdf.view2;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class PdfTouchHandler implements View.OnTouchListener {

    enum TouchMode {
        NONE, ZOOM, DRAG
    }

    private float lastX;
    private float lastY;
    private float secondX;
    private float secondY;
    private float lastSpan;
    private float downX;
    private float downY;
    private long lastTapTime;
    private TouchMode mode = TouchMode.NONE;

    public interface OnDoubleTapListener {
        void onDoubleTap(float pointX, float pointY);
    }

    public interface OnScaleListener {
        void onScale(float factor, PointF center);
    }

    public interface OnDragStateListener {
        void onDrag(float dx, float dy);

        void onDragStart(float x, float y);

        void onDragEnd(float x, float y);
    }

    /**
     * The drag listener must be set before the first touch, because startDrag and endDrag call it
     * without the null check the other callbacks get.
     */
    private OnDragStateListener dragListener;
    private OnScaleListener scaleListener;
    private OnDoubleTapListener doubleTapListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                mode = TouchMode.DRAG;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The drag is restarted from the first pointer, and the distance between the first
                // two pointers becomes the scale baseline.
                startDrag(event);
                startZoom(event);
                mode = TouchMode.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                switch (mode) {
                    // ZOOM has no break, so after scaling it falls into DRAG and the first pointer
                    // also pans.
                    case ZOOM: {
                        secondX = event.getX(1);
                        secondY = event.getY(1);

                        updateZoom(event);
                    }
                    case DRAG: {
                        updateDrag(event);
                    }
                    break;
                    default:
                        break;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // After one finger lifts, the mode is NONE, so the remaining finger no longer
                // drags and the final ACTION_UP does not end the drag a second time.
                if (mode != TouchMode.NONE) {
                    endDrag();
                }
                mode = TouchMode.NONE;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mode != TouchMode.NONE) {
                    endDrag();
                }
                mode = TouchMode.NONE;

                // Two taps within 280 ms count as a double tap
                if (isTap(event, downX, downY, event.getX(), event.getY())) {
                    if (System.currentTimeMillis() - lastTapTime < 280) {
                        if (doubleTapListener != null) {
                            doubleTapListener.onDoubleTap(event.getX(), event.getY());
                        }
                        // Resetting to 0 makes a third quick tap start a new pair instead of
                        // firing again.
                        lastTapTime = 0;
                    } else {
                        lastTapTime = System.currentTimeMillis();
                    }
                }
            }
            break;

            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        dragListener.onDragEnd(lastX, lastY);
    }

    private void startZoom(MotionEvent event) {
        lastSpan = spanOf(event);
    }

    private void updateZoom(MotionEvent event) {
        float span = spanOf(event);
        if (scaleListener != null) {
            // The factor is the new span over the previous one, for example 200 / 160 = 1.25. The
            // center passed is the first pointer, not the midpoint.
            scaleListener.onScale(span / lastSpan, new PointF(event.getX(0), event.getY(0)));
        }
        lastSpan = span;
    }

    private void startDrag(MotionEvent event) {
        lastX = event.getX(0);
        lastY = event.getY(0);
        dragListener.onDragStart(lastX, lastY);
    }

    private void updateDrag(MotionEvent event) {
        float x = event.getX(0);
        float y = event.getY(0);
        if (dragListener != null) {
            // Deltas are relative to the previous move; for example, x going from 100 to 112
            // reports dx 12.
            dragListener.onDrag(x - lastX, y - lastY);
        }
        lastX = x;
        lastY = y;
    }

    private float spanOf(MotionEvent event) {
        return event.getPointerCount() < 2 ? 0 : PointF.length(event.getX(0) - event.getX(1),
                event.getY(0) - event.getY(1));
    }

    private boolean isTap(MotionEvent event, float startX, float startY, float endX, float endY) {

        if (event == null) {
            return false;
        }
        // A tap lasts under 500 ms from its down event and moves under 5 pixels between down and
        // up.
        long timeSlop = event.getEventTime() - event.getDownTime();
        float touchSlop = PointF.length(startX - endX, startY - endY);
        return timeSlop < 500 && touchSlop < 5;
    }

    public void setDragListener(OnDragStateListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setScaleListener(OnScaleListener scaleListener) {
        this.scaleListener = scaleListener;
    }

    public void setDoubleTapListener(OnDoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }
}
