package com.lansano.dravideopanel.animation;

import android.widget.RelativeLayout;

import com.lansano.dravideopanel.play.FensterVideoLayout;

/** Brings the video back onto its page: the page's params, zoom scale and translation. */
public class RestoreLayoutAnimation extends ResizeLayoutAnimation {
    private final RelativeLayout.LayoutParams target;
    private final float scale;
    private final int left, top;

    public RestoreLayoutAnimation(FensterVideoLayout layout, RelativeLayout.LayoutParams target, float scale, int left, int top) {
        super(layout);
        // A null target copies the current params, so width, height and margins aim at where they
        // stand now.
        this.target = target != null ? target : new RelativeLayout.LayoutParams(params());
        this.scale = scale;
        this.left = left;
        this.top = top;
    }

    @Override protected int toWidth() { return target.width; }
    @Override protected int toHeight() { return target.height; }
    @Override protected int toLeft() { return target.leftMargin; }
    @Override protected int toTop() { return target.topMargin; }
    @Override protected float toScale() { return scale; }
    /**
     * left and top are animated as translation, not as margins.
     */
    @Override protected float toTranslationX() { return left; }
    @Override protected float toTranslationY() { return top; }
}
