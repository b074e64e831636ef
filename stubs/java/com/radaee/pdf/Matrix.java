// Stand-in for the Radaee PDF SDK's Matrix: page points to bitmap pixels (scale, then offset).
package com.radaee.pdf;

public class Matrix {
    final float scalex, scaley, x0, y0;

    public Matrix(float scalex, float scaley, float x0, float y0) {
        this.scalex = scalex;
        this.scaley = scaley;
        this.x0 = x0;
        this.y0 = y0;
    }

    /**
     * Empty here; the SDK frees the native matrix.
     */
    public final void Destroy() {
    }
}
