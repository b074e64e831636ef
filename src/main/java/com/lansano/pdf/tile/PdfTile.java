/*
 * Holds one rendered bitmap for part of a page, along with its page index, bounds, offsets,
 * visibility flag and rotation. Only rotation has a setter. Two tiles count as equal by page,
 * offsets and bounds alone.
 */
package com.lansano.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class PdfTile {
    private int page = -1;
    private Bitmap bitmap;
    private RectF bounds;
    private float offsetX;
    private float offsetY;
    private boolean visible = true;
    private int rotation;

    public PdfTile(int page, Bitmap bitmap, float offsetX, float offsetY, RectF bounds, boolean visible, int rotation) {
        this.page = page;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.visible = visible;
        this.rotation = rotation;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getPage() {
        return this.page;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public RectF getBounds() {
        return this.bounds;
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Compares the page, both offsets and the four bound edges using exact float equality. Bitmap,
     * visibility and rotation are ignored, so a tile rebuilt for the same region with a new bitmap
     * still matches.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PdfTile)) {
            return false;
        }
        PdfTile tile = (PdfTile) o;
        if (tile.getPage() == this.page && tile.getOffsetX() == this.offsetX && tile.getOffsetY() == this.offsetY && tile.getBounds().left == this.bounds.left && tile.getBounds().right == this.bounds.right && tile.getBounds().top == this.bounds.top && tile.getBounds().bottom == this.bounds.bottom) {
            return true;
        }
        return false;
    }
}
