package com.lansano.pdf.view2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lansano.pdf.view.PdfView;

public class PdfViewPager extends ViewPager {

    public PdfViewPager(Context context) {
        super(context);
        this.setLayoutTransition(null);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Any view which can pan in the same direction as the viewpager pans,
        // needs to be handled here
        if (v instanceof PdfView && ((PdfView) v).isPageLoaded()) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

}
