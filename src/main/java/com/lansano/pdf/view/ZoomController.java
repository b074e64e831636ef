/*
 * Animates a PdfView's zoom over 400 ms with a decelerating curve. Each frame passes the animated
 * absolute zoom either to zoomAt at the view centre or to zoomTo at a fixed pivot. When the
 * animation ends, release2 is called on the view. Only one animator is kept, and starting a new
 * one cancels the previous one. The view is held weakly, so it can be collected while the
 * controller still exists.
 */
package com.lansano.pdf.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.WeakReference;

/**
 * Facilita el control del zoom
 */
class ZoomController {

    private WeakReference<PdfView> viewRef;
    private ValueAnimator         animator;

    public ZoomController(PdfView viewRef) {

        this.viewRef = new WeakReference<PdfView>(viewRef);
    }

    public void animateZoom(float startZoom, float targetZoom) {

        // Cancelling a running ValueAnimator also fires onAnimationEnd, so the old listener still
        // calls release2 before the new animation starts.
        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(startZoom, targetZoom);
        animator.setInterpolator(new DecelerateInterpolator());

        ScaleListener scaleListener = new ScaleListener();

        // One object serves as both the per-frame and the lifecycle listener.
        animator.addUpdateListener(scaleListener);
        animator.addListener(scaleListener);
        animator.setDuration(400);
        animator.start();
    }

    public void animateZoomAt(float startZoom, float targetZoom, PointF focus) {

        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(startZoom, targetZoom);
        animator.setInterpolator(new DecelerateInterpolator());

        PivotScaleListener scaleListener = new PivotScaleListener(focus);

        animator.addUpdateListener(scaleListener);
        animator.addListener(scaleListener);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Cancels any ongoing zoom animation.
     */
    public void cancel() {

        if (animator != null) {

            animator.cancel();
            // Unlike the animate methods, cancel also drops the animator, so a second cancel does
            // nothing.
            animator = null;
        }
    }

    /**
     * Pulisce
     */
    public void release() {

        // After this, viewRef.get() returns null, so no animation may update or end afterwards;
        // cancel it or remove its listeners first.
        if (viewRef != null) {

            viewRef.clear();

            if (!viewRef.isEnqueued()) {

                viewRef.enqueue();
            }
        }
    }

    /**
     * Rimuovi gli ascoltatori
     */
    public void removeListeners() {

        // With the listeners removed, a later cancel or end no longer reaches the view.
        if (animator != null) {

            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
        }
    }

    /**
     * Ascoltatore dell'animazione, zoom centrato sulla vista
     */
    class ScaleListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // Runs both when the animation finishes and after it has been cancelled.
            viewRef.get().release2();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            float interpolatedZoom = (float) animation.getAnimatedValue();

            // The animated value is an absolute zoom level, not a factor; going from 1 to 2, the
            // decelerate curve passes 1.5 well before half of the 400 ms.
            viewRef.get().zoomAt(interpolatedZoom, new PointF(viewRef.get().getWidth() / 2, viewRef.get().getHeight()
                    / 2));
        }
    }

    /**
     * Ascoltatore dell'animazione, zoom attorno a un punto dato
     */
    class PivotScaleListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        private PointF pivot;

        public PivotScaleListener(PointF pivot) {

            this.pivot = pivot;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            viewRef.get().release2();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            float interpolatedZoom = (float) animation.getAnimatedValue();

            // The pivot is fixed when the listener is built, so every frame zooms around the same
            // point.
            viewRef.get().zoomTo(interpolatedZoom, pivot);
        }
    }
}
