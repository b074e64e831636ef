/*
 * A RelativeLayout with layout transitions switched off that passes each non-zero size change to
 * the controller's video player, when one exists.
 */
package com.lansano.pdf.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class ReaderLayout extends RelativeLayout {

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    public ReaderLayout(Context context) {

        super(context);

        setLayoutTransition(null);
    }

    @Override
    protected void onSizeChanged(int sizeX, int sizeY, int oldWidth, int oldHeight) {

        super.onSizeChanged(sizeX, sizeY, oldWidth, oldHeight);

        // Zero sizes, such as those reported during layout teardown, are not passed on.
        if (sizeX > 0 && sizeY > 0) {

            if (PDFViewController.getInstance().getVideoPlayer() != null) {

                PDFViewController.getInstance().getVideoPlayer().updateSize(sizeX, sizeY);
            }
        }
    }
}
