package com.lansano.dravideopanel.animation;

import android.view.View;

import com.lansano.dravideopanel.play.FensterVideoLayout;

/** Shrinks the video into a width x height window in the bottom-right corner, less the offsets. */
public class ToSmallWindowAnimation extends ResizeLayoutAnimation {
    private final int width, height, offsetRight, offsetBottom;

    public ToSmallWindowAnimation(FensterVideoLayout layout, int width, int height, int offsetRight, int offsetBottom) {
        super(layout);
        this.width = width;
        this.height = height;
        this.offsetRight = offsetRight;
        this.offsetBottom = offsetBottom;
    }

    private View parent() {
        return (View) layout.getParent();
    }

    @Override protected int toWidth() { return width; }
    @Override protected int toHeight() { return height; }
    /**
     * Margin from the parent's right edge is read each frame; e.g. parent 1080, width 320, offset
     * 16 gives 744. A detached layout goes to the origin.
     */
    @Override protected int toLeft() { return parent() == null ? 0 : parent().getWidth() - width - offsetRight; }
    @Override protected int toTop() { return parent() == null ? 0 : parent().getHeight() - height - offsetBottom; }
}
