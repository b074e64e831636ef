package com.lansano.pdf.render;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One page of an open document that renders a region to a Bitmap.
 */
public interface PdfPage {
    Bitmap renderRegion(int widthPx, int heightPx, RectF bounds);
    void close();
}
