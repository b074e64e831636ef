/*
 * Serves an issue whose pages are separate PDF files, opening each page index on demand as its own
 * document. Open documents sit in a small cache that closes the oldest-opened one first, and a
 * RenderingTaskManager reads them back through getPage to render tiles. Thumbnails are decoded
 * from per-page image files into a separate cache, which loadBitmap trims to four entries. Work
 * runs on AsyncTasks whose results reach the DecodeListener on the main thread, so openPageAsync,
 * which also sets the cache size, must open a page before tiles for it can render. A page whose
 * file is missing is recorded in getPageFiles instead of being opened.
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
import com.lansano.net.DebugLog;
import com.lansano.pdf.callback.Clickable;
import com.lansano.pdf.view.PDFViewController;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class DecodeServiceBase implements DecodeService {

    private final DocumentLoader loader;
    private AtomicReference<PdfDocument> documentRef = null;
    /**
     * Maps a page index to the document opened from that page's file; every key is also in
     * openPageQueue, since ensurePageOpen adds to both and eviction removes from both.
     */
    private final ConcurrentHashMap<Integer, PdfDocument> openDocuments = new ConcurrentHashMap<Integer, PdfDocument>();
    /**
     * Maps a page index to its decoded thumbnail; getThumbnail and loadBitmap both fill it, and
     * its bitmaps are recycled on eviction or release.
     */
    private final ConcurrentHashMap<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<Integer, Bitmap>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Map<Object, Future<?>> futures = new ConcurrentHashMap<Object, Future<?>>();
    private Clickable viewHolder;
    /**
     * Open page indexes in the order they were opened; the head is the next document closed when
     * the cache is full.
     */
    private ConcurrentLinkedQueue<Integer> openPageQueue = new ConcurrentLinkedQueue<Integer>();
    /**
     * Thumbnail indexes added by loadBitmap, oldest first, used to keep at most four of them
     * decoded.
     */
    private ConcurrentLinkedQueue<Integer> bitmapQueue = new ConcurrentLinkedQueue<Integer>();
    /**
     * Keyed by absolute path, so a page that is found missing again overwrites its own entry.
     */
    private ConcurrentHashMap<String, Page> pageFiles = new ConcurrentHashMap<String, Page>();
    List<Integer> bookmarks = null;

    private Issue book;
    @Override
    public void setBookmarks(List<Integer> bookmarks) {
        this.bookmarks = bookmarks;
    }

    @Override
    public boolean isBookmarked(int pageIndex) {
        try{
            if(bookmarks != null && !bookmarks.isEmpty()){
                return this.bookmarks.contains(pageIndex);
            }
            return false;
        }catch (Throwable e){
            DebugLog.logError("PDFViewController#isPageBookMarked",4,e);
        }
        return false;
    }


    /**
     * The thumbnail size is a tenth of the issue's document size, so a 2000 by 1500 document gives
     * 200 by 150. The issue id becomes the password for every page file, and the render manager
     * receives this service so that its tasks can call getPage.
     */
    public DecodeServiceBase(DocumentLoader loader, Issue book,Context context) {
        this.loader = loader;
        this.book = book;
        this.thumbWidth =  book.getDocumentWidth()/10;
        this.thumbHeight = book.getDocumentHeight()/10;
        this.password = book.getId();
        this.context = context;
        renderManager = new RenderingTaskManager(this);
    }

    @Override
    public Issue getBook() {
        return book;
    }

    @Override
    public RenderTaskManager getRenderManager() {
        return renderManager;
    }

    @Override
    public ConcurrentHashMap<String, Page> getPageFiles() {
        return pageFiles;
    }

    @Override
    public Fragment getFragment() {
        return PDFViewController.getInstance();
    }

    @Override
    public void releaseViewHolder() {
        viewHolder = null;
    }

    @Override
    public void openDocument(int page, DecodeListener listener, String path, String password) {
        throw new UnsupportedOperationException();
    }
    private int cacheSize;
    @Override
    public synchronized boolean ensurePageOpen(int page) {
        if(openDocuments.containsKey(page) && (openDocuments.get(page) != null)) {
            return true;
        }
        // Precondition: the issue has a page model at this index, because it is used without a
        // null check.
        File file = new File(book.getPage(page).getFullPath());
        if (!file.exists()) {
            // remember missing page files so they can be fetched later
            pageFiles.put(file.getAbsolutePath(),book.getPage(page));
            return false;
        }
        // evict the oldest open page once the cache is full
        if(openPageQueue.size() >= cacheSize){
           // Checking before inserting caps the cache at cacheSize documents: with cacheSize 4 and
           // pages 1 to 4 open, opening page 5 first closes page 1.
           Integer id = openPageQueue.poll();
            Log.d("DecodeServiceBase","remove page :"+ id);
           PdfDocument pdf = openDocuments.remove(id);
            if(pdf != null){
                pdf.close();
            }
        }
        // A null document adds nothing to the cache and is reported as failure.
        PdfDocument doc = loader.openDocument(file.getAbsolutePath(), password);
        if(doc == null) {
            return false;
        }
        openDocuments.put(page, doc);
        // Removing before offering keeps each index in the queue once, at the tail.
        openPageQueue.remove(page);
        openPageQueue.offer(page);

        return true;
    }

    public void openPageAsync(int page, DecodeListener listener,int cacheSize) {
        // Stores the limit that ensurePageOpen reads, and the most recent caller's value applies
        // to all later opens.
        this.cacheSize = cacheSize;
        // The task runs on AsyncTask's shared pool, so opens of different pages can overlap; only
        // ensurePageOpen's lock serializes them.
        new OpenPageTask(page, listener, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadPageAsync(int page, DecodeListener listener) {
        new PageLoadTask(page, listener, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a cached thumbnail immediately. Otherwise it returns null and decodes in the
     * background, and the result, possibly null, arrives through onBitmapReady on the main thread.
     */
    public Bitmap requestBitmap(int page, DecodeListener listener) {
        if(bitmapCache.containsKey(page) && (bitmapCache.get(page) != null)) {
            return bitmapCache.get(page);
        }

        new PageBitmapTask(page, listener, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return null;
    }

    /**
     * Returns null when ensurePageOpen has not opened this index or has since evicted it; render
     * tasks then skip the tile.
     */
    public PdfPage getPage(int page) {
        if(openDocuments.containsKey(page) && (openDocuments.get(page) != null)) {
            PdfDocument doc = openDocuments.get(page);
            return doc.getFirstPage();
        } else {
            Log.d("DecodeServiceBase","getPage not open ");
        }
        return null;
    }

    @Override
    public float getThumbWidth() {
        return thumbWidth;
    }

    @Override
    public float getThumbHeight() {
        return thumbHeight;
    }

    @Override
    public int getPageCount() {
        return book.getPages().size();
    }

    @Override
    public Bitmap getThumbnail(int page) {
        if(bitmapCache.containsKey(page) && (bitmapCache.get(page) != null)) {
            return bitmapCache.get(page);
        }
        Page model = book.getPage(page);
        if(model == null){
            return null;
        }
        File bitmapFile = new File(model.getThumbPath());
        if(bitmapFile.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(),DECODE_OPTIONS);
            if(bitmap != null){
                bitmapCache.put(page,bitmap);
            }
            return bitmap;
        }
        return null;


    }

    @Override
    public Bitmap loadBitmap(int page) {
        synchronized (bitmapCache) {
            if(!bitmapCache.containsKey(page) || (bitmapCache.get(page) == null)) {
                File bitmapFile = new File(book.getPage(page).getThumbPath());
                if(!bitmapFile.exists()){
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(),DECODE_OPTIONS);
                if(bitmap == null){
                    return null;
                }
                bitmapCache.put(page, bitmap);

                // keep at most four decoded thumbnails
                bitmapQueue.remove(page);
                bitmapQueue.offer(page);
                // With 1, 2, 3 and 4 queued, loading 5 leaves 2, 3, 4, 5 and recycles page 1's
                // bitmap; a page loaded again is first moved to the tail.
                if(bitmapQueue.size() > 4){
                    Integer id = bitmapQueue.poll();
                    Bitmap b = bitmapCache.remove(id);
                    if(b != null){
                        b.recycle();
                    }
                }
            }
        }
        return bitmapCache.get(page);
    }


    /**
     * Closes every open page document, recycles every cached thumbnail, stops rendering by
     * interrupting its threads, and closes the loader.
     */
    public void release() {
        for(PdfDocument doc : openDocuments.values()) {
            if(doc != null) {
                doc.close();
            }
        }

        for(Bitmap b : bitmapCache.values()) {
            if(b != null) {
                b.recycle();
            }
        }
        if(renderManager != null){
            renderManager.shutdown(true);
        }
        loader.close();

    }

    /**
     * Opens one page off the main thread and passes the result to onPageOpened on the main thread,
     * unless the task was cancelled first.
     */
    private static class OpenPageTask extends AsyncTask<Void, Void, Boolean> {
        private DecodeService.DecodeListener listener;
        private DecodeService service;
        private int page;
        private boolean cancelled  = false;

        public OpenPageTask(int page, DecodeService.DecodeListener listener, DecodeService service) {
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

    /**
     * Runs the page model's own loader in the background, then signals onLoadComplete.
     */
    private static class PageLoadTask extends AsyncTask<Void, Void, Void> {
        private DecodeService.DecodeListener listener;
        private DecodeService service;
        private int page;

        public PageLoadTask(int page, DecodeService.DecodeListener listener, DecodeService service) {
            this.page = page;
            this.listener = listener;
            this.service = service;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        /**
         * The loader runs only if it exists and is not ready yet; an exception is only logged, so
         * onLoadComplete follows either way.
         */
        protected Void loadInBackground(Void... params) {
            try {
                if(service.getBook().getPage(page).getLoader() != null && !service.getBook().getPage(page).getLoader().isReady()) {
                    service.getBook().getPage(page).getLoader().loadFromFile(false,listener);
                }
            }catch (Exception e){
                Log.e("DecodeServiceBase",String.valueOf(e.getMessage()));

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            deliverResult(param);
        }

        protected void deliverResult(Void param) {
            listener.onLoadComplete();
        }
    }

    /**
     * Decodes one thumbnail through loadBitmap in the background and hands the bitmap, or null, to
     * onBitmapReady on the main thread.
     */
    private static class PageBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private DecodeService.DecodeListener listener;
        private DecodeService service;
        private int pageIndex;

        public PageBitmapTask(int pageIndex, DecodeService.DecodeListener listener, DecodeService service) {
            this.pageIndex = pageIndex;
            this.listener = listener;
            this.service = service;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected Bitmap loadInBackground(Void... params) {
            return service.loadBitmap(pageIndex);
        }

        @Override
        protected void onPostExecute(Bitmap param) {
            deliverResult(param);
        }

        protected void deliverResult(Bitmap param) {
            listener.onBitmapReady(param);
        }
    }

    private static final BitmapFactory.Options DECODE_OPTIONS;
    private final float thumbWidth;
    private final float thumbHeight;
    private final String password;
    private final Context context;
    private RenderTaskManager renderManager;
    static {
        DECODE_OPTIONS = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha, which is half the memory of ARGB_8888.
        DECODE_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }

}
