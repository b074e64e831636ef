/*
 * Turns PdfTouchHandler drag, pinch and double-tap callbacks into zoom and pan calls on a PdfView,
 * and the constructor installs the handler as the view's touch listener. Dragging moves the page
 * only while it is loaded. release unhooks both sides.
 */
package com.lansano.pdf.view2;

import android.graphics.PointF;

import com.lansano.pdf.view.PdfView;

class PdfGestureController implements PdfTouchHandler.OnDoubleTapListener, PdfTouchHandler.OnDragStateListener,
        PdfTouchHandler.OnScaleListener {

    private PdfView pdfView;
    private PdfTouchHandler touchHandler;
    private float downX;
    private float downY;
    private long downTime;

    public PdfGestureController(PdfView pdfView) {
        this.pdfView = pdfView;
        touchHandler = new PdfTouchHandler();
        touchHandler.setDragListener(this);
        touchHandler.setScaleListener(this);
        touchHandler.setDoubleTapListener(this);
        pdfView.setOnTouchListener(touchHandler);
    }

    @Override
    public void onScale(float factor, PointF center) {
        // Keep the zoom between 1x and 6x
        if (pdfView.getZoom() * factor < 1f) {
            factor = 1f / pdfView.getZoom();
        } else if (pdfView.getZoom() * factor > 6f) {
            // For example, zoom 5 with factor 1.5 would give 7.5, so factor becomes 6 / 5 = 1.2
            // and the zoom lands on 6.
            factor = 6f / pdfView.getZoom();
        }
        pdfView.zoomBy(factor, center);
    }

    @Override
    public void onDragStart(float x, float y) {
        downTime = System.currentTimeMillis();
        downX = x;
        downY = y;
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (canDrag()) {
            pdfView.setOffset(dx, dy);
        }
    }

    @Override
    public void onDragEnd(float x, float y) {
        // Over a loaded page, the view settles the drag through release2. Otherwise pending
        // renders resume, cache queues are released and the view redraws.
        if (canDrag()) {
            PointF.length(downX - x, downY - y);
            pdfView.release2();
        } else {
            pdfView.getRenderTask().resumePending();
            pdfView.getCacheManager().releaseQueues();
            pdfView.invalidate();
        }
    }

    public boolean canDrag() {
        return pdfView.isPageLoaded();
    }

    public void release() {
        if (touchHandler != null) {
            touchHandler.setDragListener(null);
            touchHandler.setScaleListener(null);
            touchHandler.setDoubleTapListener(null);
            touchHandler = null;
        }
        if (pdfView != null) {
            pdfView.setOnTouchListener(null);
            pdfView = null;
        }
    }

    @Override
    public void onDoubleTap(float pointX, float pointY) {
        pdfView.getRenderTask().resumePending();
        // At zoom 4 or more the view is refreshed. Below that, the tap point is converted to
        // content units and scrolled by; for example, offset -100, tap x 300 and zoom 2 give (100
        // + 300) / 2 = 200.
        if (pdfView.getZoom() >= 4) {
            pdfView.refresh();
        } else if (pdfView.getZoom() < 4) {
            float deltaScrollX = (-pdfView.getCurrentXOffset() + pointX) / pdfView.getZoom();
            float deltaScrollY = (-pdfView.getCurrentYOffset() + pointY) / pdfView.getZoom();
            pdfView.scrollBy(new PointF(deltaScrollX, deltaScrollY));
        }
    }
}
