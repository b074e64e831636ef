// Stand-in for the Radaee PDF SDK's Page: it fills the region of the page it is asked to draw
// (white paper with a grey border) instead of rendering the page content.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Page {
    private final float width, height;
    private boolean closed;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        if (closed || bmp == null) return false;
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.LTGRAY);
        // page corners in bitmap pixels (PDF y runs upwards, so scaley may be negative)
        float x1 = mat.x0, x2 = mat.x0 + width * mat.scalex;
        float y1 = mat.y0, y2 = mat.y0 + height * mat.scaley;
        canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), border);
        return true;
    }

    public void Close() {
        closed = true;
    }
}
