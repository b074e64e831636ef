/*
 * Defines the contract between the PDF views and a page source. The views open pages and
 * thumbnails through it and get listener callbacks when asynchronous work finishes. They also
 * reach the render task manager, which turns open pages into tiles. One implementation reads each
 * page from its own file of an issue, and the other reads every page from a single document.
 */
package com.lansano.pdf.render;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.lansano.content.Issue;
import com.lansano.content.Page;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface DecodeService {
    Fragment getFragment();
    Issue getBook();
    void releaseViewHolder();


    /**
     * The services' AsyncTasks call onPageOpened, onLoadComplete and onBitmapReady from
     * onPostExecute, so those callbacks run on the main thread.
     */
    static interface DecodeListener {
        public void onPageOpened(int page, boolean success);
        public void onLoadStart();
        public void onLoadComplete();
        public void onBitmapReady(Bitmap bitmap);
        public void onPageChanged();
        public void onPageRendered();
        /** An annotation's video, web layer or info graphic has loaded: redraw the page. */
        default void onVideoReady() { onPageChanged(); }
        default void onLayerReady() { onPageChanged(); }
        default void onInfoGraphicReady() { onPageChanged(); }
    }

    ConcurrentHashMap<String, Page> getPageFiles();

    RenderTaskManager getRenderManager();

    void release();
    void openDocument(int page, DecodeListener listener, String path, String password);
    boolean ensurePageOpen(int page);
    PdfPage getPage(int page);
    Bitmap loadBitmap(int page);
    float getThumbWidth();
    float getThumbHeight();
    void loadPageAsync(int page, DecodeListener listener);
    Bitmap requestBitmap(int page, DecodeListener listener);
    void openPageAsync(int page, DecodeListener listener,int normal);
    int getPageCount();
    Bitmap getThumbnail(int page);
    boolean isBookmarked(int pageIndex);
    void setBookmarks(List<Integer> bookmark);
}
