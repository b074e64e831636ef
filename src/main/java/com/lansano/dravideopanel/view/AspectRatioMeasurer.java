/*
 * Computes a view size that keeps a video's width-to-height ratio while obeying Android measure
 * specs. A caller sets the video size with setVideoSize and then calls measure from its onMeasure.
 * measure writes into one reused MeasuredSize, so each call overwrites the result of the previous
 * one.
 */
package com.lansano.dravideopanel.view;

import android.view.View;

public class AspectRatioMeasurer {
	/**
	 * One instance is reused by every measure call, so callers must copy width and height before
	 * measuring again.
	 */
	private MeasuredSize measuredSize;
	private int videoWidth;
	private int videoHeight;
	
	public AspectRatioMeasurer() {
		measuredSize = new MeasuredSize();
	}

	public void setVideoSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	/**
	 * Both dimensions must be positive. Until then, measure only applies View.getDefaultSize, so
	 * the ratio branches never divide by a zero video dimension.
	 */
	public boolean hasVideoSize() {
		return videoWidth > 0 && videoHeight > 0;
	}
	
    protected MeasuredSize measure(int widthSpec, int heightSpec) {
        // These fallback sizes are kept only when no video size is known; every ratio branch below
        // overwrites them.
        int width = View.getDefaultSize(videoWidth, widthSpec);
        int height = View.getDefaultSize(videoHeight, heightSpec);

        if(hasVideoSize()) {
            int widthSpecMode = View.MeasureSpec.getMode(widthSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightSpec);

            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                height = heightSpecSize;
                // Compares the two ratios by cross-multiplying instead of dividing. For a 1600x900
                // video in an exact 1000x1000 box, 1600*1000 > 1000*900, so height becomes
                // 1000*900/1600 = 562 and width stays 1000.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize;
                // Height follows from the fixed width and is then clipped to an AT_MOST bound; the
                // clip can break the ratio.
                height = width * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                height = heightSpecSize;
                width = height * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                }
            } else {
                // Neither side is exact, so this starts from the video's own size and scales down
                // to each AT_MOST bound in turn. The width check runs second, so it can shrink the
                // height again.
                width = videoWidth;
                height = videoHeight;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize;
                    width = height * videoWidth / videoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        measuredSize.width=width;
        measuredSize.height=height;
        return measuredSize;
    }

	/**
	 * Lets a caller tell whether the video size changed since the size it last recorded.
	 */
	public boolean matchesVideoSize(int prevW, int prevH) {
		return videoWidth == prevW && videoHeight == prevH;
	}

	static class MeasuredSize {
		int width;
		int height;

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
