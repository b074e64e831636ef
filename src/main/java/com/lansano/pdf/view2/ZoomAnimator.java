/*
 * Animates a PdfView's zoom from one value to another over 400 ms with deceleration, either around
 * the view's center or around a given pivot. When the animation ends, the view settles through
 * release2. The view is held through a weak reference, and starting a new animation cancels the
 * previous one.
 */
package com.lansano.pdf.view2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

import com.lansano.pdf.view.PdfView;

import java.lang.ref.WeakReference;

class ZoomAnimator {
    private ValueAnimator animator;
    /**
     * Held weakly so a running animator does not keep the view reachable; the listeners read it
     * through get on every frame.
     */
    private WeakReference<PdfView> viewRef;

    class ZoomListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The center is computed each frame from the view's int size with integer division, so
            // a width of 1081 gives x 540.
            float zoom = (Float) animation.getAnimatedValue();
            ((PdfView) viewRef.get()).zoomAt(zoom,
                    new PointF(((PdfView) viewRef.get()).getWidth() / 2, ((PdfView) viewRef.get()).getHeight() / 2));
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ((PdfView) viewRef.get()).release2();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }

    class PivotZoomListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

        private PointF pivot;

        public PivotZoomListener(PointF pivot) {
            this.pivot = pivot;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float zoom = (Float) animation.getAnimatedValue();
            ((PdfView) viewRef.get()).zoomTo(zoom, pivot);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ((PdfView) viewRef.get()).release2();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }

    public ZoomAnimator(PdfView view) {
        viewRef = new WeakReference<>(view);
    }

    public void animateZoom(float from, float to) {
        if (animator != null) {
            // Cancelling a started ValueAnimator also delivers onAnimationEnd, so the earlier
            // listener calls release2 before the new run begins.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setInterpolator(new DecelerateInterpolator());
        ZoomListener listener = new ZoomListener();
        animator.addUpdateListener(listener);
        animator.addListener(listener);
        animator.setDuration(400);
        animator.start();
    }

    public void animateZoomAt(float from, float to, PointF center) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setInterpolator(new DecelerateInterpolator());
        PivotZoomListener listener = new PivotZoomListener(center);
        animator.addUpdateListener(listener);
        animator.addListener(listener);
        animator.setDuration(400);
        animator.start();
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
            // Once the animator is dropped, removeListeners and later starts find nothing to
            // cancel.
            animator = null;
        }
    }

    /**
     * Clears and enqueues the weak reference, after which get returns null.
     */
    public void release() {
        if (viewRef != null) {
            viewRef.clear();
            if (!viewRef.isEnqueued()) {
                viewRef.enqueue();
            }
        }
    }

    /**
     * Stripping the listeners first stops a later cancel from calling back into the view.
     */
    public void removeListeners() {
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
        }
    }

}
