/*
 * Serves one multi-page PDF file. openDocument records the path, the password and a cache size of
 * four, then starts an open task. The first ensurePageOpen loads the document and reads its page
 * count and page size. Each page index is then fetched as a PdfPage and kept in a small cache that
 * closes the oldest entry first. Pages reach the RenderingTaskManager through getPage, and open
 * results reach the DecodeListener on the main thread; openDocument must run before any other
 * open, since it supplies the path, password and cache size the opens read.
 */
package com.lansano.pdf.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lansano.content.Issue;
import com.lansano.content.Page;
import com.lansano.pdf.callback.Clickable;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class PdfDecodeService implements DecodeService {

    private static final BitmapFactory.Options DECODE_OPTIONS = new BitmapFactory.Options();
    private final DocumentLoader loader;
    /** The page whose document this is: its tiles are handed over while it is alive. */
    private final Fragment fragment;
    private PdfDocument document;
    private Context context = null;
    private AtomicReference<PdfDocument> documentRef = null;
    /**
     * Maps a page index to the open page of the single document; every key is also in
     * openPageQueue.
     */
    private final ConcurrentHashMap<Integer, PdfPage> pageCache = new ConcurrentHashMap<Integer, PdfPage>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Map<Object, Future<?>> futures = new ConcurrentHashMap<Object, Future<?>>();
    private Clickable viewHolder;
    /**
     * Cached page indexes in insertion order; the head is closed first when the cache fills.
     */
    private ConcurrentLinkedQueue<Integer> openPageQueue = new ConcurrentLinkedQueue<Integer>();
    private String path;
    List<Integer> bookmarks = null;

    static {
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * The page size and count stay zero until the first page open loads the document.
     */
    public PdfDecodeService(DocumentLoader loader,Context context, Fragment fragment) {
        this.loader = loader;
        this.fragment = fragment;
        this.pageWidth = 0;
        this.pageHeight = 0;
        this.context  = context;
        renderManager = new RenderingTaskManager(this);
    }

    @Override
    public void setBookmarks(List<Integer> bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public RenderTaskManager getRenderManager() {
        return renderManager;
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public void releaseViewHolder() {
        viewHolder = null;
    }

    private String password;
    private int pageCount;
    @Override
    public boolean ensurePageOpen(int page) {
        if(pageCache.containsKey(page) && (pageCache.get(page) != null)) {
            return true;
        }
        // path comes from openDocument and must be set before this point.
        if(!(new File(path).exists())){
            return false;
        }
        // the document is opened once and its size is read on first use
        synchronized (this) {
        // The null check runs inside the lock, so concurrent first opens load the document only
        // once.
        if(this.document == null){
            this.document = loader.openDocument(path,password);
            if(this.document == null){
                return false;
            }
            this.pageCount = this.document.getPageCount();
            this.pageWidth = this.document.getPageWidth();
            this.pageHeight = this.document.getPageHeight();
        }
        }
        // Runs outside the lock, so fetches of different pages from the shared document can
        // overlap.
        PdfPage pdfPage = document.getPage(page);
        pageCache.put(page,pdfPage);
        // Removing before offering keeps each index once, at the tail.
        openPageQueue.remove(page);
        openPageQueue.offer(page);
        // Inserting before trimming means that with cacheSize 4, adding the fourth page evicts the
        // oldest, so at most three pages stay open.
        if(openPageQueue.size() >= cacheSize){
            Integer id = openPageQueue.poll();
            Log.d("DecodeServiceBase","remove page :"+ id);
            PdfPage pdf = pageCache.remove(id);
            if(pdf != null){
                pdf.close();
            }
        }
        return true;
    }
    private int cacheSize;
    @Override
    public void openDocument(int page, DecodeListener listener, String path, String password) {
        // A fixed limit that ensurePageOpen trims the cache against.
        this.cacheSize = 4;
        this.path = path;
        this.password = password;
        new PdfOpenPageTask(page,listener, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void openPageAsync(int page, DecodeListener listener, int normal) {
        // Opens another page of the document that openDocument already configured, in the
        // background.
        new PdfOpenPageTask(page, listener, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void loadPageAsync(int page, DecodeListener listener) {

    }

    @Override
    public Bitmap requestBitmap(int page, DecodeListener listener) {
        return null;
    }

    @Override
    public PdfPage getPage(int page) {
        // Returns null for a page never opened or already evicted; render tasks skip such pages.
        if(pageCache.containsKey(page) && (pageCache.get(page) != null)) {
            return pageCache.get(page);
        } else {
            Log.d("DecodeServiceBase","getPage not open ");
        }
        return null;
    }


    @Override
    public float getThumbWidth() {
        // Returns the document's full page width rather than a scaled-down size, and 0 before the
        // first open.
        return pageWidth;
    }

    @Override
    public float getThumbHeight() {
        return pageHeight;
    }

    @Override
    public int getPageCount() {
        return this.pageCount;
    }

    @Override
    public Bitmap getThumbnail(int page) {
        return null;
    }

    @Override
    public boolean isBookmarked(int pageIndex) {
        return false;
    }

    @Override
    public void release() {
        for(PdfPage page : pageCache.values()) {
            if(page != null) {
                page.close();
            }
        }
        if(this.document != null){
            this.document.close();
        }

        if(renderManager != null){
            renderManager.shutdown(true);
        }
        loader.close();

    }

    @Override
    public Issue getBook() {
        return null;
    }

    @Override
    public Bitmap loadBitmap(int page) {
        return null;
    }

    @Override
    public ConcurrentHashMap<String, Page> getPageFiles() {
        return null;
    }


    /**
     * An inner class, so each task also holds this service; it opens a page in the background and,
     * unless cancelled, reports the outcome through onPageOpened on the main thread.
     */
    private class PdfOpenPageTask extends AsyncTask<Void, Void, Boolean> {
        private DecodeService.DecodeListener listener;
        private DecodeService service;
        private int page;
        private boolean cancelled  = false;

        public PdfOpenPageTask(int page, DecodeService.DecodeListener listener, DecodeService service) {
            this.listener = listener;
            this.page = page;
            this.service = service;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return openInBackground(params);
        }

        protected Boolean openInBackground(Void... params) {
            return service.ensurePageOpen(page);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            deliverResult(success);
        }

        protected void deliverResult(Boolean success) {
            if(!cancelled){
                listener.onPageOpened(page, success);
            }
        }

        @Override
        protected void onCancelled() {
            cancelled = true;
        }
    }

    private RenderTaskManager renderManager;


    /**
     * The page size reported by the document on first open; the thumb size getters return it.
     */
    private float pageWidth;
    private float pageHeight;

}
