/*
 * Shows one or two PDF pages side by side as a spread that can be zoomed and panned on a
 * SurfaceView. A spread index (currentPage) maps to left and right page indices. When the decode
 * service reports a page opened, release2 requests full-page bitmaps and, above zoom 1, a grid of
 * tiles near the visible area; finished tiles arrive through setRenderListener into the bitmap
 * cache. onDraw paints the cached tiles scaled by zoom and shifted by the shared xOffset/yOffset,
 * and those offsets are only ever assigned in setPosition, which clamps or centres the spread.
 * setCurrentPage or setCurrentAnLoadPage resets size, zoom and cache for a spread before its pages
 * are rendered.
 */
package com.lansano.pdf.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lansano.content.Issue;
import com.lansano.pdf.callback.Selectable;
import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.render.PdfDocument;
import com.lansano.pdf.render.RenderTaskManager;
import com.lansano.pdf.tile.PdfTile;
import com.lansano.download.MathUtils;
import com.lansano.pdf.view.BitmapCache;
import com.lansano.pdf.view.PdfView;

import java.util.concurrent.atomic.AtomicBoolean;

public class PdfSurfaceView extends SurfaceView implements SurfaceHolder.Callback, DecodeService.DecodeListener, PdfView {
    private Context context;
    /**
     * Set by activate and setCurrentAnLoadPage and cleared by deactivate; while it is set, a
     * page-open callback, or a size change after a page loaded, starts rendering.
     */
    private AtomicBoolean isLoading = new AtomicBoolean();
    /**
     * Page size in the decode service's thumbnail units, read once in the constructor; it gives
     * the aspect ratio, the full-page render size and the input units of getPageRect.
     */
    private final float pdfPageWidth;
    private final float pdfPageHeight;
    /**
     * Spread index, not page index: spread n shows pages 2n-1 and 2n, while spread 0 and, for an
     * even page count, the last spread hold one page.
     */
    private int currentPage;

    /**
     * Reset to DEFAULT on a page change and set to LOADED by onPageOpened; onSizeChanged reads it
     * to render a page that opened before layout.
     */
    private PageState pageState = PageState.DEFAULT;

    // start info of canvas
    private int renderWidth;
    /**
     * Full-page render size is 1.3 times the thumbnail size, e.g. 600 x 800 gives 780 x 1040.
     */
    private int renderHeight;
    /**
     * One page's size in view pixels at zoom 1, fitted by recalculateSize; it stays zero until the
     * first layout, and release2 returns early while it is zero.
     */
    private float optimalPageWidth;
    private float optimalPageHeight;
    /**
     * Tile target size in view pixels, half a page tall and one page wide, so at zoom 2 a page
     * splits into 4 rows and 2 columns.
     */
    private float halfPageHeight;

    private float fullPageWidth;

    /**
     * Screen position of the spread's top-left corner, added to tile positions when drawing and in
     * getPageRect.
     */
    private float xOffset = 0;

    private Rect viewBounds = new Rect();

	/* drawing */

    private float yOffset = 0;// current y offset of this view state

	/* State */

    private float zoom = 1f;
    /**
     * Keeps recent tiles, which include the full-page bitmaps, apart from other rendered tiles;
     * onDraw paints the recent set first.
     */
    private BitmapCache cacheManager;
    private ZoomAnimator zoomScroller;
    private PdfGestureController gestureController;

    private DecodeService pdfController;

    private Paint bitmapPaint;
    private Paint borderPaint;
    private int pendingPage = 0;

    private Selectable drawListener;

    private enum PageState {
        DEFAULT, LOADED, SHOWN
    }
    ;

    public PdfSurfaceView(Context context, DecodeService service) {
        super(context);
        this.context = context;
        this.pdfController = service;
        cacheManager = new BitmapCache( 15);
        zoomScroller = new ZoomAnimator(this);
        gestureController = new PdfGestureController(this);
        // -1 marks that no spread has been set yet.
        this.currentPage = -1;
        this.bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        this.borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        getHolder().addCallback(this);
        isLoading.set(false);

        pdfPageWidth = pdfController.getThumbWidth();
        pdfPageHeight = pdfController.getThumbHeight();

        // SurfaceView skips onDraw by default; clearing this flag lets invalidate() reach onDraw.
        setWillNotDraw(false);

    }


    @Override
    public BitmapCache getCacheManager() {
        return cacheManager; }

    @Override
    public void setCurrentAnLoadPage(int page) {

        isLoading.set(true);

        this.setCurrentPage(page);

        if(!isFirstView()){
            pdfController.openPageAsync(getRightPageIndex(), this, 2);
        }

        pdfController.openPageAsync(getLeftPageIndex(), this, 2);
    }


    @Override
    public void activate() {

        isLoading.set(true);

        if(!isFirstView()){
            pdfController.openPageAsync(getRightPageIndex(), this, 2);
        }

        pdfController.openPageAsync(getLeftPageIndex(), this, 2);
    }

    @Override
    public void setCurrentPage(int pageNum) {

        currentPage = pageNum;
        pageState = PageState.DEFAULT;
        cacheManager.releaseAll();
        resetZoom();
        recalculateSize();
        centerPage();
    }


    /**
     * With width 1000 and page width 400, a two-page spread gives x = 500 - 600, clamped to 0;
     * setPosition at zoom 1 then raises it to the centred 100.
     */
    private void centerPage() {
        float x = 0, y = 0;
        if (!isFirstView()) {
            x = getWidth() / 2 - optimalPageWidth * 3 / 2;
        } else {
            x = getWidth() / 2 - optimalPageWidth / 2;
        }
        y = getHeight() / 2 - optimalPageHeight / 2;
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;

        setPosition(x, y);
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }


    @Override
    public void onPageOpened(int openedIndex,  boolean isSuccess) {
        this.pageState = PageState.LOADED;
        if(isLoading.get()){
            release2();
        }
    }


    @Override
    public void onLoadComplete() {
        invalidate();

    }

    private void setOnDrawListener(Selectable listener) {
        this.drawListener = listener;
    }


    @Override
    public void onBitmapReady(Bitmap bitmap) {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (getWidth() == 0)
            return; // nothing to do

        // When the SurfaceView dimensions change, recalculate the
        // rectangles and offsets
        zoomScroller.cancel();

        // recalculate the page's dimensions according to the new dimensions
        // of the SurfaceView
        recalculateSize();

        // invalidate the content (in an attempt to draw in the newly allocated area)
        invalidate();

        // check the offsets
        setPosition(computeOffsetX(currentPage), yOffset);

        // a page opened before the first layout gets its tiles now
        if (pageState == PageState.LOADED && isLoading.get()) {
            release2();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawColor(0xFFFFFFFF);

        // Move to the target location

        float localXOffset = xOffset;
        float localYOffset = yOffset;
        canvas.translate(localXOffset, localYOffset);

        for (PdfTile cachedTile : cacheManager.getRecent()) {
            drawPageTile(canvas, cachedTile);
        }

        for (PdfTile pendingTile : cacheManager.getAll()) {
            drawPageTile(canvas, pendingTile);
        }

        // Move back
        canvas.translate(-localXOffset, -localYOffset);

    }


    @Override
    public RectF getPageRect(RectF rect, int pageIdx){
        float lx = 0;
        if(pageIdx == getRightPageIndex() && !isFirstView()){
            lx = zoom * optimalPageWidth;
        }
        return new RectF(rect.left / pdfPageWidth * zoom * optimalPageWidth + xOffset + lx, rect.top
                / pdfPageHeight * zoom * optimalPageHeight + yOffset,
                rect.right / pdfPageWidth * zoom * optimalPageWidth + xOffset + lx, rect.bottom
                        / pdfPageHeight * zoom * optimalPageHeight + yOffset);

    }

    /**
     * Tile bounds are page fractions from 0 to 1. They are scaled to page pixels, shifted one page
     * right for the right page unless it is an edge page, then zoomed. The result is relative to
     * the canvas onDraw has already translated by the offsets.
     */
    private void drawPageTile(Canvas canvas, PdfTile sceneElement) {
        RectF tileRect = sceneElement.getBounds();
        Bitmap bitmap = sceneElement.getBitmap();

        canvas.translate( 0,  0);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float pageLeft = applyZoom(tileRect.left * optimalPageWidth
                + optimalPageWidth
                * (getRightPageIndex() == sceneElement.getPage() && !isEdgePage(sceneElement.getPage()) ? 1
                : 0));

        float pageTop = applyZoom(tileRect.top * optimalPageHeight);

        float width = applyZoom(tileRect.width() * optimalPageWidth);
        float height = applyZoom(tileRect.height() * optimalPageHeight);

        RectF targetRect = new RectF((int) (pageLeft), (int) (pageTop), (int) (pageLeft + width),
                (int) (pageTop + height));

        // only render bitmaps that are relevant -- if they are at all visible

        if (targetRect.left + xOffset >= getWidth() || targetRect.right + xOffset <= 0
                || targetRect.top + yOffset >= getHeight() || targetRect.bottom + yOffset <= 0) {

            canvas.translate(-0,  -0);
            return;
        }

        canvas.drawBitmap(bitmap, src, targetRect, bitmapPaint);

        canvas.translate(-0,  -0);
    }


    /**
     * True when the spread shows one page. With 10 pages spread 5 holds only page 9; with 9 pages
     * spread 4 shows pages 7 and 8.
     */
    public boolean isFirstView(){
        return currentPage == 0 || currentPage == pdfController.getPageCount()/2 && pdfController.getPageCount() % 2 == 0;
    }

    /**
     * Edge pages are drawn unshifted, since they are shown alone: page 0 and, for an even count,
     * the last page.
     */
    private boolean isEdgePage(int page){
        return page == 0 || page == pdfController.getPageCount() - 1 && pdfController.getPageCount() % 2 == 0;
    }

    /**
     * Spread n starts at page 2n-1, clamped to 0 for spread 0.
     */
    public int getLeftPageIndex(){
        return currentPage * 2 - 1 > 0 ? currentPage * 2 - 1 : 0;
    }

    /**
     * Page 2n, except when that equals the page count (last spread of an even count), where it
     * falls back to 2n-1 so left and right coincide.
     */
    public int getRightPageIndex() {
        return currentPage * 2 == pdfController.getPageCount() ? currentPage * 2 - 1 : currentPage * 2;
    }

    @Override
    public void release2(){

        if (optimalPageWidth == 0 || optimalPageHeight == 0)
            return;

        cacheManager.retire();

        getRenderTask().resumePending();

        if(!cacheManager.hasRecent(getLeftPageIndex(), renderWidth, renderHeight, new RectF(0, 0, 1, 1))){
            getRenderTask().submitRender(this, getLeftPageIndex(), renderWidth, renderHeight, 1, new RectF(0, 0, 1, 1), true, 0);
        }

        if(!isFirstView()){
            if(!cacheManager.hasRecent(getRightPageIndex(), renderWidth, renderHeight, new RectF(0, 0, 1, 1))){
                getRenderTask().submitRender(this, getRightPageIndex(), renderWidth, renderHeight, 1, new RectF(0, 0, 1, 1), true, 0);
            }
        }

        // At zoom 1 the full-page bitmaps are enough.
        if (zoom == 1)
            return;

        float pageWidthForCurrentZoom = optimalPageWidth;
        float pageHeightForCurrentZoom = optimalPageHeight;

        // top-left corner of the visible area
        float minX = -xOffset;
        float minY = -yOffset;

        // convert these into the reference frame of the bitmap
        minX /= applyZoom(pageWidthForCurrentZoom);
        // minX and minY are now the visible top-left as page fractions, e.g. xOffset -800 with
        // page width 800 at zoom 2 gives 0.5.
        minY /= applyZoom(pageHeightForCurrentZoom);

        // Tile size as a page fraction is 0.5/zoom tall and 1/zoom wide, so zoom 2 gives 4 rows
        // and 2 columns, and zoom 1.5 gives 3 and 2.
        float tileHeightRatio = halfPageHeight * (1 / pageHeightForCurrentZoom) / zoom;
        float tileWidthRatio = fullPageWidth * (1 / pageWidthForCurrentZoom) / zoom;

        int numRows = (int) Math.ceil(1 / tileHeightRatio);
        int numCols = (int) Math.ceil(1 / tileWidthRatio);

        float insideWidth = 1 / (float) numCols;
        float insideHeight = 1 / (float) numRows;

        // Columns run across both pages: 0 to numCols-1 are the left page and numCols to
        // 2*numCols-1 the right. So with numCols 2, minX 0.5 starts the walk at column 1 and minX
        // 1.2 at column 2.
        int startRow = (int) (minY * numRows);
        startRow = MathUtils.clamp(startRow, 0, numRows);
        int startCol = (int) (minX * numCols);
        startCol = MathUtils.clamp(startCol, 0, (isFirstView() ? 1 : 2) * numCols);

        int currentTilesRendered = 0;

        // Visits at most 3 rows by 4 columns from the start tile, up to 12 tiles.
        for (int row = startRow; row < startRow + 3 && row < numRows; row++) {

            for (int col = startCol; col < startCol + 4 && col < (isFirstView() ? 1 : 2) * numCols; col++) {
                // A right-page column folds back to that page's own fraction, e.g. column 3 with
                // numCols 2 gives x = 0.5.
                float x = (col < numCols ? col : col - numCols) * insideWidth;
                float y = row * insideHeight;
                // find the best width
                float orthoWidth = fullPageWidth / insideWidth;
                float orthoHeight = halfPageHeight / insideHeight;
                float tileWidth = insideWidth;
                // Trims a tile that would run past the page edge, so bounds stay within 0 to 1.
                if (x + insideWidth > 1) {
                    tileWidth = 1 - x;
                }
                float tileHeight = insideHeight;
                if (y + insideHeight > 1) {
                    tileHeight = 1 - y;
                }

                float bitmapWidth = orthoWidth * tileWidth;
                float bitmapHeight = orthoHeight * tileHeight;
                RectF pageRelativeBounds = new RectF(x, y, tileWidth + x, tileHeight + y);

                // A zero-sized tile is skipped, and a render is queued only when reuseTile returns
                // false for this page, size and bounds.
                if (bitmapWidth != 0 && bitmapHeight != 0
                        && !cacheManager.reuseTile(col < numCols ? getLeftPageIndex() : getRightPageIndex(), bitmapWidth, bitmapHeight,
                        pageRelativeBounds, currentTilesRendered)) {

                    getRenderTask().submitRender(this,
                            col < numCols ? getLeftPageIndex() : getRightPageIndex(), bitmapWidth, bitmapHeight, zoom,
                            pageRelativeBounds, false, currentTilesRendered);
                }
                currentTilesRendered++;
                if (currentTilesRendered >= 15)
                    break;

            }
        }

    }

    @Override
    public void setRenderListener(PdfTile tile) {
        if (tile.isVisible()) {
            cacheManager.keepRecent(tile);
        } else {
            cacheManager.add(tile);
        }
        invalidate();
    }

    /**
     * Left edge that centres the spread at zoom 1: width 1000 with page width 400 gives 100 for
     * two pages and 300 for one.
     */
    private float computeOffsetX(int page){
        float x = getWidth() / 2 - optimalPageWidth;
        return isFirstView() ? getWidth()/2 - optimalPageWidth/2 : x;
    }

    /**
     * Fits the page to the view. Portrait 1080 x 1920 with a 600 x 800 thumbnail gives 1080 x
     * 1440; landscape 1920 x 1080 gives 810 x 1080.
     */
    private void recalculateSize() {
        if (getWidth() == 0)
            return; // nothing to do

        // Calculate the page's height and width based on the SurfaceViews's
        // height and width
        float ow = getWidth(), oh = getHeight();
        float aspectRatio = (float) pdfPageWidth / (float) pdfPageHeight;
        // Fit to width first; if the page would then be taller than the view, fit to height
        // instead.
        float tempHeight = (float) Math.floor(ow / aspectRatio);
        float tempWidth;
        if (tempHeight > oh) {
            tempWidth = (float) Math.floor(aspectRatio * oh);
            tempHeight = oh;
        } else {
            tempWidth = ow;
        }

        optimalPageWidth = tempWidth;
        optimalPageHeight = tempHeight;
        halfPageHeight = optimalPageHeight / 2;
        fullPageWidth = optimalPageWidth / 1;

        renderWidth = (int) (pdfPageWidth * 1.3f);
        renderHeight = (int) (pdfPageHeight * 1.3f);

    }

    public void setPosition(float x, float y) {

        // A page shorter than the view is centred vertically; a taller one is kept so no gap shows
        // above or below it.
        if (applyZoom(optimalPageHeight) < getHeight()) {
            y = (getHeight() / 2 - applyZoom(optimalPageHeight) / 2);
        } else {
            if (y > 0)
                y = 0;
            else if (applyZoom(optimalPageHeight) + y < getHeight()) {
                y = getHeight() - applyZoom(optimalPageHeight);
            }
        }

        // Number of pages shown, so the spread is rightP page widths wide.
        int rightP = isFirstView() ? 1 : 2;

        // isPageLoaded is true whenever zoom differs from 1; at zoom 1 the spread is only kept
        // from moving left of its centred offset.
        if(isPageLoaded()){
            if(applyZoom(optimalPageWidth * rightP) < getWidth()){
                x = (getWidth() / 2 - applyZoom(optimalPageWidth) * rightP / 2);
            } else {

                if (x > 0)
                    x = 0;
                else if (applyZoom(optimalPageWidth * rightP) + x < getWidth()) {
                    x = getWidth() - applyZoom(optimalPageWidth * rightP);
                }
            }
        } else {
            float minX = computeOffsetX(currentPage);

            if(x < minX){
                x = minX;
            }

        }

        xOffset = x;
        yOffset = y;
        // Posts invalidate to the UI thread through the decode service's fragment activity, so a
        // caller on any thread triggers a redraw.
        pdfController.getFragment().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void setOffset(float x, float y) {
        // Applies a relative drag; clamping happens in setPosition.
        setPosition(xOffset + x, yOffset + y);
    }

    public void setZoom(float z) {
        zoom = z;
    }

    @Override
    public void zoomAt(float targetZoom, final PointF zoomPoint) {
        float ratio = targetZoom / zoom;
        if(ratio != 1)
            cacheManager.releaseQueues();
        setZoom(targetZoom);
        float baseX = xOffset * ratio;
        float baseY = yOffset * ratio;
        float newX = baseX + (zoomPoint.x - (zoomPoint.x * ratio));
        float newY = baseY + (zoomPoint.y - (zoomPoint.y * ratio));
        // Returning to zoom 1 passes x 0, which setPosition lifts to the centred offset when that
        // is positive.
        setPosition(targetZoom == 1 ? 0 : newX, newY);
    }

    @Override
    public void zoomBy(float factor, PointF zoomPoint) {
        zoomAt(zoom * factor, zoomPoint);
    }

    @Override
    public float getCurrentYOffset() {
        return yOffset;
    }

    @Override
    public float getCurrentXOffset() {
        return xOffset;
    }

    public float applyZoom(float coordinate) {
        return coordinate * zoom;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public boolean isPageLoaded() {
        return zoom != 1.0f;
    }

    public float getOptimalPageWidth() {
        return optimalPageWidth;
    }

    public void resetZoom() {
        setZoom(1.0f);
    }

    @Override
    public void deactivate() {

        isLoading.set(false);;

        resetZoom();
        cacheManager.releaseAll();
        centerPage();
    }


    @Override
    public void refresh() {
        cacheManager.releaseQueues();
        zoomScroller.animateZoom(zoom, 1);
    }


    @Override
    public void zoomToRect(float z, float centerX, Rect rect) {
    }

    @Override
    public void zoomTo(float targetZoom, final PointF zoomPoint) {

        float ratio = targetZoom / zoom;
        if(ratio != 1)
            cacheManager.releaseQueues();

        setZoom(targetZoom);
        float newX = getWidth()/2 + (-zoomPoint.x * targetZoom);
        float newY = getHeight()/2 + (-zoomPoint.y * targetZoom);
        setPosition(targetZoom == 1 ? 0 : newX, newY);
    }

    @Override
    public void scrollBy(final PointF direction) {
        cacheManager.releaseQueues();
        zoomScroller.animateZoomAt(zoom, 5, direction);
    }

    @Override
    public boolean isPageCached(int page) {
        // True for either page of the current spread.
        return page == getLeftPageIndex() || page == getRightPageIndex();
    }

    @Override
    public boolean isDrawing() {
        return isLoading.get();
    }


    @Override
    public void setSearchText(String text) {}

    @Override
    public boolean isPageVisible(int page) {
        return false;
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
        holder.removeCallback(this);
        if(cacheManager != null){
            cacheManager.releaseAll();
        }
        System.gc();
    }

    @Override
    public void onPageRendered() {
    }

    @Override
    public void requestRender() {
        getHolder().getSurface().release();
    }


    @Override
    public void onLoadStart() {

    }

    @Override
    public void onPageChanged() {

    }

    @Override
    public void destroy() {

        if(zoomScroller != null){
            zoomScroller.cancel();
            zoomScroller.removeListeners();
            zoomScroller.release();
            zoomScroller = null;
        }

        if(gestureController != null){
            gestureController.release();
            gestureController = null;
        }

        if(pdfController != null){
            pdfController.releaseViewHolder();
        }

        System.gc();
    }

    public PdfDocument getDocumentPdf() {
        return null;
    }


    @Override
    public RenderTaskManager getRenderTask() {
        return pdfController.getRenderManager();
    }

    @Override
    public Issue getIssue() {
        return pdfController.getBook();
    }

    public GestureDetector getGestureDetector() {
        return null;
    }
}
