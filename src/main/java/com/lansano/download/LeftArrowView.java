/*
 * Shows a left-pointing scroll arrow, decoded from the app's assets, pinned to its parent's left
 * edge and vertically centered. It starts hidden, so another part of the program has to make it
 * visible. loadArrowImage picks the normal or @2x asset from PublicationManager.highDensity,
 * initView sizes the layout params from the decoded bitmap, and onDetachedFromWindow clears the
 * drawable and recycles that bitmap.
 */
package com.lansano.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lansano.config.PublicationManager;
import com.lansano.net.DebugLog;

import java.io.InputStream;

public class LeftArrowView extends ImageView {

    /**
     * Owned by this view: decoded once at construction and recycled on detach.
     */
    Bitmap arrowBitmap;

    public LeftArrowView(Context context) {
        super(context);
        initView();
    }

    public LeftArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {

        // Must run first, because the layout size below is taken from the decoded bitmap.
        loadArrowImage();

        // Sized from the decoded bitmap; without one (a missing asset) the arrow is an empty view.
        RelativeLayout.LayoutParams rbLayoutParam = arrowBitmap != null
                ? new RelativeLayout.LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight())
                : new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rbLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        rbLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        this.setLayoutParams(rbLayoutParam);
        // CENTER draws the bitmap at its own size with no scaling.
        this.setScaleType(ScaleType.CENTER);
        this.setImageBitmap(arrowBitmap);
        // The 5dp left padding keeps the arrow off the parent's left edge.
        this.setPadding(PublicationManager.getInstance().dpToPx(5), 0, 0, 0);
        this.setBackgroundColor(0);
        this.setTag("leftarrow");

        this.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow() {

        // The drawable is cleared before the bitmap is recycled, so the view never holds a
        // recycled bitmap.
        this.setImageDrawable(null);
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            this.setBackground(null);
        else
            this.setBackgroundDrawable(null);

        if (arrowBitmap != null) {
            if (!arrowBitmap.isRecycled()) {
                arrowBitmap.recycle();
            }
            arrowBitmap = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Load bitmap from assets
     * */
    private void loadArrowImage() {
        String leftArrowImagePath = "images/scroll_sx_big.png";
        PublicationManager.getInstance();
        if (PublicationManager.highDensity) {
        	leftArrowImagePath = "images/scroll_sx_big@2x.png";
        }
        InputStream is = null;
        try {
            is = this.getContext().getAssets().open(leftArrowImagePath);
            // decodeStream returns null for data it cannot decode, which leaves arrowBitmap null
            // and the view empty.
            arrowBitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Throwable t) {
            try {
                DebugLog.logError("LeftArrowView.loadLeftArrowImage() " + leftArrowImagePath, 4, t);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable y) {
                        DebugLog.logError("LeftArrowView.loadLeftArrowImage() error closing stream " + leftArrowImagePath,
                                4, y);
                    }
                }
            }
        }
    }
}
