package com.lansano.dravideopanel.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.lansano.dravideopanel.play.FensterVideoLayout;

/**
 * Moves and resizes the video layout from where it stands when the animation is built to a target
 * size, margins, scale and translation, through its RelativeLayout params.
 */
abstract class ResizeLayoutAnimation extends Animation {
    private static final long DURATION_MS = 300;
    protected final FensterVideoLayout layout;
    private final int fromW, fromH, fromLeft, fromTop;
    private final float fromScale, fromTx, fromTy;

    ResizeLayoutAnimation(FensterVideoLayout layout) {
        this.layout = layout;
        RelativeLayout.LayoutParams lp = params();
        // Negative widths are MATCH_PARENT or WRAP_CONTENT, which cannot be interpolated, so the
        // measured size is the starting point.
        fromW = lp.width < 0 ? layout.getWidth() : lp.width;
        fromH = lp.height < 0 ? layout.getHeight() : lp.height;
        fromLeft = lp.leftMargin;
        fromTop = lp.topMargin;
        fromScale = layout.getScaleX();
        fromTx = layout.getTranslationX();
        fromTy = layout.getTranslationY();
        setDuration(DURATION_MS);
    }

    protected RelativeLayout.LayoutParams params() {
        // Only RelativeLayout params carry margins; any other params are replaced once with fixed
        // params of the current size.
        if (!(layout.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            layout.setLayoutParams(new RelativeLayout.LayoutParams(layout.getWidth(), layout.getHeight()));
        }
        return (RelativeLayout.LayoutParams) layout.getLayoutParams();
    }

    protected abstract int toWidth();
    protected abstract int toHeight();
    protected abstract int toLeft();
    protected abstract int toTop();
    protected float toScale() { return 1f; }
    protected float toTranslationX() { return 0; }
    protected float toTranslationY() { return 0; }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        RelativeLayout.LayoutParams lp = params();
        // Linear blend by t in 0..1; e.g. from 400 to 0 at t 0.25 gives 300.
        lp.width = (int) (fromW + (toWidth() - fromW) * t);
        lp.height = (int) (fromH + (toHeight() - fromH) * t);
        lp.leftMargin = (int) (fromLeft + (toLeft() - fromLeft) * t);
        lp.topMargin = (int) (fromTop + (toTop() - fromTop) * t);
        float scale = fromScale + (toScale() - fromScale) * t;
        // Pivot at the top-left so scaling keeps that corner in place, and margins plus
        // translation alone decide where the layout sits.
        layout.setPivotX(0);
        layout.setPivotY(0);
        layout.setScaleX(scale);
        layout.setScaleY(scale);
        layout.setTranslationX(fromTx + (toTranslationX() - fromTx) * t);
        layout.setTranslationY(fromTy + (toTranslationY() - fromTy) * t);
        layout.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
