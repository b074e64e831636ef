/*
 * Shows one page of an issue as a zoomable, pannable view: onDraw paints a title, page label and
 * placeholder, then the page thumbnail stretched over the fitted page, cached render tiles and
 * annotation overlays, all shifted by the shared xOffset/yOffset and scaled by zoom. updateLayout
 * fits the page into the view and setOffset2 clamps every pan and zoom. release2 turns the visible
 * area into a grid of tile requests sent to the decode service's render manager; results come back
 * through setRenderListener into the BitmapCache and trigger a redraw. Annotation rects, given in
 * the thumbnail's page units, are scaled to the fitted page and the zoom to drive icons,
 * highlights, border lines, web layers added to the parent view and placement of the shared video
 * player. The ready flag, set by activate or setCurrentAnLoadPage and cleared by deactivate, gates
 * tile rendering, tile acceptance and child-view placement.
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
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.lansano.config.PublicationManager;
import com.lansano.content.Annotation;
import com.lansano.content.AnnotationPage;
import com.lansano.content.IconsFile;
import com.lansano.content.Issue;
import com.lansano.dravideopanel.play.FensterVideo;
import com.lansano.dravideopanel.play.FensterVideoLayout;
import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.render.PdfDocument;
import com.lansano.pdf.render.RenderTaskManager;
import com.lansano.pdf.tile.PdfTile;
import com.lansano.download.MathUtils;
import com.lansano.pdf.web.WebLayer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback, DecodeService.DecodeListener, PdfView {
    /**
     * Page size in the units annotation rects use, taken from the decode service's thumbnail size;
     * every page-to-view mapping divides by these, as in x / pageWidth * zoom * optimalPageWidth.
     */
    private final float pageWidth;
    private final float pageHeight;
    private PdfDocument documentPdf;
    /**
     * Size of the page fitted into the view at zoom 1, set by updateLayout; it stays 0 until the
     * view has a width, which release2 checks before dividing by it.
     */
    private float optimalPageWidth;
    private float optimalPageHeight;
    /**
     * Size requested for the whole-page base tile, 1.3 times the page size in thumbnail units.
     */
    private int tileWidth;
    private int tileHeight;
    private float pixelScale;
    /**
     * Half the fitted page size; release2 uses it both to pick the tile grid and as the pixel size
     * a full high-resolution tile is rendered at.
     */
    private float pageCenterX;
    private float pageCenterY;
    private Paint strokePaint;
    private Context context;
    /**
     * Web layers keyed by annotation URL, so annotations sharing a URL share one layer; held
     * weakly here, while the parent ViewGroup they are added to holds them until deactivate
     * removes them and clears the map.
     */
    private Map<String, WeakReference<WebLayer>> webViews;
    private Map<String, WeakReference<FensterVideoLayout>> videoLayouts;

    /**
     * Set by activate and setCurrentAnLoadPage, cleared by deactivate; while false, an opened page
     * does not start rendering, arriving tiles are dropped, and web layers and inline video are
     * not placed.
     */
    private AtomicBoolean ready = new AtomicBoolean();

    private PageOverlay pageOverlay;
    protected Scroller scroller;

    private GestureDetector gestureDetector = null;
    private ZoomController zoomHandler;

    private int currentPage;
    private DecodeService controller;
    private BitmapCache cacheManager;
    private int touchMode;
    private Paint bitmapPaint;

    /**
     * Starts inactive at zoom 1 with no layout. The fields declared further down with initializers
     * (zoom, offsets, title, backgroundColor) are assigned before this body runs, so the issue
     * date below replaces the empty title only when its lookup succeeds.
     */
    public PdfSurfaceView2(Context context, DecodeService loader, int pageNumber) {
        super(context);
        touchMode = 0;
        this.context = context;
        webViews = new HashMap<>();
        videoLayouts = new HashMap<>();
        this.scroller = new Scroller(context);
        this.controller = loader;
        // The 19 here matches the per-call tile limit checked in release2.
        cacheManager = new BitmapCache(19);
        this.zoomHandler = new ZoomController(this);
        currentPage = pageNumber;
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        // Surface lifecycle events come back to surfaceCreated, surfaceChanged and
        // surfaceDestroyed of this view.
        getHolder().addCallback(this);
        ready.set(false);

        // The thumbnail's dimensions become the coordinate space of the page and its annotations.
        pageWidth = controller.getThumbWidth();
        pageHeight = controller.getThumbHeight();
        pixelScale = PublicationManager.isTablet ? 2 : 1;
        // Any exception along this lookup chain keeps title as the empty string, which onDraw then
        // draws as nothing.
        try {
            title = controller.getBook().getIssueInfo().getIssueDate();
        } catch (Exception ex) {
        }
        // SurfaceView turns drawing off by default; without this onDraw would never be called and
        // none of the page content would appear.
        setWillNotDraw(false);
    }

    @Override
    public BitmapCache getCacheManager() {
        return cacheManager;
    }

    @Override
    public void setCurrentAnLoadPage(int page) {
        currentPage = page;
        ready.set(true);
        setCurrentPage(currentPage);
        controller.openPageAsync(currentPage, this, 1);
    }

    @Override
    public void activate() {
        ready.set(true);
        controller.openPageAsync(currentPage, this, 1);
        controller.loadPageAsync(currentPage, this);
    }

    @Override
    public void setCurrentPage(int pageNumber) {
        // Switching pages throws away every cached tile and returns to zoom 1; updateLayout refits
        // the page but the offsets are left as they are, and the page bitmap and page load are
        // requested again.
        this.currentPage = pageNumber;
        loadState = LoadState.DEFAULT;
        cacheManager.releaseAll();

        resetZoom();
        updateLayout();
        controller.requestBitmap(currentPage, this);
        controller.loadPageAsync(currentPage, this);
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Called by the decode service when a page has been opened; starts
     * rendering when this view is ready.
     */
    @Override
    public void onPageOpened(int pageIndex, boolean success) {
        // A failed open leaves loadState unchanged and requests nothing.
        if (!success) {
            return;
        }
        loadState = LoadState.LOADED;
        // Rendering starts only once the view is ready; otherwise it waits for a later open
        // triggered by activate or setCurrentAnLoadPage.
        if (ready.get()) {
            release2();
        }
    }

    @Override
    public void onLoadComplete() {
        // Both load callbacks only redraw; the overlay helpers read whatever the page loader holds
        // at draw time and skip work while it is not ready.
        Log.d("PDFSurfaceView", "onLoadAnnotationComplete " + currentPage);
        this.invalidate();
    }

    @Override
    public void onLoadStart() {
        Log.d("PDFSurfaceView", "onLoadPDIComplete " + currentPage);
        this.invalidate();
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
    public void onBitmapReady(Bitmap b) {
        invalidate();
    }

    /**
     * Recomputes the layout and recenters the page when the view size changes.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Before the first real layout the width is 0 and there is nothing to fit the page into.
        if (getWidth() == 0) return;
        // A running zoom animation is stopped before the page is refitted and recentred at the
        // current zoom.
        zoomHandler.cancel();
        updateLayout();
        centerPage();
        invalidate();
    }

    /**
     * Draw actual content here, which adjust based on this.zoom value.
     *
     */
    @Override
    public void onDraw(Canvas canvas) {
        // A negative page index draws nothing, not even the background.
        if (currentPage < 0)
            return;
        // Background, title, page label and placeholder are drawn first in view coordinates; the
        // thumbnail and tiles drawn after the translate cover them wherever they exist.
        canvas.drawColor(backgroundColor);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#FFbfbfbf"));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(PublicationManager.getInstance().dpToPx(42));
        textPaint.setTypeface(PublicationManager.getTypefaceBold());
        textPaint.setFakeBoldText(true);

        // The width at 42dp decides the layout: a title wider than the canvas is redrawn at 30dp
        // and split on "-", the first part at a quarter of the height and the second below it by
        // its own height plus 4dp; parts after the second are not drawn. An empty title has width
        // 0 and takes the single-line branch.
        textPaint.getTextBounds(title,0,title.length(),titleBounds);
        if (titleBounds.width() > canvas.getWidth())
        {
            textPaint.setTextSize(PublicationManager.getInstance().dpToPx(30));
            String[] titleSplit = TextUtils.split(this.title, "-");
            String line1 = titleSplit[0];
            String line2="";

            textPaint.getTextBounds(line1,0,line1.length(),titleBounds);

            // Subtracting the bounds' centerX from the canvas middle centres the text
            // horizontally, whatever the origin of the glyph bounds.
            canvas.drawText(line1,canvas.getWidth() / 2 - titleBounds.centerX(),canvas.getHeight() / 4,textPaint);
            if(titleSplit.length > 1)
            {
                line2=titleSplit[1];
                textPaint.getTextBounds(line2,0,line2.length(),titleBounds);
                canvas.drawText(line2,canvas.getWidth() / 2 - titleBounds.centerX(),canvas.getHeight() / 4 + titleBounds.height() + PublicationManager.getInstance().dpToPx(4),textPaint);
            }
        }
        else
        {

            canvas.drawText(this.title,canvas.getWidth() / 2 - titleBounds.centerX(),canvas.getHeight() / 4,textPaint);
        }

        // The label is 1-based: page index 0 shows as "Pagina 1".
        String pageText = "Pagina " + String.valueOf(this.currentPage + 1);

        textPaint.setTextSize(PublicationManager.getInstance().dpToPx(22));
        textPaint.getTextBounds(pageText,0,pageText.length(),pageNumberBounds);
        canvas.drawText(pageText,canvas.getWidth() / 2 - pageNumberBounds.centerX(),canvas.getHeight() * 0.6f,textPaint);

        Bitmap placeholder = PublicationManager.getPlaceholderBitmap();
        // The placeholder is a square 30% of the canvas width, centred horizontally with its top
        // at a third of the height; on a 1080 px wide canvas it spans x 378 to 702, 324 px per
        // side.
        int size = (int)(canvas.getWidth() * 0.3f);

        canvas.drawBitmap(placeholder, new Rect(0, 0, placeholder.getWidth(), placeholder.getHeight())
                ,new Rect(canvas.getWidth() / 2 - size / 2,canvas.getHeight() / 3,canvas.getWidth() / 2 + size / 2,canvas.getHeight() / 3 + size),textPaint);

        // Everything from here is drawn in page space: the translate by the current offsets
        // positions it, and the opposite translate at the end restores the canvas.
        canvas.translate(xOffset, yOffset);//move pdf pages/ assets
        drawPageBitmap(canvas);
        // Tiles kept as recent are drawn before the rest of the cache, so the rest paint over them
        // where they overlap.
        for (PdfTile ref : cacheManager.getRecent()) {
            drawTile(canvas, ref);
        }

        /* render visible area with high resolution bitmap. */
        for (PdfTile ref : cacheManager.getAll()) {
            drawTile(canvas, ref);
        }
        /* draw overlay elements: annotation, links, search highlights */
        drawOverlay(canvas);
        // Draw order sets stacking: highlights, then icons, then PEDIA strips; drawLayers and
        // drawInlineVideos move child views instead of painting on the canvas, and page borders
        // are drawn only on the first page.
        drawHighlights(canvas);
        drawMultimedia(canvas);
        drawPediaHighlights(canvas);
        drawLayers();
        drawInlineVideos();
        if (currentPage == 0)
            drawPageBorders(canvas);
        canvas.translate(-xOffset, -yOffset);
    }

    /**
     * Positions the shared video player over each "in_video" annotation of the current page, and
     * starts playback when the annotation autoplays or its URL matches the title put on the player
     * by setSearchText. It runs on every draw, so the player follows zoom and panning; an
     * exception on one annotation is logged and the loop moves on.
     */
    private void drawInlineVideos() {
        if(!ready.get()) return;
        ControlledViewPager viewPager = (ControlledViewPager) getParent().getParent();
        if ((this.getIssue().getPage(currentPage).getLoader() != null) && (this.getIssue().getPage(currentPage).getLoader().isReady())) {
            AnnotationPage annotationPage = this.getIssue().getPage(currentPage).getLoader();
            if (annotationPage != null && annotationPage.getAnnotations() != null) {
                List<Annotation> annotationList = annotationPage.getAnnotations();
                for (int i = 0; i < annotationList.size(); i++) {
                    try {
                        Annotation annotation = annotationList.get(i);
                        if (annotation.getAnnotationType().equalsIgnoreCase("in_video") && !annotation.getUrl().isEmpty()) {
                            int offsetX = horizontalOffset();
                            int offsetY = verticalOffset();
                            PDFViewController.getInstance();
                            FensterVideo fensterVideo = PDFViewController.getVideoPlayer();
                            if (fensterVideo != null) {


                                // Unzoomed box in view coordinates: the annotation rect scaled to
                                // the fitted page, plus the offsets that centre the fitted page in
                                // the view. Example: left 150 on a 600-wide page fitted to 900 px
                                // in a 1080 px view gives 225 + 90 = 315.
                                int height = (int) (annotation.getRect().height() / pageHeight * optimalPageHeight);
                                int width = (int) (annotation.getRect().width() / pageWidth * optimalPageWidth);
                                int leftMargin = (int) (annotation.getRect().left / pageWidth * optimalPageWidth) + offsetX;
                                int topMargin = (int) (annotation.getRect().top / pageHeight * optimalPageHeight) + offsetY;
                                RelativeLayout.LayoutParams layoutParamsSmall = new RelativeLayout.LayoutParams(width, height);
                                layoutParamsSmall.topMargin = topMargin;
                                layoutParamsSmall.leftMargin = leftMargin;

                                // Java's && binds tighter than ||, so this reads as (autoplay is
                                // "1" and the player is not in its small window) or (the player's
                                // title equals this URL).
                                if (annotation.getAutoPlay() != null && annotation.getAutoPlay().equalsIgnoreCase("1") && !fensterVideo.isSmallWindow()
                                        || fensterVideo.getTitle() != null && fensterVideo.getTitle().equalsIgnoreCase(annotation.getUrl())) {

                                    // Skipped when the player already plays this URL for this
                                    // page, so redraws don't restart playback.
                                    if (!fensterVideo.isSameSource(annotation.getUrl(), currentPage)) {
                                        fensterVideo.getLayout().getLayoutParams().height = height;
                                        fensterVideo.getLayout().getLayoutParams().width = width;

                                        ((RelativeLayout.LayoutParams) fensterVideo.getLayout().getLayoutParams()).setMargins(leftMargin, topMargin, 0, 0);

                                        fensterVideo.setScale(1);
                                        fensterVideo.setLeftMargin(0);
                                        fensterVideo.setTopMargin(0);

                                        fensterVideo.getLayout().requestLayout();
                                        // An autoplay request with no title set uses the delayed
                                        // start, anything else starts at once; the title is then
                                        // cleared so a later draw can't match on it again.
                                        if (annotation.getAutoPlay() != null && annotation.getAutoPlay().equalsIgnoreCase("1") && fensterVideo.getTitle() == null) {
                                            fensterVideo.playDelayed(annotation.getUrl(), currentPage);
                                        } else {
                                            fensterVideo.playVideo(annotation.getUrl(), currentPage);
                                        }
                                        fensterVideo.setTitle(null);

                                    }

                                }

                                if (fensterVideo.hasSource()) {
                                    // In normal mode the layout keeps the unzoomed box as its
                                    // margins and is scaled by zoom about its top-left corner.
                                    if (fensterVideo.isNormalMode()) {
                                        fensterVideo.getLayout().setPivotX(0);
                                        fensterVideo.getLayout().setPivotY(0);
                                        fensterVideo.getLayout().setScaleX(zoom);
                                        fensterVideo.getLayout().setScaleY(zoom);

                                        // The layout sits at fitted left + offsetX and is scaled
                                        // from its top-left, while the zoomed page puts the
                                        // annotation at xOffset + fitted left * zoom; this
                                        // translation is the difference. At zoom 1 with xOffset
                                        // equal to offsetX it is 0.
                                        fensterVideo.getLayout().setTranslationX(xOffset + annotation.getRect().left * (zoom - 1) / pageWidth * optimalPageWidth - offsetX);
                                        fensterVideo.getLayout().setTranslationY(yOffset + annotation.getRect().top * (zoom - 1) / pageWidth * optimalPageWidth - offsetY);

                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                                        lp.topMargin = topMargin;
                                        lp.leftMargin = leftMargin;
                                        fensterVideo.getLayout().setLayoutParams(lp);
                                    }
                                    // The player also stores the unzoomed box, the zoom and the
                                    // translation values, outside normal mode as well.
                                    fensterVideo.setSmallLayoutParams(layoutParamsSmall);

                                    fensterVideo.setScale(zoom);
                                    fensterVideo.setLeftMargin((int)(xOffset + annotation.getRect().left * (zoom - 1) / pageWidth * optimalPageWidth - offsetX));
                                    fensterVideo.setTopMargin((int)(yOffset + annotation.getRect().top * (zoom - 1) / pageWidth * optimalPageWidth - offsetY));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.d("INVIDEO" , ex.toString());
                    }
                }
            }
        }
    }

    /**
     * For each "layer" annotation with a URL, creates a WebLayer in the parent ViewGroup the first
     * time and on every draw moves it to the annotation's zoomed rect at the current offsets. Once
     * a weak reference is cleared its URL stays in the map, so that annotation gets neither a new
     * layer nor a position; exceptions are swallowed per annotation.
     */
    private void drawLayers() {
        if(!ready.get()) return;
        ControlledViewPager viewPager = (ControlledViewPager) getParent().getParent();
        if ((this.getIssue().getPage(currentPage).getLoader() != null) && (this.getIssue().getPage(currentPage).getLoader().isReady())) {
            AnnotationPage annotationPage = this.getIssue().getPage(currentPage).getLoader();
            if (annotationPage != null && annotationPage.getAnnotations() != null) {
                List<Annotation> annotationList = annotationPage.getAnnotations();
                for (int i = 0; i < annotationList.size(); i++) {
                    try {
                        Annotation annotation = annotationList.get(i);
                        if (annotation.getAnnotationType().equalsIgnoreCase("layer") && !annotation.getUrl().isEmpty()) {



                            // Rect in zoomed page pixels relative to the page's top-left; xOffset
                            // and yOffset are added when the layer is translated.
                            RectF rect = new RectF(
                                    annotation.getRect().left / pageWidth * zoom * optimalPageWidth,
                                    annotation.getRect().top / pageHeight * zoom * optimalPageHeight,
                                    annotation.getRect().right / pageWidth * zoom * optimalPageWidth,
                                    annotation.getRect().bottom / pageHeight * zoom * optimalPageHeight);


                            WebLayer webLayer = null;
                            if (!webViews.containsKey(annotation.getUrl())) {
                                webLayer = new WebLayer(context);
                                ((ViewGroup) getParent()).addView(webLayer);

                                // The layout size comes from the zoom at creation time only; later
                                // draws change scale and translation, not the size.
                                webLayer.getLayoutParams().height = (int) rect.height();
                                webLayer.getLayoutParams().width = (int) rect.width();

                                webLayer.loadUrl(annotation.getUrl());

                                webLayer.requestLayout();
                                webViews.put(annotation.getUrl(), new WeakReference<WebLayer>(webLayer));
                            } else {
                                webLayer = webViews.get(annotation.getUrl()).get();
                            }
                            if (webLayer != null) {
                                webLayer.setPivotX(0);
                                webLayer.setPivotY(0);

                                webLayer.setScaleX(zoom);
                                webLayer.setScaleY(zoom);
                                webLayer.setTranslationX(xOffset + rect.left);
                                webLayer.setTranslationY(yOffset + rect.top);
                                // Only INVISIBLE is switched back to VISIBLE; a GONE layer stays
                                // gone.
                                if (webLayer.getVisibility() == View.INVISIBLE) {
                                    webLayer.setVisibility(View.VISIBLE);

                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    /**
     * Paints an icon for each multimedia annotation of the current page once the page loader
     * reports ready. Icon files are decoded from the configured paths, scaled for the screen,
     * drawn with the zoom and recycled again on every draw.
     */
    private void drawMultimedia(Canvas canvas) {
        if ((this.getIssue().getPage(currentPage).getLoader() != null) && (this.getIssue().getPage(currentPage).getLoader().isReady())) {

            AnnotationPage annotationPage = this.getIssue().getPage(currentPage).getLoader();
            IconsFile icons = PublicationManager.getInstance().getConfigItems();
            Paint paint = new Paint();
            if (annotationPage != null && annotationPage.getAnnotations() != null) {
                List<Annotation> annotationList = annotationPage.getAnnotations();
                Bitmap bitmap = null;
                for (int i = 0; i < annotationList.size(); i++) {
                    try {
                        Annotation annotation = annotationList.get(i);

                        // This chain only filters: the listed types, compared ignoring case, go on
                        // to drawing and all others skip to the next annotation. The switch below
                        // compares with case, so a type that passes here in other casing hits
                        // default and picks no icon.
                        if (annotation.getAnnotationType().equalsIgnoreCase("in_video")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("video")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("imagegallery")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("info_gr")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("htmlx")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("web")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("html")) {
                        } else if (annotation.getAnnotationType().equalsIgnoreCase("htmla")) {
                        } else if (!annotation.getAnnotationType().equalsIgnoreCase("EditorialUpdate")) {
                            continue;
                        }
                        // Page-unit rect mapped to zoomed page pixels; left 150 on a 600-wide page
                        // fitted to 900 px at zoom 2 gives 450.
                        float x = annotation.getRect().left / pageWidth * zoom * optimalPageWidth;
                        float y = annotation.getRect().top / pageHeight * zoom * optimalPageHeight;
                        float right = annotation.getRect().right / pageWidth * zoom * optimalPageWidth;
                        float bottom = annotation.getRect().bottom / pageHeight * zoom * optimalPageHeight;
                        RectF rect = new RectF(x,y,right,bottom);


                        // The icon depends on type and ad type; combinations with no branch, and
                        // "htmlx" in every case, pick no icon file.
                        switch (annotation.getAnnotationType()) {
                            case "video":
                                if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                    bitmap = BitmapFactory.decodeFile(icons.getVideo());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvVideo());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVP) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvPVideo());
                                }
                                break;
                            case "imagegallery":
                                if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                    bitmap = BitmapFactory.decodeFile(icons.getImageGallery());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvImageGallery());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVP) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvPImageGallery());
                                }
                                break;
                            case "htmlx":
                                break;
                            case "web":
                                if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                    bitmap = BitmapFactory.decodeFile(icons.getWeb());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvWeb());
                                }
                                //no adv p
                                break;
                            case "html":
                                if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                    bitmap = BitmapFactory.decodeFile(icons.getHtml());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvHtml());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVP) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvPHtml());
                                }
                                break;
                            case "htmla":
                                if (annotation.getAdType() == Annotation.AdvType.NOADV) {
                                    bitmap = BitmapFactory.decodeFile(icons.getHtmlA());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVS) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvHtmlA());
                                    break;
                                }
                                if (annotation.getAdType() == Annotation.AdvType.ADVP) {
                                    bitmap = BitmapFactory.decodeFile(icons.getAdvPHtmlA());
                                }
                                break;
                            // The in_video and info_gr icons also require NOADV and a visible
                            // annotation.
                            case "in_video":
                                if(annotation.getAdType() == Annotation.AdvType.NOADV && annotation.isVisible())
                                    bitmap = BitmapFactory.decodeFile(icons.getInVideo());

                                break;
                            case "info_gr":
                                if(annotation.getAdType() == Annotation.AdvType.NOADV && annotation.isVisible())
                                    bitmap = BitmapFactory.decodeFile(icons.getInfografica());
                                break;
                            // EditorialUpdate picks its icon by mode, SEMPLICE or VICENDA; other
                            // modes get none.
                            case "EditorialUpdate":
                                if (annotation.getMode() == Annotation.AnnotationMode.SEMPLICE)
                                    bitmap = BitmapFactory.decodeFile(icons.getArticleUpdate());
                                else if (annotation.getMode() == Annotation.AnnotationMode.VICENDA)
                                    bitmap = BitmapFactory.decodeFile(icons.getLaVicenda());
                                break;
                            default:
                                break;
                        }

                        if (bitmap != null) {
                           Bitmap scaledBitmap = scaleBitmap(bitmap);


                           Matrix matrix = new Matrix();
                            // Scaling by zoom comes first, so the translation below is in zoomed
                            // pixels.
                            matrix.postScale(zoom, zoom);
                            // EditorialUpdate icons sit at the rect's top-left and their pre-zoom
                            // size is written back onto the annotation; other icons are centred,
                            // e.g. rect left 450, width 200 and a 76 px icon at zoom 2 give x 450
                            // + 100 - 76 = 474.
                            if (annotation.getAnnotationType().equalsIgnoreCase("EditorialUpdate")) {
                                annotation.setSize(scaledBitmap.getWidth(), scaledBitmap.getHeight());
                                matrix.postTranslate(rect.left, rect.top);
                            } else {
                                matrix.postTranslate(rect.left + rect.width() / 2 - scaledBitmap.getWidth() * zoom / 2, rect.top + rect.height() / 2 - scaledBitmap.getHeight() * zoom / 2);
                            }

                            canvas.drawBitmap(scaledBitmap, matrix, paint);
                            // Both bitmaps are recycled right after drawing and decoded again on
                            // the next draw.
                            if (scaledBitmap != null)
                                scaledBitmap.recycle();
                            if (bitmap != null &&  !bitmap.isRecycled())
                                bitmap.recycle();
                            bitmap = null;

                        }
                    } catch (Exception ex) {
                        Log.d("PDFSurfaceView", "draw Icon Nultimedia error:", ex);
                    }
                }
            }
        }
    }

    /**
     * Makes a square icon whose side is the icon's width times the screen's smaller side divided
     * by 1536 on tablets or 768 otherwise, then times 1.2, with the compound assignment truncating
     * back to int; a 64 px icon on a tablet whose smaller side is 1536 gives 64, then 76. The
     * icon's height is ignored. Missing display metrics give size 0, which makes
     * createScaledBitmap throw, and drawMultimedia's catch logs it.
     */
    private Bitmap scaleBitmap(Bitmap icon) {
        Bitmap newIcon;
        DisplayMetrics displayMetrics = PublicationManager.getDisplayMetrics();
        int screenSmallestSide = displayMetrics != null ? Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) : 0;
        int newSize = PublicationManager.isTablet ? (icon.getWidth() * screenSmallestSide / 1536) : (icon.getWidth() * screenSmallestSide / 768);
        newSize *= 1.2;
        newIcon = Bitmap.createScaledBitmap(icon, newSize, newSize, true);
        return newIcon;
    }

    /**
     * Skipped when isFlagT returns true; for each PEDIA annotation fills a strip along the bottom
     * of its rect whose height in page units is the annotation's order value, in the color parsed
     * from its target. Color.parseColor throws on a string it can't parse, and nothing here
     * catches it.
     */
    private void drawPediaHighlights(Canvas canvas) {

        if (PublicationManager.isFlagT()) return;

        AnnotationPage annotationPage = getIssue().getPage(currentPage).getLoader();
        if (annotationPage != null && annotationPage.getAnnotations() != null) {
            List<Annotation> annotationList = annotationPage.getAnnotations();
            for (int i = 0; i < annotationList.size(); i++) {
                Annotation annotation = annotationList.get(i);
                if (annotation.getAdType() == Annotation.AdvType.PEDIA) {

                    RectF rect = new RectF(
                            annotation.getRect().left / pageWidth * zoom * optimalPageWidth,
                            (annotation.getRect().bottom - annotation.getOrder()) / pageHeight * zoom * optimalPageHeight,
                            annotation.getRect().right / pageWidth * zoom * optimalPageWidth,
                            annotation.getRect().bottom / pageHeight * zoom * optimalPageHeight);

                    Paint paint = new Paint();
                    paint.setColor(Color.parseColor(annotation.getTarget()));
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(rect, paint);
                }
            }
        }
    }

    /**
     * Called only for page 0 and skipped when isFlagS returns true; for each VAIAPAG annotation
     * draws a horizontal line across its rect, as thick as its page-number value in page units and
     * colored from its action string.
     */
    private void drawPageBorders(Canvas canvas) {

        if (PublicationManager.isFlagS()) return;

        AnnotationPage annotationPage = getIssue().getPage(currentPage).getLoader();
        if (annotationPage != null && annotationPage.getAnnotations() != null) {
            List<Annotation> annotationList = annotationPage.getAnnotations();
            for (int i = 0; i < annotationList.size(); i++) {
                Annotation annotation = annotationList.get(i);
                if (annotation.getAdType() == Annotation.AdvType.VAIAPAG) {
                    // Example: a value of 4 on an 800-high page fitted to 1440 px at zoom 1 gives
                    // 7.2 px; widths under 1 px become 0, which Android strokes as a one-pixel
                    // hairline.
                    float lineWidth = annotation.getPageNumber() / pageHeight * zoom * optimalPageHeight;
                    RectF rect = new RectF(
                            annotation.getRect().left / pageWidth * zoom * optimalPageWidth,
                            (annotation.getRect().bottom - annotation.getPageNumber()) / pageHeight * zoom * optimalPageHeight,
                            annotation.getRect().right / pageWidth * zoom * optimalPageWidth,
                            annotation.getRect().bottom / pageHeight * zoom * optimalPageHeight);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    lineWidth = lineWidth < 1 ? 0 : lineWidth;
                    paint.setColor(Color.parseColor(annotation.getAction()));

                    paint.setStrokeWidth(lineWidth);
                    // The line is centred half its width above the rect's bottom, so the whole
                    // stroke lies inside the rect.
                    canvas.drawLine(rect.left, rect.bottom - lineWidth / 2, rect.right, rect.bottom - lineWidth / 2, paint);
                }
            }
        }
    }

    /**
     * Annotations whose link id isn't "-1" get each of their rects filled, in the int color
     * returned by getPageVisitCount for that link id; one Paint is recoloured per annotation, and
     * annotations with no rects draw nothing.
     */
    private void drawHighlights(Canvas canvas) {
        AnnotationPage annotationPage = getIssue().getPage(currentPage).getLoader();
        if (annotationPage != null && annotationPage.getAnnotations() != null) {
            Paint paint = new Paint();
            List<Annotation> annotationList = annotationPage.getAnnotations();
            for (int i = 0; i < annotationList.size(); i++) {
                Annotation annotation = annotationList.get(i);
                if (!annotation.getLinkId().equals("-1")) {
                    paint.setColor(PublicationManager.getInstance().getPageVisitCount(annotation.getLinkId()));
                    paint.setStyle(Paint.Style.FILL);



                    if(annotation.getRects() != null && annotation.getRects().size() > 0) {
                        for (int index = 0; index < annotation.getRects().size(); index++)
                        {
                            // Each element of the rect list is cast to RectF and must hold page
                            // units.
                            RectF origRect = (RectF) annotation.getRects().get(index);
                            RectF rect = new RectF(
                                    origRect.left / pageWidth * zoom * optimalPageWidth,
                                    origRect.top / pageHeight * zoom * optimalPageHeight,
                                    origRect.right / pageWidth * zoom * optimalPageWidth,
                                    origRect.bottom / pageHeight * zoom * optimalPageHeight);

                            canvas.drawRect(rect, paint);

                        }
                    }



                }
        }
    }
        }

    @Override
    public RectF getPageRect(RectF rect, int page) {
        return new RectF(
                rect.left / pageWidth * zoom * optimalPageWidth + xOffset,
                rect.top / pageHeight * zoom * optimalPageHeight + yOffset,
                rect.right / pageWidth * zoom * optimalPageWidth + xOffset,
                rect.bottom / pageHeight * zoom * optimalPageHeight + yOffset);
    }

    /**
     * Draw tiled object on given canvas, scale area, including positions and
     * translate it.
     */
    private void drawTile(Canvas canvas, PdfTile tile) {
        // Tile bounds are page fractions from 0 to 1; multiplied by the fitted size and the zoom
        // they give page pixels, truncated to whole pixels.
        RectF pageRelativeBounds = tile.getBounds();
        Bitmap renderedBitmap = tile.getBitmap();
        canvas.translate(0, 0);
        {
            Rect source = new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());

            float viewLeft = scaleValue(pageRelativeBounds.left * optimalPageWidth);
            float viewTop = scaleValue(pageRelativeBounds.top * optimalPageHeight);
            float viewWidth = scaleValue(pageRelativeBounds.width() * optimalPageWidth);
            float viewHeight = scaleValue(pageRelativeBounds.height() * optimalPageHeight);

            RectF viewRect = new RectF((int) viewLeft, (int) viewTop, (int) (viewLeft + viewWidth),
                    (int) (viewTop + viewHeight));

            // The absolute position serves only the visibility test; drawing uses viewRect because
            // the canvas is already translated by the offsets.
            float absTop = yOffset /* top overall offset */ + viewRect.top;
            float absLeft = xOffset /* left overall offset */ + viewRect.left;

            // Tiles wholly outside the view are skipped, and a tile edge touching the view edge
            // counts as outside.
            if (absLeft >= getWidth() || (xOffset + viewRect.right) <= 0 || absTop >= getHeight()
                    || (yOffset + viewRect.bottom) <= 0) {

                canvas.translate(-0, -0);
                return;
            }
            // A recycled bitmap is skipped without drawing.
            if (!renderedBitmap.isRecycled()) {
                canvas.drawBitmap(renderedBitmap, source, viewRect, bitmapPaint);
            }
        }
        canvas.translate(-0, -0);
    }

    /** draw current page bitmap on existing canvas */
    private void drawPageBitmap(Canvas canvas) {
        // The thumbnail is stretched over the whole zoomed page, from 0,0 to the fitted size times
        // zoom; nothing is drawn until the service has one.
        Bitmap renderedBitmap = controller.getThumbnail(currentPage);

        if (renderedBitmap == null) return;

        canvas.translate(0, 0);
        {
            Rect source = new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());

            float viewLeft = scaleValue(0 * optimalPageWidth);
            float viewTop = scaleValue(0 * optimalPageHeight);
            float viewWidth = scaleValue(1 * optimalPageWidth);
            float viewHeight = scaleValue(1 * optimalPageHeight);
            RectF viewRect = new RectF((int) viewLeft, (int) viewTop, (int) (viewLeft + viewWidth),
                    (int) (viewTop + viewHeight));
            if (!renderedBitmap.isRecycled()) {
                canvas.drawBitmap(renderedBitmap, source, viewRect, bitmapPaint);
            }
        }
    }

    /** request drawing of base tiles for the currently viewable page */
    private void requestBaseTile() {
        // The whole page is rendered at zoom 1 at tileWidth by tileHeight unless a recent tile of
        // that size covering the full page is already cached.
        if (!cacheManager.hasRecent(currentPage, tileWidth, tileHeight, new RectF(0, 0, 1, 1))) {
            RectF pageRect = new RectF(0, 0, 1, 1);
            getRenderTask().submitRender(this, currentPage, tileWidth, tileHeight, 1.0f, pageRect, true, 0);
        }

    }

    public PdfDocument getDocumentPdf() {
        return documentPdf;
    }

    /** request actual tile for viewable area */
    @Override
    public void release2() {
        // Before updateLayout has run the fitted size is 0 and the divisions below would be by
        // zero.
        if (optimalPageWidth == 0 || optimalPageHeight == 0)
            return;

        // The cache is retired, pending renders resumed and the base tile requested before the
        // zoom check, so zoom 1 still gets its base tile.
        cacheManager.retire();

        // before re-populate, submit task to decode engine to resume
        getRenderTask().resumePending();
        requestBaseTile();
        // At zoom 1 the base tile alone covers the page.
        if (zoom == 1.0f)
            return; // pointless to continue.

        // The grid has ceil(2 × zoom) columns and rows, since pageCenterX / optimalPageWidth is
        // 0.5: zoom 2 gives 4 by 4 tiles each covering 0.25 of the page, zoom 2.2 gives 5 by 5.
        float pageRefX = (1f / optimalPageWidth);
        float pageRefY = (1f / optimalPageHeight);

        float pageRectRight = (pageCenterX * pageRefX / zoom);
        float pageRectBottom = (pageCenterY * pageRefY / zoom);

        int h = (int) Math.ceil(1 / pageRectBottom);

        int w = (int) Math.ceil(1 / pageRectRight);

        float pageBottom = 1 / ((float) h);
        float pageRight = 1 / ((float) w);

        // The first visible row and column come from how far the page is scrolled, as a fraction
        // of its zoomed size; xOffset -1080 on a 2160 px wide zoomed page is 0.5, column 2 of 4.
        float left = -xOffset;
        float top = -yOffset;
        float pageWidthInRelation = left / scaleValue(optimalPageWidth);
        float pageHeightInRelation = top / scaleValue(optimalPageHeight);

        int topRow = (int) (pageHeightInRelation * h);
        int left_col = (int) (pageWidthInRelation * w);

        topRow = MathUtils.clamp(topRow, 0, h);
        left_col = MathUtils.clamp(left_col, 0, w);
        int tilePendingCount = 0;
        // At most 4 rows by 4 columns from that corner are requested, stopping at the grid's edge.
        for (int j = topRow; j < topRow + 4 && j < h; j++) {
            for (int i = left_col; i < left_col + 4 && i < w; i++) {
                float realLeft = i * pageRight;
                float realTop = j * pageBottom;
                // A full tile renders at pageCenterX by pageCenterY, since ratioWidth × pageRight
                // equals pageCenterX; on a 1080 by 1440 fitted page each full tile renders at 540
                // by 720, which at zoom 2 matches its on-screen width of 0.25 × 2160.
                float ratioWidth = pageCenterX / pageRight;
                float ratioHeight = pageCenterY / pageBottom;
                // tiles on the right and bottom edges are cut to the page
                float tileSpanX = pageRight;
                float tileSpanY = pageBottom;
                if ((realLeft + pageRight) > 1.f) {
                    tileSpanX = 1 - realLeft;
                }
                if ((realTop + pageBottom) > 1.f) {
                    tileSpanY = 1.f - realTop;
                }

                float renderTileWidth = ratioWidth * tileSpanX;
                float renderTileHeight = ratioHeight * tileSpanY;
                RectF pageRect = new RectF(realLeft, realTop, realLeft + tileSpanX, realTop + tileSpanY);

                // Zero-size tiles are not requested and a tile the cache can reuse is not rendered
                // again; the running count is passed along either way and goes up for every grid
                // cell visited.
                if (renderTileWidth != 0 && renderTileHeight != 0
                        && !cacheManager.reuseTile(currentPage, renderTileWidth, renderTileHeight, pageRect, tilePendingCount)) {
                    getRenderTask().submitRender(this, currentPage, renderTileWidth, renderTileHeight, zoom, pageRect,
                            false, tilePendingCount);
                }
                tilePendingCount++;

                if (tilePendingCount >= 19)
                    break;
            }
        }
    }

    /** callback from renderTask when a tile is received */
    @Override
    public void setRenderListener(PdfTile tile) {
        // Tiles arriving after deactivate are dropped; others go to the recent set or the main
        // cache by the tile's own visibility flag, and a redraw shows them.
        if (!isDrawing())
            return;
        if (tile.isVisible()) {
            cacheManager.keepRecent(tile);
        } else {
            cacheManager.add(tile);
        }
        this.invalidate();

    }

    /**
     * Fits the page into the view, keeping the page aspect ratio.
     */

    private void updateLayout() {
        // Example: a 600 by 800 page in a 1080 by 1920 view fits the width at 1080 by 1440; in a
        // 1920 by 1080 view the 2560 px height is too tall, so height becomes 1080 and width
        // floor(810). Tile size is 780 by 1040 either way.
        if (getWidth() == 0)
            return;

        float width = getWidth();
        float height = getHeight();
        float aspectRatio = pageWidth / pageHeight;
        float pageTotalHeight = (float) Math.floor(width / aspectRatio);
        if (pageTotalHeight > height) {
            pageTotalHeight = height;
            width = (float) Math.floor(height * aspectRatio);
        }
        optimalPageWidth = width;
        optimalPageHeight = pageTotalHeight;
        pageCenterX = (optimalPageWidth / 2);
        pageCenterY = (optimalPageHeight / 2);

        tileWidth = (int) (pageWidth * 1.3f);
        tileHeight = (int) (pageHeight * 1.3f);
    }

    /** additional offset adjustment when layout pages */
    private int verticalOffset() {
        // These offsets centre the fitted page in the view at zoom 1, before any panning.
        return (int) ((getHeight() - optimalPageHeight) / 2);
    }

    private int horizontalOffset() {
        return (int) ((getWidth() - optimalPageWidth) / 2);
    }

    /**
     * Every offset change goes through here. On each axis a zoomed page smaller than the view is
     * centred and a larger one is kept covering the view: 1440 px of page in a 1920 px view gives
     * y 240, while at zoom 2 (2880 px) y stays between -960 and 0.
     */
    public void setOffset2(float x, float y) {
        // Clamp the offsets so the scaled page stays on screen
        if (scaleValue(optimalPageHeight) < getHeight()) {
            y = getHeight() / 2 - (scaleValue(optimalPageHeight)) / 2; // center in y
        } else {
            // Check if y is off screen
            if (y > 0) {
                y = 0;
            } else if (y + scaleValue(optimalPageHeight) < getHeight()) {
                y = getHeight() - scaleValue(optimalPageHeight);
            }
        }
        // Horizontal clamping applies only when isPageLoaded, that is zoom is not 1; at zoom 1 x
        // is only kept from moving left of the centred position.
        if (isPageLoaded()) {
            if (scaleValue(optimalPageWidth) < getWidth()) {
                x = (getWidth() - scaleValue(optimalPageWidth)) / 2; // center in x

            } else {
                // Check if x is off screen
                if (x > 0) {
                    x = 0;
                } else if (x + scaleValue(optimalPageWidth) < getWidth()) {
                    x = getWidth() - scaleValue(optimalPageWidth);
                }
            }
        } else {
            float min = getWidth() / 2 - optimalPageWidth / 2;
            if (x < min)
                x = (min);
        }
        // The stored offsets are read by onDraw's translate, the tile visibility test, release2
        // and the child-view placement.
        this.xOffset = (x);
        this.yOffset = (y);
        invalidate();
    }

    @Override
    public void setOffset(float x, float y) {
        // Offsets here are relative, added to the current ones before clamping.
        setOffset2(this.xOffset + x, this.yOffset + y);
    }

    public void setZoom(float zoomVal) {
        this.zoom = zoomVal;
    }

    /**
     * Zooms to the given level, keeping the given point in place.
     */

    @Override
    public void zoomAt(float nextZoomlevel, PointF pointF) {
        // Keeps the given view point fixed: new offset = point − (point − offset) × dz. With
        // offset 0, point 500 and zoom 1 to 2 the offset becomes −500, so the page pixel under 500
        // stays under 500 before clamping. Zoom is set before setOffset2 so clamping uses the new
        // zoom; returning to zoom 1 recentres instead.
        float dz = nextZoomlevel / zoom;
        if (dz != 1f) {
            // Pending tile requests are dropped only when the zoom really changes.
            this.cacheManager.releaseQueues();
        }
        setZoom((nextZoomlevel));
        float wPrime = xOffset * dz;
        float hPrime = yOffset * dz;
        float deltaX = (pointF.x - (pointF.x * dz));
        float deltaY = (pointF.y - (pointF.y * dz));
        wPrime += deltaX;
        hPrime += deltaY;
        if (nextZoomlevel == 1) {
            centerPage();
        } else {

            setOffset2(wPrime, hPrime);
        }
    }

    /**
     * Zooms to the given level and centers the view on the pivot.
     */

    @Override
    public void zoomTo(float newZoom, PointF pivot) {

        // Puts the pivot, given in fitted-page pixels at zoom 1, at the view centre: offset = half
        // the view − pivot × zoom, then clamped. Pivot x 300 at zoom 2 in a 1080 px view gives 540
        // − 600 = −60.
        float diffZoom = newZoom / zoom;
        if (diffZoom != 1) {
            this.cacheManager.releaseQueues();
        }
        setZoom(newZoom);
        float newY = -pivot.y * newZoom + getHeight() / 2;
        float newX = -pivot.x * newZoom + getWidth() / 2;

        setOffset2(newX, newY);
    }

    /**
     * Multiplies the current zoom by the given factor around the pivot point.
     */
    @Override
    public void zoomBy(float factor, PointF pivot) {
        // The factor is relative to the current zoom: 1.5 at zoom 2 gives zoom 3 around the pivot.
        float newZoom = zoom * (factor);
        zoomAt(newZoom, pivot);
    }

    @Override
    public float getCurrentYOffset() {
        return yOffset;
    }

    @Override
    public float getCurrentXOffset() {
        return xOffset;
    }

    /** given size value expect to scale over current zooming level */

    public float scaleValue(float value) {
        return value * zoom;
    }

    @Override
    public float getZoom() {
        return zoom;
    }

    @Override
    public boolean isPageLoaded() {
        // True whenever zoom differs from 1; setOffset2 uses it to choose the horizontal clamping.
        return zoom != 1;
    }

    private enum LoadState {
        DEFAULT, LOADED, SHOWN
    }

    /**
     * Written by setCurrentPage, back to DEFAULT, and by onPageOpened, to LOADED.
     */
    private LoadState loadState = LoadState.DEFAULT;
    /**
     * Zoom 1 means the page exactly fitted into the view.
     */
    private float zoom = 1f;
    private float xOffset = 0;
    private Rect titleBounds = new Rect();
    private Rect pageNumberBounds = new Rect();
    private String title = "";
    private int backgroundColor = PublicationManager.getDefaultColor();
    private float yOffset = 0;

    public float getOptimalPageWidth() {
        return optimalPageWidth;
    }

    public void resetZoom() {
        // Only the zoom is set; offsets and cached tiles are left to the caller.
        setZoom(1f);
    }

    @Override
    public void deactivate() {
        // The ready flag is cleared first, so tiles still rendering are dropped on arrival and the
        // child-view helpers stop placing views. Web layers are then removed from the parent and
        // the map is cleared, and the video player is released and hidden only when it plays this
        // page outside its small window.
        ready.set(false);
        if (cacheManager != null) {
            cacheManager.releaseAll();
        }
        resetZoom();
        centerPage();
        Iterator<Map.Entry<String, WeakReference<WebLayer>>> iterator = webViews.entrySet().iterator();
        while (iterator.hasNext()) {
            WebLayer webView = iterator.next().getValue().get();
            ((ViewGroup) getParent()).removeView(webView);
        }
       webViews.clear();
            PDFViewController.getInstance();
       if (PDFViewController.getVideoPlayer() != null) {
            PDFViewController.getInstance();
            if (PDFViewController.getVideoPlayer().isPlayingIndex(currentPage)) {
                PDFViewController.getInstance();
                if (!PDFViewController.getVideoPlayer().isSmallWindow()) {
                    PDFViewController.getInstance();
                    PDFViewController.getVideoPlayer().release(true);
                    PDFViewController.getInstance();
                    PDFViewController.getVideoPlayer().getLayout().setVisibility(INVISIBLE);
                }
            }
        }
    }

    private void centerPage() {
        // center page to the screen
        float x = getWidth() / 2 - optimalPageWidth / 2;
        float y = getHeight() / 2 - optimalPageHeight / 2;
        x = x > 0 ? x : 0;
        y = y > 0 ? y : 0;
        setOffset2(x, y);
    }

    @Override
    public boolean isPageCached(int pageIndex) {
        // Only the current page counts as cached, and likewise as visible in isPageVisible.
        return pageIndex == this.currentPage;
    }

    @Override
    public void setSearchText(String text) {
        // Puts the text on the player as its title and resets it, then reruns the inline video
        // pass at once, so an in_video annotation whose URL equals the text, ignoring case, can
        // start playing.
        PDFViewController.getInstance();
        FensterVideo fensterVideo = PDFViewController.getVideoPlayer();
        if(fensterVideo != null) {
            fensterVideo.setTitle(text);
            fensterVideo.reset();
            drawInlineVideos();
        }
    }

    @Override
    public void refresh() {
        // Drops pending tile requests and animates from the current zoom back to 1.
        this.cacheManager.releaseQueues();
        zoomHandler.animateZoom(zoom, 1);
    }

    @Override
    public void scrollBy(PointF scrollScale) {
        this.cacheManager.releaseQueues();
        // Drops pending tile requests and animates from the current zoom to 4 around the given
        // point.
        zoomHandler.animateZoomAt(zoom, 4.0f, scrollScale);
    }

    @Override
    public void zoomToRect(float velocityX, float velocityY, Rect pageRect) {
        // Flings the scroller from its scroll position with the velocities negated, bounded by the
        // rect: x between left and right, y between top and bottom.
        scroller.fling(getScrollX(), getScrollY(), -((int) velocityX), -((int) velocityY), pageRect.left, pageRect.right,
                pageRect.top, pageRect.bottom);
    }

    /**
     * Give a chance for renderTask to check for cancellation request.
     */
    @Override
    public boolean isDrawing() {
        // setRenderListener also uses this to drop tiles arriving after deactivate.
        return ready.get();
    }

    @Override
    public boolean isPageVisible(int idx) {
        return currentPage == idx;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("PDFSurfaceView", "surfaceChanged");
    }

    /**
     * Releases the cached bitmaps when the surface is destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("PDFSurfaceView", "surfaceDestroyed pagina" + currentPage);
        // The callback is removed so this view gets no further surface events, and every cached
        // tile bitmap is released.
        holder.removeCallback(this);
        if (cacheManager != null) {
            cacheManager.releaseAll();// remove cache bitmap
        }
        System.gc();
    }

    @Override
    public void destroy() {
        // Drops the scroller, zoom handler, overlay and gesture detector, each only if present,
        // then clears the current page's annotations and releases the service's view holder; the
        // nested checks skip the clearing when the book has no pages or the page or its loader is
        // missing.
        if (this.scroller != null)
            this.scroller = null;
        if (this.zoomHandler != null) {
            zoomHandler.cancel();
            zoomHandler.removeListeners();
            zoomHandler.release();
            zoomHandler = null;
        }
        if (pageOverlay != null) {
            pageOverlay.release();
            pageOverlay = null;
        }
        if (this.gestureDetector != null) {
            this.gestureDetector.setOnDoubleTapListener(null);
            this.gestureDetector = null;
        }

        if (controller != null) {
            if (controller.getBook().getPages().size() != 0)
                if (controller.getBook().getPage(currentPage) != null)
                    if (controller.getBook().getPage(currentPage).getLoader() != null)
                        controller.getBook().getPage(currentPage).getLoader().clearAnnotation();
            controller.releaseViewHolder();
        }
        System.gc();
    }

    @Override
    public RenderTaskManager getRenderTask() {
        // The render manager and the issue both come from the decode service passed to the
        // constructor.
        return controller.getRenderManager();
    }

    @Override
    public Issue getIssue() {
        return controller.getBook();
    }

    /**
     * Releases the holder's Surface rather than scheduling a draw.
     */
    @Override
    public void requestRender() {
        // a holder whose host gives it no surface (as Robolectric does) has nothing to release
        if (this.getHolder().getSurface() != null) this.getHolder().getSurface().release();
    }

    private void drawOverlay(Canvas canvas) {
    }
}
