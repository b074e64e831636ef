/*
 * Connects TouchGestureHandler's drag and pinch callbacks to a PdfView. Pinch factors are clamped
 * so that the resulting zoom stays between 1 and 6. Drags move the view's offset only while the
 * page is loaded. When a drag ends, the overlay either calls release2 on the view, or resumes
 * pending rendering, frees the cache queues and redraws. release detaches both listeners and drops
 * the view.
 */
package com.lansano.pdf.view;

import android.graphics.PointF;

class PageOverlay implements TouchGestureHandler.OnDragListener, TouchGestureHandler.OnPinchListener {

    private PdfView            view;
    private TouchGestureHandler touchHandler;
    private float                 downX;
    private float                 downY;
    private long                 pressTime;

    public TouchGestureHandler getTouchHandler() {

        return touchHandler;
    }

    public PageOverlay(PdfView view) {

        this.view = view;
        touchHandler = new TouchGestureHandler();
        touchHandler.setDragListener(this);
        touchHandler.setPinchListener(this);
    }

    @Override
    public void onPinch(float factor, PointF focus) {

        // Zoom minimo/massimo

        float zoom = view.getZoom() * factor;

        // Example: zoom 1.2 with factor 0.5 gives 0.6, so factor becomes 1/1.2 and zoomBy lands
        // exactly on 1; the upper limit is 6 for both view types.
        if (zoom < 1) {

            factor = 1 / view.getZoom();

        }
        else if (view instanceof PdfSurfaceView2 ? zoom > 6 : zoom > 6) {

            factor = (view instanceof PdfSurfaceView2 ? 6 : 6) / view.getZoom();
        }

        view.zoomBy(factor, focus);
    }

    @Override
    public void onDragStart(float x, float y) {

        pressTime = System.currentTimeMillis();
        downX = x;
        downY = y;
    }

    @Override
    public void onDrag(float deltaX, float deltaY) {

        if (isScrollable()) {
            view.setOffset(deltaX, deltaY);
        }
    }

    @Override
    public void onDragEnd(float lastX, float lastY) {

        if (isScrollable()) {

            PointF.length(downX - lastX, downY - lastY);
            view.release2();

        }
        else {

            // With no page loaded, the overlay resumes queued rendering, frees the cache manager's
            // tile queues and forces a redraw.
            view.getRenderTask().resumePending();
            view.getCacheManager().releaseQueues();
            view.invalidate();
        }
    }

    /**
     * Scorrevole se la pagina principale e' caricata
     *
     */
    public boolean isScrollable() {

        return view.isPageLoaded();
    }

    /**
     * Rilascia gli ascoltatori e il riferimento alla vista
     */
    public void release() {

        // Clearing both listeners stops the handler from calling back into this overlay after
        // release.
        if (touchHandler != null) {

            touchHandler.setDragListener(null);
            touchHandler.setPinchListener(null);
            touchHandler = null;
        }

        if (view != null) {
            view = null;
        }
    }
}
