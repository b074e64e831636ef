/*
 * Shows a right-pointing scroll arrow, decoded from the app's assets, pinned to its parent's right
 * edge and vertically centered. It starts hidden until other code makes it visible. loadArrowImage
 * picks the normal or @2x asset from PublicationManager.highDensity, initView sizes the layout
 * from the bitmap, and onDetachedFromWindow clears the drawable and recycles the bitmap.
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

public class RightArrowView extends ImageView {

    /**
     * Decoded once at construction and recycled when the view is detached.
     */
    Bitmap arrowBitmap;
    
    public RightArrowView(Context context) {
        super(context);
        initView();
    }

    public RightArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {

        // Runs before the layout params are built, because their size comes from this bitmap.
        loadArrowImage();

        // Sized from the decoded bitmap; without one (a missing asset) the arrow is an empty view.
        RelativeLayout.LayoutParams rbLayoutParam = arrowBitmap != null
                ? new RelativeLayout.LayoutParams(arrowBitmap.getWidth(), arrowBitmap.getHeight())
                : new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rbLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        rbLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                
        this.setLayoutParams(rbLayoutParam);
		// CENTER shows the bitmap unscaled at its own pixel size.
		this.setScaleType(ScaleType.CENTER);
		this.setImageBitmap(arrowBitmap);
		// The 5dp right padding keeps the arrow off the parent's right edge.
		this.setPadding(0, 0, PublicationManager.getInstance().dpToPx(5), 0);
		this.setBackgroundColor(0); //transparent
		this.setTag("rightarrow");

		this.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow() {

        // Cleared first so the view never references the bitmap after it is recycled.
        this.setImageDrawable(null);
        // setBackground exists from API 16; the deprecated call covers older versions.
        if(Build.VERSION.SDK_INT >= 16)
            this.setBackground(null);
        else
            this.setBackgroundDrawable(null);

        if (arrowBitmap != null) {
        	if (!arrowBitmap.isRecycled())
        		arrowBitmap.recycle();
        	arrowBitmap = null;
        }

        super.onDetachedFromWindow();
    }
    
    /**
     * Load bitmap from assets
     * */
    private void loadArrowImage() {
    	String rightArrowImagePath = "images/scroll_dx_big.png";
    	PublicationManager.getInstance();
       	if (PublicationManager.highDensity){
       		rightArrowImagePath = "images/scroll_dx_big@2x.png";
       	}
    	InputStream is = null;
    	try {
    		is = this.getContext().getAssets().open(rightArrowImagePath);
    		// A null result from an undecodable asset leaves the view empty, sized by
    		// wrap_content.
    		arrowBitmap = BitmapFactory.decodeStream(is);
    		is.close();
    	} catch (Throwable t) {
    		try {
    			DebugLog.logError("LeftArrowView.loadRightArrowImage " + rightArrowImagePath, 4, t);
    		} finally {
    			if (is != null) {
    				try {
    					is.close();
    				} catch (Throwable y) {
    					DebugLog.logError("LeftArrowView.loadRightArrowImage error closing stream " + rightArrowImagePath, 4, y);
    				}
    			}
    		}
    	}
    }
}
