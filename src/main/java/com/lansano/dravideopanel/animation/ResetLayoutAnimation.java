package com.lansano.dravideopanel.animation;

import com.lansano.dravideopanel.play.FensterVideoLayout;

/** Folds the small window away: back to an empty layout at the origin, unscaled. */
public class ResetLayoutAnimation extends ResizeLayoutAnimation {

    public ResetLayoutAnimation(FensterVideoLayout layout) {
        super(layout);
    }

    /**
     * Zero size at the origin folds the window away; scale and translation return to their
     * defaults of one and zero.
     */
    @Override protected int toWidth() { return 0; }
    @Override protected int toHeight() { return 0; }
    @Override protected int toLeft() { return 0; }
    @Override protected int toTop() { return 0; }
}
