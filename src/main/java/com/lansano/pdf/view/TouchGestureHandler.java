/*
 * Turns raw touch events on a PdfPageLayout into drag and pinch callbacks, using a three-state
 * mode. ACTION_DOWN starts a drag, and a second finger restarts the drag and records the pinch
 * span. Moves report drag deltas of pointer 0, or a pinch factor followed by a drag delta. Any
 * pointer going up ends the drag. Every event is then also passed to the layout's GestureDetector.
 * While there is no current issue, all events are consumed without any handling.
 */
package com.lansano.pdf.view;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.lansano.config.PublicationManager;

/**
 * Gestore dei gesti touch (drag e pinch)
 */
public class TouchGestureHandler implements View.OnTouchListener {

    enum TouchMode {
        NONE, ZOOM, DRAG,
    }

    private OnDragListener  dragListener;
    private OnPinchListener pinchListener;
    /**
     * Set on down events and reset to NONE on any up event; ACTION_MOVE acts only in DRAG or ZOOM.
     */
    private TouchMode       mode = TouchMode.NONE;

    /**
     * Position of pointer 0 at the last callback; each drag delta is measured from here.
     */
    private                 float lastX;
    private                 float lastY;

    /**
     * Distance between the first two pointers at the last update; each pinch factor is relative to
     * it.
     */
    private float pinchSpan;
    private float secondX;
    private float secondY;

    private                 float downX;
    private                 float downY;

    @Override
    public boolean onTouch(View view, MotionEvent e) {

        if (PublicationManager.getInstance().getCurrentIssue() == null) {

            // Nessuna edizione corrente
            return true;
        }

        // The touched view must be a PdfPageLayout; any other view type throws ClassCastException.
        PdfPageLayout rdd = (PdfPageLayout) view;
        int action = (e.getActionMasked());

        switch (action) {

            // Restarting the drag resets lastX and lastY to pointer 0, so the first zoom move
            // reports no jump from the earlier drag position.
            case MotionEvent.ACTION_POINTER_DOWN: {

                // Secondo tocco

                startDrag(e);
                startPinch(e);
                mode = TouchMode.ZOOM;

                break;
            }

            case MotionEvent.ACTION_DOWN: {

                // Drag

                startDrag(e);

                mode = TouchMode.DRAG;

                downX = e.getX();
                downY = e.getY();

                break;
            }

            // Lifting either of two fingers also sets NONE, so moves of the remaining finger are
            // ignored until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:

            case MotionEvent.ACTION_UP: {

                // Fine azione drag

                if (mode != TouchMode.NONE) {
                    endDrag();
                }

                mode = TouchMode.NONE;

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Drag o Zoom in corso

                switch (mode) {

                    case NONE: {

                        break;
                    }

                    case DRAG: {

                        updateDrag(e);

                        break;
                    }

                    case ZOOM: {

                        secondX = e.getX(1);
                        secondY = e.getY(1);

                        updatePinch(e);
                        updateDrag(e);

                        break;
                    }
                }

                break;
            }
        }

        // Reached for every action, including ones that were ignored, so taps, double taps and
        // flings are still detected.
        rdd.getGestureDetector().onTouchEvent(e);

        return true;
    }

    private void endDrag() {

        dragListener.onDragEnd(lastX, lastY);
    }

    private void startPinch(MotionEvent e) {

        pinchSpan = spacing(e);
    }

    private void updatePinch(MotionEvent e) {

        float newPinchSpan = spacing(e);

        if (pinchListener != null) {
            // The factor is the ratio of spans: 200 to 220 gives 1.1; the focus is pointer 0, not
            // the midpoint between the fingers.
            pinchListener.onPinch(newPinchSpan / pinchSpan, new PointF(e.getX(0), e.getY(0)));
        }

        // Storing the new span makes factors incremental, so successive onPinch factors multiply
        // to the total zoom change.
        pinchSpan = newPinchSpan;
    }

    private void startDrag(MotionEvent e) {

        lastX = e.getX(0);
        lastY = e.getY(0);

        dragListener.onDragStart(lastX, lastY);
    }

    private void updateDrag(MotionEvent e) {

        float newX = e.getX(0);
        float newY = e.getY(0);

        if (dragListener != null) {
            dragListener.onDrag(newX - lastX, newY - lastY);
        }

        lastX = newX;
        lastY = newY;
    }

    private float spacing(MotionEvent e) {

        // With fewer than two pointers the span is 0.
        if (e.getPointerCount() < 2) {
            return 0;
        }

        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);

        return PointF.length(x, y);
    }

    /**
     * Imposta l'ascoltatore del drag
     */
    public void setDragListener(OnDragListener dragListener) {

        this.dragListener = dragListener;
    }

    /**
     * Imposta l'ascoltatore del pinch
     */
    public void setPinchListener(OnPinchListener pinchListener) {

        this.pinchListener = pinchListener;
    }

    public interface OnDragListener {

        void onDragStart(float x, float y);

        void onDrag(float deltaX, float deltaY);

        void onDragEnd(float lastX2, float lastY2);
    }

    public interface OnPinchListener {

        void onPinch(float factor, PointF focus);
    }
}
