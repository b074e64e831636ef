/*
 * Supplies page views to the fragment's pager and reuses views that the recycling base class
 * returns. In portrait each pager position is one document page, drawn by a PdfSurfaceView2. In
 * landscape each position covers two pages and a PdfSurfaceView is built instead. Binding the
 * starting position starts the page load; later binds only set the page.
 */
package com.lansano.pdf.view2;

import android.content.Context;
import android.content.res.Configuration;
import android.view.SurfaceView;
import android.view.View;

import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.view.PdfView;

public class PdfPageAdapter extends ViewRecycleAdapter<SurfaceView> {

    private int cachedPageCount;
    private DecodeService documentManager;
    private Context context;
    /**
     * While this is set, binds for other positions leave the view unchanged. Once the starting
     * position is bound, the flag is cleared and all later binds call setCurrentPage, which does
     * not start a load.
     */
    private boolean initialLoadPending = true;
    private int initialPage;

    public PdfPageAdapter(Context context, DecodeService document, int initialPage) {
        this.context = context;
        this.documentManager = document;
        this.initialPage = initialPage;
        this.cachedPageCount = -1;
    }

    @Override
    public SurfaceView bindView(int position, SurfaceView view, View parent) {

        if (view == null) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                view = new PdfSurfaceView2(context, this.documentManager, position);
            } else {
                view = new PdfSurfaceView(context, this.documentManager);
            }
        }

        if (initialLoadPending == true) {
            int portraitPage = initialPage;
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                portraitPage = initialPage / 2 + initialPage % 2;
            }
            if (position == portraitPage) {
                ((PdfView) view).setCurrentAnLoadPage(position);
                initialLoadPending = false;
            }
        } else {
            ((PdfView) view).setCurrentPage(position);
        }
        return view;
    }

    @Override
    public int getCount() {

        // Depending on the orientation we have on page per document page or two
        // document page per view
        int count;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            count = documentManager.getPageCount();
        } else {
            // The landscape count is pageCount/2 + 1. For 10 pages that is 6 positions (page 0
            // alone, then 1-2, 3-4, 5-6, 7-8, and 9); for 9 pages it is 5.
            count = documentManager.getPageCount() / 2 + 1;
        }
        // The first call records the count. A later change, for example after the page count or
        // the orientation changes, updates the cache and notifies the pager.
        if (this.cachedPageCount == -1) {
            this.cachedPageCount = count;
        } else if (this.cachedPageCount != count) {
            this.cachedPageCount = count;
            this.notifyDataSetChanged();
        }
        return cachedPageCount;

    }

}
