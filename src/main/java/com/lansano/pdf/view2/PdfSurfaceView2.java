/*
 * Draws one document page, used in portrait, as a SurfaceView that paints cached bitmap tiles in
 * onDraw. computePageSize fits the page to the view. release2 then requests a whole-page bitmap
 * from the decode service's render manager and, when zoomed, a block of partial tiles around the
 * visible offset. Finished tiles come back through setRenderListener into the BitmapCache, and
 * onDraw places them using offsetX, offsetY and zoom. The ready flag, set by activate or
 * setCurrentAnLoadPage and cleared by deactivate, gates both tile acceptance and the renders
 * started from onPageOpened and onSizeChanged. Gesture helpers move the page through zoomAt,
 * zoomTo and setOffset, all of which clamp through setOffset3.
 */
package com.lansano.pdf.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.lansano.config.PublicationManager;
import com.lansano.content.Issue;
import com.lansano.download.MathUtils;
import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.render.PdfDocument;
import com.lansano.pdf.render.RenderTaskManager;
import com.lansano.pdf.tile.PdfTile;
import com.lansano.pdf.view.BitmapCache;
import com.lansano.pdf.view.PdfView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple surface view, which render PDF bitmap on it.<br />
 *
 */
public class PdfSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback, DecodeService.DecodeListener, PdfView {

    /**
     * This code sets only DEFAULT and LOADED: setCurrentPage resets the state to DEFAULT, a
     * successful onPageOpened moves it to LOADED, and onSizeChanged checks for LOADED.
     */
    private enum PageState {
        DEFAULT, LOADED, SHOWN
    }

    private Context context;
    private int scrollState = 0;
    private PageState state;
    /**
     * True while this view is the selected page. Once deactivate clears it, setRenderListener
     * drops arriving tiles and neither onPageOpened nor onSizeChanged requests renders.
     */
    private AtomicBoolean ready;

    private int currentPage;
    private BitmapCache cacheManager;
    private DecodeService documentManager;
    private GestureDetector gestureDetector = null;
    private PdfDocument documentPdf;
    private ZoomAnimator gestureController;

    private Paint bitmapPaint;
    private Paint borderPaint;

    /**
     * A value of 1 means the fitted page. isPageLoaded treats any other value as zoomed, which
     * lets PdfViewPager hand horizontal drags to this view.
     */
    private float zoom = 1f;
    /**
     * Screen position, in pixels, of the page's top-left corner; onDraw translates the canvas by
     * these values.
     */
    private float offsetX = 0, offsetY = 0;
    /**
     * Fitted page size in view pixels at zoom 1, set by computePageSize. It stays zero until
     * layout, and release2 returns early while it is zero.
     */
    private float pageWidth, pageHeight;
    private float halfPageWidth, halfPageHeight;

    /**
     * Size of the whole-page bitmap requested at zoom 1: the decode service's thumb size times
     * 1.3.
     */
    private int bitmapWidth, bitmapHeight;
    private float renderScale;

    /**
     * Page size reported by the decode service. It gives the aspect ratio in computePageSize and
     * maps thumb-space rectangles in getPageRect.
     */
    private final float docPageWidth, docPageHeight;

    private Rect pageRect = new Rect();
    private Rect viewRect = new Rect();
    private PdfGestureController touchHandler;
    protected Scroller scroller;

    /**
     * First loading of the page
     */
    public PdfSurfaceView2(Context context, DecodeService decodeService, int index) {
        super(context);
        this.context = context;
        scroller = new Scroller(getContext());
        state = PageState.DEFAULT;
        ready = new AtomicBoolean();
        this.documentManager = decodeService;
        // The 19 passed here is the same number that caps the tile index in release2.
        this.cacheManager = new BitmapCache(19);
        gestureController = new ZoomAnimator(this);
        touchHandler = new PdfGestureController(this);
        currentPage = index;
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        getHolder().addCallback(this);
        ready.set(false);
        // Read once at construction. A zero height would make the aspect ratio in computePageSize
        // infinite.
        docPageWidth = documentManager.getThumbWidth();
        docPageHeight = documentManager.getThumbHeight();

        renderScale = (PublicationManager.highDensity) ? 2f : 1f;

        setWillNotDraw(false);

    }

    @Override
    public BitmapCache getCacheManager() {
        return cacheManager;
    }

    /**
     * When the thumb holder is shown and the target is to load after
     * Only called once
     *
     * @param currentPage
     */
    @Override
    public void setCurrentAnLoadPage(int currentPage) {
        // ready is set first, so the onPageOpened result requests tiles at once. setCurrentPage
        // clears the previous page's tiles before the open is issued.
        this.currentPage = currentPage;
        ready.set(true);
        this.setCurrentPage(currentPage);
        documentManager.openPageAsync(this.currentPage, this, 1);
    }

    @Override
    public void activate() {
        ready.set(true);
        documentManager.openPageAsync(currentPage, this, 1);
    }

    /**
     * Clears the cached tiles, zoom and state without starting a load. Rendering waits for
     * activate or setCurrentAnLoadPage.
     */
    @Override
    public void setCurrentPage(int p) {
        currentPage = p;
        state = PageState.DEFAULT;
        cacheManager.releaseAll();
        resetZoom();
        computePageSize();

    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void onPageOpened(int index, boolean success) {

        // If the open fails, the state stays DEFAULT and nothing is requested. If the open
        // succeeds while the view is not ready, the LOADED state lets a later onSizeChanged render
        // once ready is set.
        if (success) {

            state = PageState.LOADED;
            if (ready.get()) {
                this.release2();
            }
        }

    }

    @Override
    public void onLoadComplete() {
        Log.d("PDFSurfaceView", "onLoadAnnotationComplete " + currentPage);
        invalidate();
    }

    @Override
    public void onLoadStart() {
        invalidate();
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        invalidate();

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // page not ready
        if (getWidth() == 0) {
            return;
        }
        // new size, re-center page
        gestureController.cancel();
        computePageSize();
        centerPage();
        invalidate();
        // a page opened before the first layout gets its tiles now
        if (state == PageState.LOADED && ready.get()) {
            this.release2();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // A negative page index draws nothing, not even the white background.
        if (currentPage < 0)
            return;

        canvas.drawColor(Color.WHITE);

        // top left page coord
        float x = offsetX;
        float y = offsetY;

        canvas.translate(x, y);

        // draw tiles
        for (PdfTile tile : cacheManager.getRecent()) {
            drawTile(canvas, tile);
        }

        for (PdfTile tile : cacheManager.getAll()) {
            drawTile(canvas, tile);
        }

        canvas.translate(-x, -y);

    }

    /**
     * Maps a rectangle in document thumb units to screen pixels: divide by the thumb size to get a
     * 0..1 fraction, multiply by the zoomed page size, then add the offset. With a 600-wide thumb,
     * a 1000-pixel page, zoom 2 and offsetX -500, a left edge of 300 maps to 300/600*2*1000-500 =
     * 500.
     */
    @Override
    public RectF getPageRect(RectF thumbBox, int pageNumber) {
        return new RectF(thumbBox.left / docPageWidth * zoom * pageWidth + offsetX, thumbBox.top / docPageHeight * zoom * pageHeight + offsetY, thumbBox.right / docPageWidth * zoom * pageWidth + offsetX, thumbBox.bottom / docPageHeight * zoom * pageHeight + offsetY);
    }

    /**
     * Tile bounds are fractions of the page. They are scaled to fitted page pixels and then by
     * zoom, truncated to whole pixels and drawn on a canvas already translated by the offsets. For
     * example, left 0.5 and width 0.25 on a 1000-pixel page at zoom 2 give left 1000 and width
     * 500.
     */
    private void drawTile(Canvas c, PdfTile tile) {
        RectF pageRelativeBounds = tile.getBounds();
        Bitmap renderedBitmap = tile.getBitmap();

        c.translate(0, 0);

        // source rect
        Rect srcRect = new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());

        // dest rect

        float renderWidth = scaleToZoom(pageRelativeBounds.left * pageWidth);
        float renderHeight = scaleToZoom(pageRelativeBounds.top * pageHeight);
        float renderRight = scaleToZoom(pageRelativeBounds.width() * pageWidth);
        float renderBottom = scaleToZoom(pageRelativeBounds.height() * pageHeight);

        RectF dstRect = new RectF((int) (renderWidth), (int) (renderHeight), (int) (renderWidth + renderRight), (int) (renderHeight + renderBottom));

        // off screen check
        float renderOffsetX = offsetX;
        float renderOffsetY = offsetY;

        // Skips tiles whose screen rectangle, the destination plus the offset, lies entirely
        // outside the view.
        if (dstRect.left + renderOffsetX >= getWidth() || dstRect.right + renderOffsetX <= 0 || dstRect.top + renderOffsetY >= getHeight() || dstRect.bottom + renderOffsetY <= 0) {
            c.translate(-0, -0);
            return;
        }

        c.drawBitmap(renderedBitmap, srcRect, dstRect, bitmapPaint);
        c.translate(-0, -0);
    }

    /**
     * Requests the whole page, bounds 0..1, at bitmapWidth by bitmapHeight with zoom 1, unless the
     * cache already reports a matching recent tile.
     */
    private void requestPageRender() {
        if (!cacheManager.hasRecent(currentPage, bitmapWidth, bitmapHeight, new RectF(0, 0, 1, 1))) {

            // request a render task
            getRenderTask().submitRender(this, currentPage, bitmapWidth, bitmapHeight, 1, new RectF(0, 0, 1, 1), true, 0);
        }
    }

    public PdfDocument getDocumentPdf() {
        return documentPdf;
    }

    /**
     * To check the state of the tiles in order to render
     */
    @Override
    public void release2() {
        if (pageWidth == 0 || pageHeight == 0)
            return;
        cacheManager.retire();

        RenderTaskManager drawer = getRenderTask();
        drawer.resumePending();

        // calculate visible tiles
        requestPageRender();
        // return if at default zoom
        if (zoom == 1)
            return;
        // calculate tile size
        float tileWidth = 1f / pageWidth;
        float tileHeight = 1f / pageHeight;
        float normalizedTileHeight = (halfPageHeight * tileHeight) / zoom;
        float normalizedTilewidth = (halfPageWidth * tileWidth) / zoom;

        // calculate truncated tile bounds
        int rowMax = (int) Math.ceil(1 / normalizedTileHeight);
        int tilesPerRow = (int) Math.ceil(1 / normalizedTilewidth);

        float normalizedWidth = 1f / tilesPerRow;
        float normalizedHeight = 1f / rowMax;

        // The first row and column come from how much of the zoomed page is scrolled off. With
        // zoom 2, a 1000-pixel-wide page and offsetX -1000, nX is 1000/2000 = 0.5, so with 4
        // columns the block starts at column 2.
        float relativeOffsetX = -offsetX;
        float relativeOffsetY = -offsetY;
        float nX = (relativeOffsetX / scaleToZoom(pageWidth));
        float nY = (relativeOffsetY / scaleToZoom(pageHeight));
        int row = MathUtils.clamp((int) (nY * rowMax), 0, rowMax);
        int col = MathUtils.clamp((int) (nX * tilesPerRow), 0, tilesPerRow);

        // request visible tiles in background
        int MAX_SCROLL_RENDER = 4;

        int index = 0;
        for (int i = row; i < row + MAX_SCROLL_RENDER && i < rowMax; i++) {
            for (int j = col; j < col + MAX_SCROLL_RENDER && j < tilesPerRow; j++) {
                float left = j * normalizedWidth;
                float top = i * normalizedHeight;
                // last column and row are truncated to the page border
                float clippedWidth = (left + normalizedWidth > 1) ? (1 - left) : normalizedWidth;
                float clippedHeight = (top + normalizedHeight > 1) ? (1 - top) : normalizedHeight;
                // The requested pixel size is half the fitted page per full tile, scaled down for
                // clipped edge tiles. With 4 columns on a 1000-pixel page, a full tile is
                // 500/0.25*0.25 = 500 pixels wide.
                float width = ((halfPageWidth / normalizedWidth) * clippedWidth);
                float height = ((halfPageHeight / normalizedHeight) * clippedHeight);
                RectF r = new RectF(left, top, left + clippedWidth, top + clippedHeight);

                if (width != 0 && height != 0) {
                    // Nothing is submitted when the cache's reuseTile returns true for this page,
                    // size, bounds and index.
                    if (!cacheManager.reuseTile(currentPage, width, height, r, index)) {

                        // request a render task
                        getRenderTask().submitRender(this, currentPage, width, height, zoom, r, false, index);
                    }
                }

                index++;
                // skip if over required number of tiles
                if (index >= 19)
                    break;
            }
        }

    }

    @Override
    public void setRenderListener(PdfTile tile) {
        if (!isDrawing())
            return;

        if (tile.isVisible()) {
            cacheManager.keepRecent(tile);
        } else {
            cacheManager.add(tile);
        }
        invalidate();
    }

    /**
     * To calculate the dimensions of the page
     */
    private void computePageSize() {

        // Before layout the width is 0, so the previous sizes are kept.
        if (getWidth() == 0)
            return;

        float sw = getWidth();
        float sh = getHeight();

        // aspect ratio of the pdf page
        float ah = docPageWidth / docPageHeight;

        // initial page height
        float w = (float) Math.floor(sw / ah);

        // greater than screen

        if (w > sh) {
            sw = (float) Math.floor(sh * ah);
        } else {
            sh = w;
        }

        pageWidth = sw;
        pageHeight = sh;

        halfPageWidth = pageWidth / 2;
        halfPageHeight = pageHeight / 2;

        bitmapWidth = (int) (docPageWidth * 1.3f);
        bitmapHeight = (int) (docPageHeight * 1.3f);

    }

    /**
     * Clamps a proposed offset. Vertically, a page shorter than the view is centred; a taller page
     * cannot leave a gap above or below. For example, a view 1920 high with a zoomed page 2880
     * high turns y -1500 into -960. Horizontally the same rules apply when zoomed, but at zoom 1 x
     * is only kept from moving left of the centred position.
     */
    public void setOffset3(float x, float y) {

        if (scaleToZoom(pageHeight) < getHeight()) {
            y = getHeight() / 2 - scaleToZoom(pageHeight) / 2;
        } else {
            // clamp y to zero
            if (y > 0) {
                y = 0;
                // clamp y to bottom
            } else if (y + scaleToZoom(pageHeight) < getHeight()) {

                y = getHeight() - scaleToZoom(pageHeight);
            }
        }

        if (isPageLoaded()) {

            if (scaleToZoom(pageWidth) < getWidth()) {
                x = (getWidth() - scaleToZoom(pageWidth)) / 2;
            } else {
                // left bound
                if (x > 0) {
                    x = 0;
                    // right bound
                } else if (x + scaleToZoom(pageWidth) < getWidth()) {
                    x = getWidth() - scaleToZoom(pageWidth);
                }
            }
        } else {
            float minx = getWidth() / 2 - pageWidth / 2;
            if (x < minx) {
                x = minx;
            }
        }

        offsetX = x;
        offsetY = y;

        invalidate();
    }

    @Override
    public void setOffset(float x, float y) {
        setOffset3(offsetX + x, offsetY + y);
    }

    public void setZoom(float newZoom) {
        zoom = newZoom;
    }

    @Override
    public void zoomAt(float newZoom, PointF pivot) {
        float dz = newZoom / zoom;

        // clear main bitmap if zoom changed
        if (dz != 1) {
            cacheManager.releaseQueues();
        }

        setZoom(newZoom);
        float x = this.offsetX * dz;
        float y = this.offsetY * dz;
        x += pivot.x - pivot.x * dz;
        y += pivot.y - pivot.y * dz;

        if (newZoom == 1) {
            centerPage();
        } else {
            setOffset3(x, y);
        }
    }

    @Override
    public void zoomTo(float newZoom, PointF center) {
        float dz = newZoom / zoom;
        if (dz != 1) {
            cacheManager.releaseQueues();
        }
        setZoom(newZoom);

        float x = getWidth() / 2 - center.x * newZoom;
        float y = getHeight() / 2 - center.y * newZoom;
        setOffset3(x, y);
    }

    @Override
    public void zoomBy(float factor, PointF pivot) {
        zoomAt(zoom * factor, pivot);
    }

    @Override
    public float getCurrentYOffset() {
        return offsetY;
    }

    @Override
    public float getCurrentXOffset() {
        return offsetX;
    }

    public float scaleToZoom(float f) {
        return f * zoom;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    /**
     * Returns true whenever zoom differs from 1. setOffset3 uses it to choose zoomed or unzoomed
     * clamping, and PdfViewPager uses it to let this view take horizontal drags.
     */
    @Override
    public boolean isPageLoaded() {
        return zoom != 1;
    }

    public float getOptimalPageWidth() {
        return pageWidth;
    }

    public void resetZoom() {
        setZoom(1f);
    }

    @Override
    public void deactivate() {

        ready.set(false);

        if (cacheManager != null) {

            cacheManager.releaseAll();
        }

        resetZoom();
        centerPage();

    }

    /**
     * A negative centring offset, which happens when the page is larger than the view, becomes 0;
     * setOffset3 then applies its clamps.
     */
    private void centerPage() {
        // reset page to center of the screen
        float x = getWidth() / 2 - pageWidth / 2;
        float y = getHeight() / 2 - pageHeight / 2;
        setOffset3(x > 0 ? x : 0, y > 0 ? y : 0);
    }

    @Override
    public boolean isPageCached(int page) {
        return page == currentPage;
    }


    @Override
    public void refresh() {
        cacheManager.releaseQueues();
        gestureController.animateZoom(zoom, 1f);

    }

    @Override
    public void scrollBy(PointF pivot) {
        cacheManager.releaseQueues();
        gestureController.animateZoomAt(zoom, 4.0f, pivot);
    }

    @Override
    public void zoomToRect(float velocityX, float velocityY, Rect viewRect) {
        scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, viewRect.left, viewRect.right, viewRect.top, viewRect.bottom);
    }

    @Override
    public boolean isDrawing() {
        return ready.get();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("PDFSurfaceView", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unregisters this callback and frees the cached tiles when the surface goes away.
        Log.d("PDFSurfaceView", "surfaceDestroyed pagina" + currentPage);

        holder.removeCallback(this);
        if (this.cacheManager != null)
            this.cacheManager.releaseAll();
        System.gc();

    }

    @Override
    public void requestRender() {
        this.getHolder().getSurface().release();
    }


    @Override
    public void onPageChanged() {
    }

    @Override
    public void onPageRendered() {
    }

    @Override
    public void setSearchText(String text) {
    }

    @Override
    public void destroy() {
        if (scroller != null)
            scroller = null;
        if (gestureController != null) {
            gestureController.cancel();
            gestureController.removeListeners();
            gestureController.release();
            gestureController = null;
        }
        if (touchHandler != null) {
            touchHandler.release();
            touchHandler = null;
        }
        if (gestureDetector != null) {
            gestureDetector.setOnDoubleTapListener(null);
            gestureDetector = null;
        }
        if (documentManager != null) {
            documentManager.releaseViewHolder();
        }
        System.gc();
    }

    @Override
    public RenderTaskManager getRenderTask() {
        return documentManager.getRenderManager();
    }

    @Override
    public Issue getIssue() {
        return documentManager.getBook();
    }

    @Override
    public boolean isPageVisible(int currentPage) {
        return false;
    }


}
