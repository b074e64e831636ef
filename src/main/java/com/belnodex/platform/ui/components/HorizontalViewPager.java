package com.belnodex.platform.ui.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The section pager of sections that scroll sideways.
 */
public class HorizontalViewPager extends ViewPager {

    /**
     * Adds nothing to ViewPager; the two-argument constructor lets layouts inflate it.
     */
    public HorizontalViewPager(Context context) {
        super(context);
    }

    public HorizontalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
