/*
 * Supplies the pager with one PdfPageLayout per item: a single page in portrait, or a two-page
 * spread in landscape with page 0 alone in the first item. The constructor starts a
 * FileCreateObserver on the book's local folder, and when a watched page file appears the matching
 * item is reloaded on the main thread. The start page is loaded once, when its item is bound;
 * later binds only set the current page. release stops the watcher.
 */
package com.lansano.pdf.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lansano.net.FileCreateObserver;
import com.lansano.pdf.render.DecodeService;

import java.io.File;

public class PdfPagerAdapter extends RecyclingPagerAdapter implements FileCreateObserver.FileCreateListener {
    private DecodeService document;
    private boolean pendingInitialPage = true;
    private int startPage;
    private FileCreateObserver fileWatcher = null;
    private Context context = null;
    /**
     * Last item count handed to the pager; it stays -1 until getCount first runs.
     */
    private int count;

    public PdfPagerAdapter(Context context, DecodeService document, int startPage) {
        this.context = context;
        this.document = document;
        this.startPage = startPage;
        this.fileWatcher = new FileCreateObserver(new File(document.getBook().getLocalFolder()), this, "PDF");
        fileWatcher.startWatching();
        this.count = -1;
    }

    @Override
    public View getView(int position, View convertView, View parent) {
        return bindPageView(position, (ViewGroup) convertView, parent);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiatePage(container, position);
    }

    @Override
    public View instantiateView(ViewGroup container, int position) {
        return instantiatePage(container, position);
    }

    public ViewGroup instantiatePage(ViewGroup container, int position) {
        ViewGroup pageView = (ViewGroup) super.instantiateView(container, position);
        // The file path of the item's first page becomes the view tag so onFileCreated can find
        // the view; in landscape an item is a spread whose first page is 2 * position - 1.
        pageView.setTag(pathOf(firstPageOf(position)));
        return pageView;
    }

    public ViewGroup bindPageView(int position, ViewGroup view, View parent) {
        PdfView pdfView = null;
        // A null view comes from an empty recycled list. This adapter's destroyItem disposes
        // layouts instead of recycling them, so this branch builds each layout fresh, picking the
        // view class by orientation.
        if (view == null) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                pdfView = new PdfSurfaceView2(context, document, position);
            } else {
                pdfView = new PdfSurfaceView(context, document);
            }
            ((SurfaceView) pdfView).setTag("pdfview");
            view = new PdfPageLayout(context, pdfView, document);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
            view.addView((View) pdfView, layoutParams);
        } else {
            pdfView = (PdfView) view.findViewWithTag("pdfview");
        }

        if (pendingInitialPage) {
            int actualPage = startPage;
            // Landscape shows two pages per item
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                // Maps a page to its spread index: page 0 to 0, pages 1 and 2 to 1, and page 5 to
                // 2 + 1 = 3.
                actualPage = startPage / 2 + (startPage % 2);
            }
            // Only the item for the start page loads it; items bound earlier are left untouched
            // until the flag clears.
            if (position == actualPage) {
                pdfView.setCurrentAnLoadPage(position);
                pendingInitialPage = false;
            }
        } else {
            pdfView.setCurrentPage(position);
        }

        return view;
    }

    @Override
    public int getCount() {
        // The landscape count is pages / 2 + 1. For example, 10 pages give 6 items (page 0 alone,
        // then spreads 1-2 through 9), and 9 pages give 5. A changed result, such as after
        // rotation, is stored and the pager is notified.
        int _count = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? document.getBook().getPages().size() : ((document.getBook().getPages().size() / 2) + 1);
        if (count == -1) {
            count = _count;
        } else if (_count != count) {
            count = _count;
            notifyDataSetChanged();
        }
        return count;
    }


    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private int firstPageOf(int position) {
        // Position 0 is page 0; later landscape items start at position * 2 - 1, so item 3 starts
        // at page 5.
        return isPortrait() || position == 0 ? position : position * 2 - 1;
    }

    private String pathOf(int page) {
        return new File(document.getBook().getPage(page).getFullPath()).getAbsolutePath();
    }

    @Override
    public void onFileCreated(File folder, File fileCreated) {
        final String path = fileCreated.getAbsolutePath();
        // Only paths still in the document's page-file map trigger a reload, and the entry is
        // removed first, so a repeated event for the same path is ignored.
        if (document.getPageFiles().get(path) != null) {
            document.getPageFiles().remove(path);
            // FileObserver reports on its own thread; the views are touched on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    reloadPageOf(path);
                }
            });
        }
    }

    /** Reloads the item that shows the page of this file, if the pager holds it. */
    private void reloadPageOf(String path) {
        // The pager is reached through the primary item's parent, so nothing happens until a
        // primary item is set and attached.
        if (getPrimaryItem() == null || !(((View) getPrimaryItem()).getParent() instanceof ViewGroup)) {
            return;
        }
        // Each page whose path matches is mapped to its item. If that item's layout is held and
        // its PdfView is drawing, the view is reloaded at its current page.
        for (int page = 0; page < document.getBook().getPages().size(); page++) {
            if (!pathOf(page).equals(path)) {
                continue;
            }
            int position = isPortrait() ? page : page / 2 + page % 2;
            ViewGroup pager = (ViewGroup) ((View) getPrimaryItem()).getParent();
            ViewGroup pageView = (ViewGroup) pager.findViewWithTag(pathOf(firstPageOf(position)));
            if (pageView != null) {
                PdfView pdfView = (PdfView) pageView.findViewWithTag("pdfview");
                if (pdfView != null && pdfView.isDrawing()) {
                    pdfView.setCurrentAnLoadPage(pdfView.getCurrentPage());
                }
            }
        }
    }


    /**
     * Detaches this adapter from the watcher and stops the watching begun in the constructor.
     */
    public void release() {
        if (fileWatcher != null) {
            fileWatcher.clearListener();
            fileWatcher.stopWatching();
        }
    }


    /**
     * Disposes the layout, which also removes it from its parent and destroys its PdfView, instead
     * of passing it to the base class recycled list.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PdfPageLayout pageLayout = (PdfPageLayout) object;
        pageLayout.dispose();
        container.removeView(pageLayout);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
