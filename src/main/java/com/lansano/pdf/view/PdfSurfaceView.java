/*
 * Displays one spread of an issue, either a single page or a pair of pages side by side, on a
 * SurfaceView that draws through onDraw. The spread is picked by a spread index, and the view
 * supports zoom and panning. setCurrentPage and activate ask the DecodeService for thumbnails and
 * page opens. Each onPageOpened callback runs release2, which submits full-page and zoom-tile
 * renders to the RenderTaskManager. Finished tiles come back through setRenderListener into the
 * BitmapCache and trigger a redraw. onDraw layers a placeholder, thumbnails, cached tiles and
 * annotation graphics, then moves WebLayer views and the shared video player over their annotation
 * rectangles. All drawing shares zoom, offsetX/offsetY and the fitted page size from
 * updatePageSize, and annotation coordinates are scaled from pdfPageWidth/pdfPageHeight units to
 * view pixels.
 */
package com.lansano.pdf.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.lansano.config.PublicationManager;
import com.lansano.content.Annotation;
import com.lansano.content.AnnotationPage;
import com.lansano.content.IconsFile;
import com.lansano.content.Issue;
import com.lansano.content.Page;
import com.lansano.download.MathUtils;
import com.lansano.dravideopanel.play.FensterVideo;
import com.lansano.pdf.web.WebLayer;
import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.render.PdfDocument;
import com.lansano.pdf.render.RenderTaskManager;
import com.lansano.pdf.tile.PdfTile;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfSurfaceView extends SurfaceView
        implements DecodeService.DecodeListener, PdfView, SurfaceHolder.Callback {

    /**
     * Issue date used as the placeholder heading; it stays empty when the lookup in the
     * constructor throws.
     */
    private String title = "";
    private DecodeService session;

    /**
     * Translation of the spread's top-left corner in view pixels, set through setViewportOffset,
     * which clamps it. It is negative when the zoomed content is scrolled right or down.
     */
    private float offsetY = 0;
    private float offsetX = 0;

    /**
     * Pixel size requested for full-page renders, 1.3 times the reference page size, recomputed by
     * updatePageSize.
     */
    private int cacheWidth;
    private int cacheHeight;

    private ZoomController zoomController;
    /**
     * 1.0 means unzoomed; isPageLoaded treats any other value as zoomed, and release2 only builds
     * zoom tiles when it differs from 1.0.
     */
    private float zoom = 1.0f;

    private BitmapCache cacheManager;
    private PageOverlay touchHandler;
    private TapListener tapListener;
    public GestureDetector gestureDetector = null;
    /**
     * One WebLayer per annotation URL, held weakly; entries whose layer has been collected yield
     * null and are skipped by placeLayerViews, and deactivate clears the map.
     */
    private Map<String, WeakReference<WebLayer>> webViews;

    /**
     * Size in view pixels of one page at zoom 1, fitted to the view with the reference aspect
     * ratio; zero until updatePageSize runs with a non-zero width.
     */
    private float optimalPageHeight;
    private float optimalPageWidth;
    /**
     * Base tile size used by release2: half a page high and one page wide, so the tile grid has
     * twice as many rows as columns.
     */
    private float halfPageHeight;
    private float pageWidthBase;
    private int reserved = 0;
    /**
     * Spread index rather than a page index; getLeftPage and getRightPage map it to page indices,
     * and it stays -1 until setCurrentPage runs.
     */
    private int currentPage;

    private Paint bitmapPaint;
    private Paint borderPaint;
    /**
     * Reference page size taken from the session's thumbnail dimensions; every annotation
     * rectangle is divided by these to get a page fraction.
     */
    private final float pdfPageWidth;
    private final float pdfPageHeight;

    private int backgroundColor = PublicationManager.getDefaultColor();
    /**
     * Scratch rectangle reused for every text measurement in onDraw.
     */
    private Rect textBounds = new Rect();

    /**
     * True between activate or setCurrentAnLoadPage and deactivate. It decides whether
     * onPageOpened triggers release2 and whether layer and video views are placed, and isDrawing
     * reports it.
     */
    private AtomicBoolean loadRequested = new AtomicBoolean();
    /**
     * Set to DEFAULT by setCurrentPage and to LOADED by onPageOpened.
     */
    private ViewState viewState = ViewState.DEFAULT;
    private Context context;

    private enum ViewState {
        DEFAULT, LOADED, SHOWN
    }

    /**
     * Creates the helpers that all point back to this view. The cache size of 15 matches the tile
     * count at which release2 stops a row. The reference page size is read before anything is
     * drawn.
     */
    public PdfSurfaceView(Context context, DecodeService service) {
        super(context);
        this.context = context;
        webViews = new HashMap<>();
        session = service;
        cacheManager = new BitmapCache(15);
        zoomController = new ZoomController(this);

        touchHandler = new PageOverlay(this);
        tapListener = new TapListener(this, PublicationManager.getInstance().getIssueCallback());
        gestureDetector = new GestureDetector(context, tapListener);
        // -1 marks that no spread is selected yet; getLeftPage maps it to page 0.
        currentPage = -1;

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);

        getHolder().addCallback(this);
        loadRequested.set(false);

        // Both values are final and are read from the session once, so every later scale
        // computation uses the same reference size.
        pdfPageWidth = session.getThumbWidth();
        pdfPageHeight = session.getThumbHeight();
        try {
            title = session.getBook().getIssueInfo().getIssueDate();
        } catch (Exception e){
        }
        // SurfaceView normally skips onDraw; this line turns the normal view drawing path back on,
        // which is where every layer in this class is painted.
        setWillNotDraw(false);
    }

    @Override
    public BitmapCache getCacheManager() {
        return cacheManager;
    }

    /**
     * Sets the load flag before anything else, so the onPageOpened callbacks caused by the opens
     * below go on into release2. The right page is requested only for a two-page spread.
     */
    @Override
    public void setCurrentAnLoadPage(int page) {
        loadRequested.set(true);
        this.setCurrentPage(page);
        if (!isSingleLayout()) {
            session.openPageAsync(getRightPage(), this, 2);
        }
        session.openPageAsync(getLeftPage(), this, 2);
    }

    /**
     * Re-enables loading for the spread already shown, without resetting zoom or cache; both open
     * and load requests are issued again for each visible page.
     */
    @Override
    public void activate() {
        loadRequested.set(true);
        if (!isSingleLayout()) {
            session.openPageAsync(getRightPage(), this, 2);
            session.loadPageAsync(getRightPage(), this);
        }
        session.openPageAsync(getLeftPage(), this, 2);
        session.loadPageAsync(getLeftPage(), this);
    }

    /**
     * The field must change first, because updatePageSize, isSingleLayout and the page getters all
     * read it. Tiles of the previous spread are dropped and zoom returns to 1 before centering, so
     * centerOnPage computes its offset at zoom 1.
     */
    @Override
    public void setCurrentPage(int page) {
        currentPage = page;
        viewState = ViewState.DEFAULT;
        cacheManager.releaseAll();
        resetZoom();
        updatePageSize();

        if (!isSingleLayout()) {
            session.requestBitmap(getRightPage(), this);
            session.loadPageAsync(getRightPage(), this);
        }
        session.requestBitmap(getLeftPage(), this);
        session.loadPageAsync(getLeftPage(), this);
        centerOnPage();
    }

    /**
     * Starts from a rough centring guess and lets setViewportOffset apply the real limits. Example
     * with a 1000 px wide view and 400 px pages on a two-page spread: w = 600, offsetX = 500 - 600
     * = -100, clamped to 0. setViewportOffset then raises it to getPageLeftOffset = 100, so both
     * pages are centred.
     */
    private void centerOnPage() {
        float w = (isSingleLayout() ?  optimalPageWidth: optimalPageWidth * 3) / 2;
        float h = optimalPageHeight / 2;
        // getWidth()/2 and getHeight()/2 are integer divisions, so odd sizes lose half a pixel.
        float offsetX = getWidth()/2 - w;
        float offsetY = getHeight()/2 - h;
        setViewportOffset(offsetX > 0 ? offsetX : 0, offsetY > 0 ? offsetY : 0);
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Every open callback reruns release2 while loading is requested, so each page that finishes
     * opening triggers a fresh render pass for the whole spread.
     */
    @Override
    public void onPageOpened(int page, boolean async) {
        viewState = ViewState.LOADED;
        if (loadRequested.get()) {
            release2();
        }
    }

    @Override
    public void onLoadComplete() {
        invalidate();
    }

    @Override
    public void onLoadStart() {
        Log.d("PDFSurfaceView", "onLoadPDIComplete "+ String.valueOf(currentPage));
        invalidate();
    }

    @Override
    public void onPageChanged() {
        invalidate();
    }

    @Override
    public void onPageRendered() {
        invalidate();
    }

    @Override
    public void onBitmapReady(Bitmap thumb) {
        invalidate();
    }

    /**
     * A zero width means layout has not happened yet, and updatePageSize would compute nothing.
     * Any running zoom animation is cancelled because its target offsets refer to the old page
     * size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (getWidth() == 0) {
            return;
        }
        zoomController.cancel();
        updatePageSize();
        invalidate();
        // Horizontal position returns to the zoom-1 centring, while the old vertical offset is
        // passed through and re-clamped for the new height.
        float offsetX = getPageLeftOffset(currentPage);
        setViewportOffset(offsetX, offsetY);
    }

    /**
     * Left edge that centres the spread at zoom 1: half the view width minus one page width for
     * two pages, or minus half a page for a single page. With a 1000 px view and 400 px pages this
     * gives 100 or 300. The page argument does not affect the result.
     */
    private float getPageLeftOffset(int page) {
        float offsetX = (getWidth() / 2 - optimalPageWidth);
        if (isSingleLayout()) {
            offsetX = (getWidth() / 2 - optimalPageWidth / 2);
        }
        return offsetX;
    }

    /**
     * Later layers cover earlier ones. The placeholder text and image are drawn first and are
     * visible only where no thumbnail has arrived. Thumbnails are then covered by full-page tiles,
     * and those by zoom tiles.
     */
    @Override
    public void onDraw(Canvas canvas) {

        canvas.drawColor(backgroundColor);

        Paint textPaint = new Paint();

        int textHeight = canvas.getHeight() * 2 / 100;

        textPaint.setColor(Color.BLACK);

        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setTextSize(textHeight);

        float dx = offsetX;
        float dy = offsetY;
        // Everything below is drawn in spread coordinates, with the origin at the spread's
        // top-left corner; the matching negative translate at the end restores the canvas.
        canvas.translate(dx, dy);

        textPaint.setColor(Color.parseColor("#FFbfbfbf"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(PublicationManager.getInstance().dpToPx(40));
        textPaint.setTypeface(PublicationManager.getTypefaceBold());
        textPaint.setFakeBoldText(true);
        // The heading is measured at 40 dp first, to see whether it fits inside one page width.
        textPaint.getTextBounds(title, 0, title.length(), textBounds);

        // Too wide: the title is split on '-' and the size is shrunk in proportion. Example: a 500
        // px wide first part on a 400 px page gives min(40, (int)(0.8 * 40)) = 32, drawn at 30 dp.
        // With no '-' the whole title's width is used for the ratio.
        if (textBounds.width() > optimalPageWidth){
            String[] parts = TextUtils.split(title,"-");
            if (parts.length > 1) {
                textPaint.getTextBounds(parts[0], 0, parts[0].length(), textBounds);
            }
            int maxSize = 40;
            int minSize = Math.min(maxSize, (int) ((optimalPageWidth/textBounds.width()) * maxSize));

            textPaint.setTextSize(PublicationManager.getInstance().dpToPx(minSize-2));
            textPaint.getTextBounds(parts[0], 0, parts[0].length(), textBounds);
            // Text is centred on x = half a page width, and the right-page copy on 1.5 page
            // widths. Vertical positions come from the canvas height, not the page height.
            canvas.drawText(parts[0], optimalPageWidth/2 - textBounds.centerX(), canvas.getHeight()/4, textPaint);
            if (!isSingleLayout()) {
                canvas.drawText(parts[0], optimalPageWidth*3/2 - textBounds.centerX(), canvas.getHeight() / 4, textPaint);
            }
            if (parts.length > 1){
                textPaint.getTextBounds(parts[1], 0, parts[1].length(), textBounds);
                // The second part of a split title goes one text height plus 4 dp below the first.
                canvas.drawText(parts[1], optimalPageWidth/2 - textBounds.centerX(), canvas.getHeight()/4 + textBounds.height() + PublicationManager.getInstance().dpToPx(4), textPaint);
                if (!isSingleLayout()) {
                    canvas.drawText(parts[1], optimalPageWidth * 3 / 2 - textBounds.centerX(), canvas.getHeight() / 4 + textBounds.height() + PublicationManager.getInstance().dpToPx(4), textPaint);
                }
            }

        } else {
            canvas.drawText(title, optimalPageWidth/2 - textBounds.centerX(), canvas.getHeight()/4, textPaint);
            if (!isSingleLayout()) {
                canvas.drawText(title, optimalPageWidth * 3 / 2 - textBounds.centerX(), canvas.getHeight() / 4, textPaint);
            }
        }

        // The local string shadows the field of the same name; the labels show one-based page
        // numbers at 60% of the canvas height.
        String currentPage = "Pagina " + String.valueOf(getLeftPage() + 1);
        textPaint.setTextSize(PublicationManager.getInstance().dpToPx(20));
        textPaint.getTextBounds(currentPage, 0, currentPage.length(), textBounds);
        canvas.drawText(currentPage, optimalPageWidth/2 - textBounds.centerX(), canvas.getHeight() * 0.60f, textPaint);
        if (!isSingleLayout()) {
            currentPage = "Pagina " + String.valueOf(getRightPage() + 1);

            textPaint.setTextSize(PublicationManager.getInstance().dpToPx(20));
            textPaint.getTextBounds(currentPage, 0, currentPage.length(), textBounds);
            canvas.drawText(currentPage, optimalPageWidth * 3 / 2 - textBounds.centerX(), canvas.getHeight() * 0.60f, textPaint);
        }

        Bitmap placeholder = PublicationManager.getPlaceholderBitmap();
        // Placeholder image drawn as a square 30% of a page wide, centred on each visible page,
        // with its top at a third of the canvas height.
        int hdSize = (int)(optimalPageWidth * 0.3f);
        Rect source = new Rect(0, 0, placeholder.getWidth(), placeholder.getHeight());
        Rect dest = new Rect((int)(optimalPageWidth/2 - hdSize/2), canvas.getHeight()/3, (int)(optimalPageWidth/2 + hdSize/2), canvas.getHeight() /3 + hdSize);
        canvas.drawBitmap(placeholder, source, dest, textPaint);
        if (!isSingleLayout()) {
            dest = new Rect((int)(optimalPageWidth * 3/2 - hdSize/2), canvas.getHeight() /3, (int)(optimalPageWidth * 3/2 + hdSize/2), canvas.getHeight() / 3 + hdSize);
            canvas.drawBitmap(placeholder, source, dest, textPaint);
        }

        drawPageBitmaps(canvas);

        // Full-page renders go first, so zoom tiles drawn from the cache's full list land on top
        // of them.
        for (PdfTile activeTile : cacheManager.getRecent()) {
            drawTile(canvas, activeTile);
        }
        for (PdfTile inactiveTile : cacheManager.getAll()) {
            drawTile(canvas, inactiveTile);
        }

        drawOverlay(canvas);

        drawHighlightLayer(canvas);

        drawPediaLayer(canvas);

        drawMediaIcons(canvas, getLeftPage(), 0);
        if (!isSingleLayout()) {
            // Right-page overlays are shifted by one scaled page width, the same offset used for
            // the right page's bitmaps and tiles.
            drawMediaIcons(canvas, getRightPage(), optimalPageWidth * zoom);
        }

        // These calls move real child views rather than painting pixels, so they rerun each frame
        // to follow zoom and scroll; both return at once unless loading is requested.
        placeLayerViews(getLeftPage(), 0);
        if (!isSingleLayout()) {
            placeLayerViews(getRightPage(), optimalPageWidth * zoom);
        }
        placeVideoViews(getLeftPage(), 0);

        if (!isSingleLayout()) {
            placeVideoViews(getRightPage(), optimalPageWidth * zoom);
        }

        drawCoverAnnotations(canvas);

        canvas.translate(-dx, -dy);
    }

    /**
     * Underline annotations are drawn only on the first spread, and not at all when
     * PublicationManager.isFlagS() is true.
     */
    private void drawCoverAnnotations(Canvas canvas) {
        if (PublicationManager.isFlagS()) {
            return;
        }
        if (currentPage == 0) {
            drawUnderlines(canvas, getLeftPage(), 0);
        }
    }

    /**
     * For VAIAPAG annotations, getPageNumber() is used as a bar thickness in reference units and
     * getAction() as the colour. Example: thickness 2 with pdfPageHeight 1000, optimalPageHeight
     * 800 and zoom 1 gives 1.6 px.
     */
    private void drawUnderlines(Canvas canvas, int currentPage, float x) {
        Page page = getIssue().getPage(currentPage);
        AnnotationPage loader = page.getLoader();
        if (loader != null && loader.getAnnotations() != null) {
            List<Annotation> annotations = loader.getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                Annotation annotation = annotations.get(i);
                if (annotation.getAdType() == Annotation.AdvType.VAIAPAG) {
                    float thickness = annotation.getPageNumber() / pdfPageHeight;
                    thickness = thickness * zoom * optimalPageHeight;
                    RectF rect = new RectF((annotation.getRect().left / pdfPageWidth) * zoom * optimalPageWidth + x, ((annotation.getRect().bottom - annotation.getPageNumber()) / pdfPageHeight) * zoom * optimalPageHeight, (annotation.getRect().right / pdfPageWidth) * zoom * optimalPageWidth + x, ((annotation.getRect().bottom) / pdfPageHeight) * zoom * optimalPageHeight);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    // Anything under one pixel becomes stroke width 0, which Android draws as a
                    // one-pixel hairline whatever the scale.
                    if (thickness < 1.0f){
                        thickness = 0.0f;
                    }
                    paint.setColor(Color.parseColor(annotation.getAction()));
                    paint.setStrokeWidth(thickness);
                    // The stroke is centred half its width above the rect's bottom, so its lower
                    // edge sits exactly on the annotation's bottom.
                    canvas.drawLine(rect.left, rect.bottom - thickness/2, rect.right, rect.bottom - thickness/2, paint);

                }

            }

        }
    }

    /**
     * Filled PEDIA bars for each visible page, skipped entirely when PublicationManager.isFlagT()
     * is true.
     */
    private void drawPediaLayer(Canvas canvas) {
        if (PublicationManager.isFlagT()) {
            return;
        }
        drawPediaRects(canvas, getLeftPage(), 0);
        if (!isSingleLayout()) {
            drawPediaRects(canvas, getRightPage(), optimalPageWidth * zoom);
        }
    }

    private void drawHighlightLayer(Canvas canvas) {
        drawHighlights(canvas, getLeftPage(), 0);
        if (!isSingleLayout()) {
            drawHighlights(canvas, getRightPage(), optimalPageWidth * zoom);
        }
    }

    /**
     * Fills every rect of each annotation whose link id is not "-1". The int from
     * getPageVisitCount is used directly as an ARGB colour. One Paint is shared because its colour
     * is reset for each annotation.
     */
    private void drawHighlights(Canvas canvas, int currentPage, float x) {
        Page pageInfo = getIssue().getPage(currentPage);
        if (pageInfo == null) {
            return;
        }
        AnnotationPage loader = pageInfo.getLoader();
        if (loader != null && loader.getAnnotations() != null) {
            Paint paint = new Paint();
            List<Annotation> annotations = loader.getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                Annotation annotation = annotations.get(i);
                if (!(annotation.getLinkId().equals("-1"))) {
                    int color = PublicationManager.getInstance().getPageVisitCount(annotation.getLinkId());
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    if (annotation.getRects() != null && annotation.getRects().size() > 0) {
                        for (int k = 0; k < annotation.getRects().size(); k++) {
                            RectF hightlightRect = annotation.getRects().get(k);
                            // Reference units to spread pixels: divide by the reference size, then
                            // multiply by zoom and the fitted page size. Example: left 300 of 600
                            // with 400 px pages at zoom 2 gives 400 px, plus x for the right page.
                            RectF rect = new RectF((hightlightRect.left / pdfPageWidth) * zoom * optimalPageWidth + x, (hightlightRect.top / pdfPageHeight) * zoom * optimalPageHeight, (hightlightRect.right / pdfPageWidth) * zoom * optimalPageWidth + x, (hightlightRect.bottom / pdfPageHeight) * zoom * optimalPageHeight);
                            canvas.drawRect(rect, paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws an icon centred on, or for EditorialUpdate anchored at, each media annotation. Icon
     * files are decoded, scaled and recycled again on every frame. Any exception skips only that
     * annotation.
     */
    private void drawMediaIcons(Canvas canvas, int currentPage, float x) {

        Page pageInfo = getIssue().getPage(currentPage);
        if(pageInfo == null) {
            return;
        }
        AnnotationPage loader = pageInfo.getLoader();

        IconsFile configIcon = PublicationManager.getInstance().getConfigItems();

        Paint paint = new Paint();
        Bitmap icon = null;
        if (loader != null && loader.getAnnotations() != null) {
            List<Annotation> annotations = loader.getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                try {
                    Annotation annotation = annotations.get(i);
                    // This filter ignores case but the switch below does not. A type such as
                    // "Video" passes here, matches no case, leaves icon null and is skipped.
                    if (!(annotation.getAnnotationType().equalsIgnoreCase("in_video") ||
                            annotation.getAnnotationType().equalsIgnoreCase("video") ||
                            annotation.getAnnotationType().equalsIgnoreCase("imagegallery") ||
                            annotation.getAnnotationType().equalsIgnoreCase("info_gr") ||
                            annotation.getAnnotationType().equalsIgnoreCase("htmlx") ||
                            annotation.getAnnotationType().equalsIgnoreCase("web") ||
                            annotation.getAnnotationType().equalsIgnoreCase("html") ||
                            annotation.getAnnotationType().equalsIgnoreCase("htmla") ||
                            annotation.getAnnotationType().equalsIgnoreCase("EditorialUpdate"))) {
                        continue;
                    }
                    float left = annotation.getRect().left;
                    left = (left / pdfPageWidth) * zoom * optimalPageWidth + x;
                    float top = annotation.getRect().top;
                    top = (top / pdfPageHeight) * zoom * optimalPageHeight;
                    float right = annotation.getRect().right;
                    right = (right / pdfPageWidth) * zoom * optimalPageWidth + x;
                    float bottom = annotation.getRect().bottom;
                    bottom = (bottom / pdfPageHeight) * zoom * optimalPageHeight;
                    RectF rect = new RectF(left, top, right, bottom);

                    // Combinations without a branch leave icon null and draw nothing. Examples are
                    // an html, htmla or web annotation of type ADVP, or an info_gr or in_video
                    // annotation that is not visible.
                    switch (annotation.getAnnotationType()) {
                        case "video":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                icon = BitmapFactory.decodeFile(configIcon.getVideo());
                            } else if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                icon = BitmapFactory.decodeFile(configIcon.getAdvVideo());
                            } else if(annotation.getAdType() == Annotation.AdvType.ADVP){
                                icon = BitmapFactory.decodeFile(configIcon.getAdvPVideo());
                            }
                            break;
                        case "imagegallery":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                icon = BitmapFactory.decodeFile(configIcon.getImageGallery());
                            } else if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                icon = BitmapFactory.decodeFile(configIcon.getAdvImageGallery());
                            } else if(annotation.getAdType() == Annotation.AdvType.ADVP){
                                icon = BitmapFactory.decodeFile(configIcon.getAdvPImageGallery());
                            }
                            break;
                        case "info_gr":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV && annotation.isVisible()) {
                                icon = BitmapFactory.decodeFile(configIcon.getInfografica());
                            }
                            break;
                        case "in_video":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV && annotation.isVisible()) {
                                icon = BitmapFactory.decodeFile(configIcon.getInVideo());
                            }
                            break;
                        case "html":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                icon = BitmapFactory.decodeFile(configIcon.getHtml());
                            } else if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                icon = BitmapFactory.decodeFile(configIcon.getAdvHtml());
                            }
                            break;
                        case "htmla":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                icon = BitmapFactory.decodeFile(configIcon.getHtmlA());
                            } else if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                icon = BitmapFactory.decodeFile(configIcon.getAdvHtmlA());
                            }
                            break;
                        case "web":
                            if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                icon = BitmapFactory.decodeFile(configIcon.getWeb());
                            } else if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                icon = BitmapFactory.decodeFile(configIcon.getAdvWeb());
                            }
                            break;
                        case "EditorialUpdate":
                            if (annotation.getMode() == Annotation.AnnotationMode.SEMPLICE) {
                                icon = BitmapFactory.decodeFile(configIcon.getArticleUpdate());
                            } else if (annotation.getMode() == Annotation.AnnotationMode.VICENDA) {
                                icon = BitmapFactory.decodeFile(configIcon.getLaVicenda());
                            }
                            break;
                    }
                    if (icon == null) {
                        continue;
                    }
                    // Icon pixels are sized from the display, and the matrix then also applies
                    // zoom, so icons grow with the page.
                    Bitmap scaledIcon = scaleBitmap(icon);

                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.postScale(zoom, zoom);
                    // EditorialUpdate icons sit at the rect's top-left corner, and their scaled
                    // size is stored on the annotation. Other icons are centred. Example: rect
                    // 100–300, a 50 px icon at zoom 2 gives left = 100 + 100 - 50 = 150.
                    if (annotation.getAnnotationType().equalsIgnoreCase("EditorialUpdate")) {
                        scaleMatrix.postTranslate(rect.left, rect.top);
                        annotation.setSize(scaledIcon.getWidth(), scaledIcon.getHeight());
                    } else {
                        scaleMatrix.postTranslate(rect.left + (rect.width()/2) - (scaledIcon.getWidth()*zoom)/2, rect.top + (rect.height()/2) - (scaledIcon.getHeight()*zoom)/2);
                    }
                    canvas.drawBitmap(scaledIcon, scaleMatrix, paint);
                    // Both bitmaps are recycled right after drawing, and icon is reset to null, so
                    // the next annotation cannot reuse a stale or recycled bitmap.
                    if (scaledIcon != null) {
                        scaledIcon.recycle();
                    }
                    if (icon != null && !icon.isRecycled()){
                        icon.recycle();
                    }
                    icon = null;
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    /**
     * Returns a square of scaleTo by scaleTo pixels computed from the source width only. Example:
     * a 1080 px short side on a phone with a 128 px icon gives 1080 * 128 / 1024 = 135. With no
     * display metrics the size is 0, createScaledBitmap throws, and the caller's catch skips the
     * icon.
     */
    private Bitmap scaleBitmap(Bitmap bitmap){
        // scale the icon relative to the smaller display dimension
        DisplayMetrics dm = PublicationManager.getDisplayMetrics();
        int minDimension = 0;
        if (dm != null) {
            minDimension = Math.min(dm.widthPixels, dm.heightPixels);
        }
        int scaleTo;
        if (PublicationManager.isTablet) {
            scaleTo = minDimension * bitmap.getWidth() / 2048; //bmp original size to display min screen x size
        } else {
            scaleTo = minDimension * bitmap.getWidth() / 1024;
        }
        return Bitmap.createScaledBitmap(bitmap, scaleTo, scaleTo, true);
    }

    /**
     * For PEDIA annotations the bar covers getOrder() reference units upward from the rect's
     * bottom. It is filled with the colour parsed from getTarget().
     */
    private void drawPediaRects(Canvas canvas, int currentPage, float x1) {
        Page pageInfo = getIssue().getPage(currentPage);
        if (pageInfo == null) {
            return;
        }
        AnnotationPage loader = pageInfo.getLoader();
        if (loader != null && loader.getAnnotations() != null) {
            List<Annotation> annotations = loader.getAnnotations();
            for (int i = 0; i < annotations.size(); i++) {
                Annotation annotation = annotations.get(i);
                if (annotation.getAdType() == Annotation.AdvType.PEDIA) {
                    RectF rect = new RectF((annotation.getRect().left / pdfPageWidth) * zoom * optimalPageWidth + x1, (annotation.getRect().bottom - annotation.getOrder()) / pdfPageHeight * zoom * optimalPageHeight, (annotation.getRect().right / pdfPageWidth) * zoom * optimalPageWidth + x1, ((annotation.getRect().bottom) / pdfPageHeight) * zoom * optimalPageHeight);

                    Paint paint = new Paint();
                    paint.setColor(Color.parseColor(annotation.getTarget()));
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(rect, paint);
                }
            }
        }

    }

    private void drawOverlay(Canvas canvas) {
    }

    /**
     * Maps a page rect in reference units to view pixels, offsets included, for callers outside
     * drawing. Example: left 150 of 600 with 400 px pages, zoom 1 and offsetX 100 gives 200. The
     * right page adds one more scaled page width.
     */
    @Override
    public RectF getPageRect(RectF relativeBounds, int pageId) {
        float deltaX = 0;

        if (pageId == getRightPage() && !isSingleLayout()) {
            deltaX = optimalPageWidth * zoom;
        }

        return new RectF((relativeBounds.left / pdfPageWidth) * zoom * optimalPageWidth + offsetX + deltaX, (relativeBounds.top / pdfPageHeight) * zoom * optimalPageHeight + offsetY, (relativeBounds.right / pdfPageWidth) * zoom * optimalPageWidth + offsetX + deltaX, (relativeBounds.bottom / pdfPageHeight) * zoom * optimalPageHeight + offsetY);
    }

    /**
     * Tile bounds are page fractions from 0 to 1, scaled to the fitted page size and by zoom.
     * Example: left 0.5 on the right page with 400 px pages at zoom 2 gives (200 + 400) * 2 =
     * 1200.
     */
    private void drawTile(Canvas canvas, PdfTile tile) {
        RectF bounds = tile.getBounds();
        Bitmap tileBitmap = tile.getBitmap();

        canvas.translate(0, 0);

        Rect source = new Rect(0, 0, tileBitmap.getWidth(), tileBitmap.getHeight());
        // Right-page tiles move over by one page width, except page 0 and an even count's last
        // page. Those two are shown alone at x = 0.
        int offset = getRightPage() == tile.getPage() && !isEdgePage(tile.getPage()) ? 1 : 0;
        float x = scaledByZoom((bounds.left * optimalPageWidth + offset * optimalPageWidth));
        float y = scaledByZoom(bounds.top * optimalPageHeight);
        float w = scaledByZoom(bounds.width() * optimalPageWidth);
        float h = scaledByZoom(bounds.height() * optimalPageHeight);
        // Destination coordinates are truncated to whole pixels, so adjacent tiles share exact
        // edges.
        RectF dest = new RectF((int) x, (int) y, (int) (x + w), (int) (y + h));

        float dx = 0 + offsetX;
        float dy = 0 + offsetY;
        float sw = getWidth();
        float sh = getHeight();

        // skip tiles that lie completely outside the visible area
        if (dest.left + dx >= sw || dx + dest.right <= 0 || dest.top + dy >= sh || dy + dest.bottom <= 0) {
            canvas.translate(-0, 0);
            return;
        }

        // The cache may recycle a tile's bitmap while it is still listed, so recycled bitmaps are
        // skipped rather than drawn.
        if (!tileBitmap.isRecycled()) {
            canvas.drawBitmap(tileBitmap, source, dest, bitmapPaint);
        }
        canvas.translate(-0, 0);
    }

    /**
     * Spread 0 always shows a single page. With an even page count N, spread N/2 holds only the
     * last page: for N = 10, spread 5 shows page 9 alone. For N = 9, spread 4 shows pages 7 and 8
     * together.
     */
    public boolean isSingleLayout() {
        return currentPage == 0 || ((currentPage == session.getPageCount()/2) && (session.getPageCount() % 2 == 0));
    }

    /**
     * Page-level counterpart of isSingleLayout: the two pages that occupy a spread by themselves.
     */
    private boolean isEdgePage(int page) {
        return page == 0
                || (page == session.getPageCount() - 1) && (session.getPageCount() % 2 == 0);
    }

    // the first spread shows page 0 alone, later spreads pair pages 2n-1 and 2n
    public int getLeftPage() {
        return currentPage * 2 - 1 > 0 ? currentPage * 2 - 1 : 0;
    }

    /**
     * Normally 2n, but on the last spread of an even count, where 2n equals the page count, it
     * returns the left page again. Example: with 10 pages, spread 3 gives pages 5 and 6, and
     * spread 5 gives 9 and 9.
     */
    public int getRightPage() {
        return currentPage * 2 == session.getPageCount() ? currentPage * 2 - 1 : currentPage * 2;
    }

    /**
     * Thumbnails are stretched over the whole fitted page at the current zoom, left page at x = 0
     * and right page one scaled page width over. A missing left thumbnail returns early, so the
     * right one is not drawn either.
     */
    private void drawPageBitmaps(Canvas canvas) {
        Bitmap thumb = session.getThumbnail(getLeftPage());
        if (thumb == null) {
            return;
        }
        canvas.translate(0, 0);
        Rect source = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
        float left = 0;
        float top = 0;
        left = scaledByZoom(left);
        top = scaledByZoom(top);
        float right = scaledByZoom(optimalPageWidth);
        float bottom = scaledByZoom(optimalPageHeight);
        RectF dest = new RectF((int) left, (int) top, (int) (left + right), (int) (top + bottom));
        if (!thumb.isRecycled()) {
            canvas.drawBitmap(thumb, source, dest, bitmapPaint);
        }

        if (isSingleLayout()) {
            return;
        }
        thumb = session.getThumbnail(getRightPage());
        if (thumb == null) {
            return;
        }
        source = new Rect(0, 0, thumb.getWidth(), thumb.getHeight());
        left = optimalPageWidth;
        top = 0;
        left = scaledByZoom(left);
        top = scaledByZoom(top);
        right = scaledByZoom(optimalPageWidth);
        bottom = scaledByZoom(optimalPageHeight);
        dest = new RectF((int) left, (int) top, (int) (left + right), (int) (top + bottom));
        if (!thumb.isRecycled()) {
            canvas.drawBitmap(thumb, source, dest, bitmapPaint);
        }
    }

    // renders the visible pages and, when zoomed, the tiles around the viewport
    @Override
    public void release2() {

        // Before updatePageSize has run with a real size, both values are 0. The tile maths below
        // divides by them, so nothing is submitted until then.
        if (optimalPageWidth == 0 || optimalPageHeight == 0) {
            return;
        }

        // Cache retirement and resumption of the render manager's pending work run before the
        // reuse checks below.
        cacheManager.retire();
        getRenderTask().resumePending();

        // The full-page render covers bounds (0,0,1,1) at zoom 1 with the visible flag set, so
        // setRenderListener keeps it among the recent full-page tiles. It is skipped when such a
        // render is already cached.
        if (!cacheManager.hasRecent(getLeftPage(), cacheWidth, cacheHeight, new RectF(0, 0, 1, 1))) {
            getRenderTask().submitRender(this, getLeftPage(), cacheWidth, cacheHeight, 1.0f, new RectF(0, 0, 1, 1), true, 0);
        }

        if (!isSingleLayout()) {
            if (!cacheManager.hasRecent(getRightPage(), cacheWidth, cacheHeight, new RectF(0, 0, 1, 1))) {
                getRenderTask().submitRender(this, getRightPage(), cacheWidth, cacheHeight, 1.0f, new RectF(0, 0, 1, 1), true, 0);
            }
        }

        // At zoom 1 the full-page renders are enough; tiles are only needed when zoomed.
        if (zoom == 1.0f) {
            return;
        }

        float optimalTileWidth = 1;
        float optimalTileHeight = 1;

        float iw = 1.0f / optimalPageWidth;
        float ih = 1.0f / optimalPageHeight;

        // Each tile spans 0.5/zoom of the page height and 1/zoom of its width. At zoom 2 that is
        // 0.25 and 0.5, giving rows = 4 and cols = 2 per page.
        float scaledTileHeight = halfPageHeight * ih / zoom;
        float scaledTileWidth = pageWidthBase * iw / zoom;

        int rows = (int) Math.ceil(1 / scaledTileHeight);
        int cols = (int) Math.ceil(1 / scaledTileWidth);

        float effectiveTileWidth = optimalTileWidth / cols;
        float effectiveTileHeight = optimalTileHeight / rows;

        int firstRow = 0;
        int firstCol = 0;

        float originXInViewport = offsetX;
        float originYInViewport = offsetY;
        // First visible tile from how far the spread is scrolled. Example: offsetX -500 with 400
        // px pages at zoom 2 gives 500 / 800 = 0.625, so firstCol = (int)(0.625 * 2) = 1.
        float xRelativeOffset = -originXInViewport / scaledByZoom(optimalPageWidth);
        firstCol = (int) (xRelativeOffset * cols);
        float yRelativeOffset = -originYInViewport / scaledByZoom(optimalPageHeight);
        firstRow = (int) (yRelativeOffset * rows);

        // Column indices run across the whole spread: 0 to cols-1 for the left page and cols to
        // 2*cols-1 for the right.
        int pageCount = isSingleLayout() ? 1 : 2;

        firstCol = MathUtils.clamp(firstCol, 0, cols * pageCount);
        firstRow = MathUtils.clamp(firstRow, 0, rows);

        // Only a window of at most 4 columns by 3 rows from the first visible tile is requested;
        // clamping keeps it inside the spread.
        int lastCol = firstCol + 4;
        int lastRow = firstRow + 3;
        int activeTiles = 0;

        lastCol = MathUtils.clamp(lastCol, 0, cols * pageCount);
        lastRow = MathUtils.clamp(lastRow, 0, rows);

        for (int row = firstRow; row < lastRow; ++row) {
            for (int col = firstCol; col < lastCol; ++col) {
                float x = 0;
                float y = 0;
                int c = col;
                // Columns past the left page are folded back to right-page fractions, so each
                // page's tile bounds stay within 0 to 1.
                if (col < cols) {
                    x = col * effectiveTileWidth;
                } else {
                    c -= cols;
                    x = c * effectiveTileWidth;
                }
                y = row * effectiveTileHeight;

                float factorX = effectiveTileWidth / optimalTileWidth;
                float factorY = effectiveTileHeight / optimalTileHeight;

                // Pixel size of the tile render. Since optimalTileWidth is 1, factorX equals the
                // tile fraction. Example: pageWidthBase 400 at cols 2 gives 400 * 2 * 0.5 = 400 px
                // wide. With halfPageHeight 300 at rows 4 it gives 300 * 4 * 0.25 = 300 px high.
                float tileWidth = pageWidthBase / factorX;
                float tileHeight = halfPageHeight / factorY;

                float w;
                // Trims the last row or column so no tile extends past the page edge at fraction
                // 1.
                if (x + effectiveTileWidth > 1) {
                    w = 1 - x;
                } else {
                    w = effectiveTileWidth;
                }
                float h;
                if (y + effectiveTileHeight > 1) {
                    h = 1 - y;
                } else {
                    h = effectiveTileHeight;
                }

                tileWidth *= w;
                tileHeight *= h;

                RectF pageRelativeBounds = new RectF(x, y, x + w, y + h);

                // A cached tile of the same page, size and bounds is reused; otherwise a render is
                // submitted with the current zoom and visible = false, so it goes to the cache's
                // queues. The activeTiles count is passed to both as the tile's slot.
                if (tileWidth != 0 && tileHeight != 0
                        && !cacheManager.reuseTile(col < cols ? getLeftPage() : getRightPage(), tileWidth, tileHeight, pageRelativeBounds, activeTiles)) {
                    getRenderTask().submitRender(this, col < cols ? getLeftPage() : getRightPage(), tileWidth, tileHeight, zoom, pageRelativeBounds, false, activeTiles);
                }

                ++activeTiles;
                if (activeTiles >= 15) break;
            }
        }
    }

    @Override
    public void setRenderListener(PdfTile tile) {
        // Full-page tiles go to the recent reserve, zoom tiles to the queues.
        if (tile.isVisible()) {
            cacheManager.keepRecent(tile);
        } else {
            cacheManager.add(tile);
        }
        // Storing the tile alone does not repaint; the invalidate makes the next frame draw it.
        this.invalidate();
    }

    /**
     * Fits one page into the whole view while keeping the reference aspect ratio. Example: a 1000
     * by 800 view with a 600 by 800 reference gives floor(1000 / 0.75) = 1333 > 800, so the page
     * becomes 600 by 800. Full renders are then 780 by 1040.
     */
    private void updatePageSize() {
        if (getWidth() == 0) {
            return;
        }

        float w = getWidth();
        float h = getHeight();
        float ratioX = pdfPageWidth / pdfPageHeight;

        float renderedHeight = (float) Math.floor(w / ratioX);
        if (renderedHeight > h) {
            w = (float) Math.floor((h * ratioX));
        } else {
            h = renderedHeight;
        }

        optimalPageWidth = w;
        optimalPageHeight = h;

        halfPageHeight = optimalPageHeight / 2;
        float coverWidth = optimalPageWidth / 1;
        pageWidthBase = coverWidth;

        cacheWidth = (int) (this.pdfPageWidth * 1.3f);
        cacheHeight = (int) (this.pdfPageHeight * 1.3f);
    }

    /**
     * Clamps a proposed offset. Content shorter than the view is centred; otherwise the offset is
     * held between view size minus content size and 0, so no gap shows at either edge.
     */
    public void setViewportOffset(float nx, float ny) {

        if (scaledByZoom(optimalPageHeight) < getHeight()) {
            ny = getHeight() / 2 - (scaledByZoom(optimalPageHeight) / 2);
        } else if (ny > 0) {
            ny = 0;
        } else if (scaledByZoom(optimalPageHeight) + ny < getHeight()) {
            ny = getHeight() - scaledByZoom(optimalPageHeight);
        }
        int pageCount = isSingleLayout() ? 1 : 2;

        // Horizontal edge clamping applies only when zoomed. At zoom 1 only a lower bound is
        // enforced: the centring offset from getPageLeftOffset.
        if (isPageLoaded()) {
            if (scaledByZoom(optimalPageWidth * pageCount) < getWidth()) {
                nx = getWidth() / 2 - (scaledByZoom(optimalPageWidth) * pageCount / 2);
            } else if (nx > 0) {
                nx = 0;
            } else if (scaledByZoom(optimalPageWidth * pageCount) + nx < getWidth()) {
                nx = getWidth() - scaledByZoom(optimalPageWidth * pageCount);
            }
        } else {
            float minX = getPageLeftOffset(currentPage);
            if (nx < minX) {
                nx = minX;
            }
        }

        this.offsetX = nx;
        this.offsetY = ny;
        // The redraw request is posted through the controller's activity, so it runs on the UI
        // thread whichever thread called this.
        PDFViewController.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    public void setOffset(float dx, float dy) {
        // The field is first moved by the delta, then clamped and stored again by
        // setViewportOffset.
        setViewportOffset(offsetX += dx, offsetY += dy);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * Keeps the point under center fixed while zooming: new offset = ratio * old + center * (1 -
     * ratio). Example: zoom 1 to 2 at x 500 with offsetX 100 gives 200 + 500 - 1000 = -300.
     * Content x 400 then stays under x 500.
     */
    @Override
    public void zoomAt(float newZoom, PointF center) {
        float ratio = newZoom / zoom;
        // Zoom tiles rendered for the old zoom are dropped whenever the zoom actually changes;
        // full-page renders are kept.
        if (ratio != 1) {
            cacheManager.releaseQueues();
        }

        setZoom(newZoom);
        float ratioZoomX = ratio;
        float ratioZoomY = ratio;

        float originalXOffset = offsetX;
        float originalYOffset = offsetY;

        float newXOffset = ratioZoomX * originalXOffset;
        float newYOffset = ratioZoomY * originalYOffset;

        float centerXOffset = (center.x - center.x *ratioZoomX);
        float centerYOffset = (center.y - center.y *ratioZoomY);

        newXOffset += centerXOffset;
        newYOffset += centerYOffset;

        // Returning to zoom 1 passes x 0, which the zoom-1 clamping then raises to the centring
        // offset.
        setViewportOffset(newZoom == 1 ? 0 : newXOffset, newYOffset);
    }

    @Override
    public void zoomBy(float factor, PointF center) {
        zoomAt(zoom * factor, center);
    }

    @Override
    public float getCurrentYOffset() {
        return offsetY;
    }

    @Override
    public float getCurrentXOffset() {
        return offsetX;
    }

    public float scaledByZoom(float length) {
        return length * zoom;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    /**
     * True whenever the view is zoomed; setViewportOffset uses it to choose between edge clamping
     * and centring.
     */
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

    /**
     * Clearing the flag first stops later onPageOpened and onDraw calls from rendering or placing
     * views. The view is then reset to zoom 1, centred, and every WebLayer is removed from the
     * parent.
     */
    @Override
    public void deactivate() {
        loadRequested.set(false);
        resetZoom();
        cacheManager.releaseAll();
        centerOnPage();
        for (Map.Entry<String, WeakReference<WebLayer>> entry : webViews.entrySet()) {
            ((ViewGroup)getParent()).removeView(entry.getValue().get());
        }

        webViews.clear();

        // The video player is touched only if it is playing one of the visible pages. Even then it
        // is released and hidden only when it is not in small-window mode.
        if (!PDFViewController.getInstance().getVideoPlayer().isPlayingIndex(getLeftPage())
                && (isSingleLayout() || !PDFViewController.getInstance().getVideoPlayer().isPlayingIndex(getRightPage()))) {
            return;
        }

        if (!PDFViewController.getInstance().getVideoPlayer().isSmallWindow()) {
            PDFViewController.getInstance().getVideoPlayer().release(true);
            PDFViewController.getInstance().getVideoPlayer().getLayout().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Drops zoom tiles and animates from the current zoom back to 1.
     */
    @Override
    public void refresh() {
        cacheManager.releaseQueues();
        zoomController.animateZoom(zoom, 1);
    }

    /**
     * Places the content point center, in zoom-1 page pixels, at the view's centre. Example:
     * center x 300 at zoom 2 in a 1000 px view gives 500 - 600 = -100.
     */
    @Override
    public void zoomTo(float zoom, PointF center) {

        float ratio = zoom / this.zoom;
        if (ratio != 1) {
            cacheManager.releaseQueues();
        }

        setZoom(zoom);
        float xOffset = -center.x*zoom + getWidth()/2;
        float yOffset = -center.y*zoom + getHeight()/2;

        setViewportOffset(zoom == 1 ? 0 : xOffset, yOffset);
    }

    @Override
    public void zoomToRect(float width, float height, Rect bounds) {
    }

    /**
     * True for either index of the current spread; in single layouts both indices are the same
     * page.
     */
    @Override
    public boolean isPageCached(int page) {
        return page == getLeftPage() || page == getRightPage();
    }

    /**
     * Zoom tiles are dropped, since the visible window changes, and the zoom controller animates
     * the move at the current zoom.
     */
    @Override
    public void scrollBy(PointF offset) {
        cacheManager.releaseQueues();
        zoomController.animateZoomAt(zoom, 5, offset);
    }

    /**
     * The URL is stored as the player's title; placeVideoViews treats an annotation whose URL
     * matches the title as a request to play it.
     */
    @Override
    public void setSearchText(String url) {
        FensterVideo videoPlayer = PDFViewController.getInstance().getVideoPlayer();
        videoPlayer.setTitle(url);
        videoPlayer.reset();
        placeVideoViews(getLeftPage(), 0);
        if (!isSingleLayout()) {
            placeVideoViews(getRightPage(), optimalPageWidth * zoom);
        }
    }

    @Override
    public boolean isDrawing() {
        return loadRequested.get();
    }

    @Override
    public boolean isPageVisible(int page) {
        return getLeftPage() == page || (!isSingleLayout() && getRightPage() == page);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Log.d("PDFSurfaceView", "surfaceChanged");
    }

    /**
     * The callback is unregistered and all cached tiles are released when the surface goes away.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceHolder.removeCallback(this);
        if (cacheManager != null) {
            cacheManager.releaseAll();
        }
        System.gc();
    }

    @Override
    public void requestRender() {
        // a holder whose host gives it no surface (as Robolectric does) has nothing to release
        if (getHolder().getSurface() != null) getHolder().getSurface().release();
    }

    /**
     * Releases every helper and sets it to null, so no method that uses the zoom controller or
     * gesture detector may run afterwards. Annotations loaded for the visible pages are cleared
     * before the session releases its view holder.
     */
    @Override
    public void destroy() {
        if  (zoomController != null) {
            zoomController.cancel();
            zoomController.cancel();
            zoomController.release();
            zoomController = null;
        }
        if (touchHandler != null) {
            touchHandler.release();
            touchHandler = null;
        }
        if (gestureDetector != null) {
            if (tapListener != null) {
                tapListener.release();
                tapListener = null;
            }
            gestureDetector.setOnDoubleTapListener(null);
            gestureDetector = null;
        }
        if (session != null) {
            if (session.getBook().getPages().size() !=0) {
                if (!isSingleLayout() && session.getBook().getPage(getRightPage()) != null && session.getBook().getPage(getRightPage()).getLoader() != null) {
                    session.getBook().getPage(getRightPage()).getLoader().clearAnnotation();
                }
                if (session.getBook().getPage(getLeftPage()) != null && session.getBook().getPage(getLeftPage()).getLoader() != null) {
                    session.getBook().getPage(getLeftPage()).getLoader().clearAnnotation();
                }
            }
            session.releaseViewHolder();
        }
        System.gc();
    }

    /**
     * Looked up from the session on every call, so tiles always go to the session's current render
     * manager.
     */
    @Override
    public RenderTaskManager getRenderTask() {
        return session.getRenderManager();
    }

    public PdfDocument getDocumentPdf() {
        return null;
    }

    public void setWebView(WebView w) {

    }

    @Override
    public Issue getIssue() {
        return session.getBook();
    }

    /**
     * For each "layer" annotation with a URL, a WebLayer is added to the parent the first time
     * that URL is seen. The new layer is sized from the rect at that moment and loaded. On every
     * call it is then scaled by zoom around its top-left corner and translated over the
     * annotation.
     */
    private void placeLayerViews(int currentPage, float x) {
        if (!loadRequested.get()) {
            return;
        }
        // Requires the page loader to report ready; pages whose annotations are still loading get
        // no views yet.
        if (getIssue().getPage(currentPage).getLoader() != null && getIssue().getPage(currentPage).getLoader().isReady()) {
            AnnotationPage loader = getIssue().getPage(currentPage).getLoader();
            if (loader != null && loader.getAnnotations() != null) {
                List<Annotation> annotations = loader.getAnnotations();
                for (int i = 0; i < annotations.size(); i++) {
                    try {
                        Annotation annotation = annotations.get(i);
                        if (annotation.getAnnotationType().equalsIgnoreCase("layer") && !annotation.getUrl().isEmpty()) {
                            RectF rect = new RectF((annotation.getRect().left / pdfPageWidth) * zoom * optimalPageWidth, (annotation.getRect().top / pdfPageHeight) * zoom * optimalPageHeight, (annotation.getRect().right / pdfPageWidth) * zoom * optimalPageWidth, ((annotation.getRect().bottom) / pdfPageHeight) * zoom * optimalPageHeight);
                            WebLayer webLayer = null;
                            if (webViews.containsKey(annotation.getUrl())) {
                                webLayer = webViews.get(annotation.getUrl()).get();
                            } else {
                                webLayer = new WebLayer(context);
                                ((ViewGroup)getParent()).addView(webLayer);
                                webLayer.getLayoutParams().height = (int) rect.height();
                                webLayer.getLayoutParams().width = (int) rect.width();
                                webLayer.requestLayout();
                                webLayer.loadUrl(annotation.getUrl());
                                webViews.put(annotation.getUrl(), new WeakReference<WebLayer>(webLayer));
                            }
                            if (webLayer != null) {
                                webLayer.setPivotX(0);
                                webLayer.setPivotY(0);
                                webLayer.setScaleX(zoom);
                                webLayer.setScaleY(zoom);

                                // Translation combines the scroll offset, the annotation's scaled
                                // position and x, which is one scaled page width on the right
                                // page.
                                webLayer.setTranslationX(offsetX + rect.left + x);
                                webLayer.setTranslationY(offsetY + rect.top);

                                if (webLayer.getVisibility() == View.INVISIBLE) {
                                    webLayer.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Positions the shared video player over each "in_video" annotation with a URL. It starts
     * playback when the rule in the comment below allows it, then moves and scales the player's
     * layout to follow zoom and scroll. Any exception is logged and only that annotation is
     * skipped.
     */
    private void placeVideoViews(int currentPage, float x) {
        if (!loadRequested.get()) {
            return;
        }
        if (getIssue().getPage(currentPage).getLoader() != null && getIssue().getPage(currentPage).getLoader().isReady()) {
            AnnotationPage loader = getIssue().getPage(currentPage).getLoader();
            if (loader != null && loader.getAnnotations() != null) {
                List<Annotation> annotations = loader.getAnnotations();
                for (int i = 0; i < annotations.size(); i++) {
                    try {
                        Annotation annotation = annotations.get(i);
                        // Truncated to whole pixels to match the int margins computed below.
                        float pageOffset = (int) getPageLeftOffset(currentPage);
                        if (annotation.getAnnotationType().equalsIgnoreCase("in_video") && !annotation.getUrl().isEmpty()) {
                            FensterVideo videoPlayer = PDFViewController.getInstance().getVideoPlayer();

                            if (videoPlayer != null) {
                                // Size and margins are in zoom-1 pixels; leftMargin includes the
                                // centring offset and x, so the margins alone place the player
                                // correctly at zoom 1.
                                int height = (int) (annotation.getRect().height() / pdfPageHeight * optimalPageHeight);
                                int width = (int) (annotation.getRect().width() / pdfPageWidth * optimalPageWidth);

                                int leftMargin = (int) (annotation.getRect().left / pdfPageWidth * optimalPageWidth) + (int) pageOffset + (int) x;
                                int topMargin = (int) (annotation.getRect().top / pdfPageHeight * optimalPageHeight);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                                layoutParams.topMargin = topMargin;
                                layoutParams.leftMargin = leftMargin;
                                // Playback restarts when an autoplay annotation's page is not
                                // already playing, or when setSearchText() named this URL. The
                                // title is cleared afterwards so the next draw does not start it
                                // again.
                                if (((annotation.getAutoPlay() != null && annotation.getAutoPlay().equalsIgnoreCase("1") && videoPlayer.getPlayIndex() != getLeftPage()) || (videoPlayer.getTitle() != null && videoPlayer.getTitle().equalsIgnoreCase(annotation.getUrl())))) {
                                    // A player already showing this URL on this page is left
                                    // alone, so repeated draws do not restart it.
                                    if (!videoPlayer.isSameSource(annotation.getUrl(), currentPage)) {

                                        videoPlayer.getLayout().getLayoutParams().height = height;
                                        videoPlayer.getLayout().getLayoutParams().width = width;
                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoPlayer.getLayout().getLayoutParams();
                                        lp.setMargins(leftMargin, topMargin, 0, 0);

                                        // Scale and stored margins are reset before the player is
                                        // released, so the new video starts unscaled at the
                                        // margins just set.
                                        videoPlayer.setScale(1.0f);
                                        videoPlayer.setLeftMargin(0);
                                        videoPlayer.setTopMargin(0);
                                        videoPlayer.getLayout().requestLayout();

                                        videoPlayer.release(true);
                                        // Delayed start only for autoplay in normal mode with no
                                        // requested title; a title match or any other case plays
                                        // at once.
                                        if ((annotation.getAutoPlay() != null && annotation.getAutoPlay().equalsIgnoreCase("1") && videoPlayer.getTitle() == null && videoPlayer.isNormalMode())) {
                                            videoPlayer.playDelayed(annotation.getUrl(), currentPage);
                                        } else {
                                            videoPlayer.playVideo(annotation.getUrl(), currentPage);
                                        }
                                        videoPlayer.setTitle((String)null);
                                    }
                                }
                                if (videoPlayer.isSameSource(annotation.getUrl(), currentPage)) {
                                    if (videoPlayer.isNormalMode()) {
                                        videoPlayer.getLayout().setPivotX(0);
                                        videoPlayer.getLayout().setPivotY(0);
                                        videoPlayer.getLayout().setScaleX(zoom);
                                        videoPlayer.getLayout().setScaleY(zoom);

                                        // Margins already hold the zoom-1 position, so the
                                        // translation adds only the zoom growth of the
                                        // annotation's left edge plus the scroll offset, minus the
                                        // centring offset. At zoom 1 after centerOnPage, offsetX
                                        // equals pageOffset and the translation is 0.
                                        videoPlayer.getLayout().setTranslationX((offsetX + annotation.getRect().left * (zoom - 1)/ pdfPageWidth * optimalPageWidth) - pageOffset);
                                        videoPlayer.getLayout().setTranslationY(offsetY + annotation.getRect().top * (zoom - 1)/ pdfPageWidth * optimalPageWidth);
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                                        params.topMargin = topMargin;
                                        params.leftMargin = leftMargin;
                                        videoPlayer.getLayout().setLayoutParams(params);
                                    }
                                    // These values are recorded for every mode, so the player has
                                    // current geometry when it returns from another mode.
                                    videoPlayer.setSmallLayoutParams(layoutParams);
                                    videoPlayer.setScale(zoom);
                                    videoPlayer.setLeftMargin((int)(offsetX + annotation.getRect().left * (zoom - 1)/ pdfPageWidth * optimalPageWidth - pageOffset));
                                    videoPlayer.setTopMargin((int)(offsetY + annotation.getRect().top * (zoom - 1)/ pdfPageWidth * optimalPageWidth));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d("INVIDEO", e.toString());
                    }
                }
            }
        }
    }
}
