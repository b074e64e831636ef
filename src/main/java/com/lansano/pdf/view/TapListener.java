/*
 * Interprets single taps, double taps and flings on a PdfView. A single tap first looks under the
 * finger for a non-article annotation, maps its type and ad type to an EnrichmentType, and sends
 * an XML description to the ArchiveCallback. If no such annotation is hit, it looks for an article
 * annotation and opens the article. Otherwise it asks the controller for an edge scroll. Pages are
 * chosen by view type: PdfSurfaceView2 uses its current page, and a double-page PdfSurfaceView
 * checks the right page before the left.
 */
package com.lansano.pdf.view;

import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.content.Annotation;
import com.lansano.content.AnnotationPage;
import com.lansano.net.DebugLog;

import java.util.List;

/**
 * Rilevatore di tap sulle annotazioni, fling e doppio tap
 */
public class TapListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Receives every open request; when null, taps on annotations are still consumed but nothing
     * is opened.
     */
    private ArchiveCallback linkListener;
    private PdfView       view;

    /**
     * After this, view is null, so no gesture callback may reach this listener again.
     */
    public void release() {

        view.setOnTouchListener(null);

        view = null;
    }

    /**
     * Costruttore
     */
    public TapListener(PdfView chip, ArchiveCallback editListener) {

        this.view = chip;
        this.linkListener = editListener;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Box spans the zoomed content size; for example zoom 2 on a 500x800 view gives 1000x1600.
        Rect box = new Rect(0, 0, (int) (view.getZoom() * view.getWidth()), (int) (view.getZoom() * view.getHeight()));

        // A minor axis is dropped: velocityX 100 and velocityY 300 give ratios 0.33 and 3, so vx
        // becomes 0 and the fling is purely vertical; a zero velocity gives an infinite float
        // ratio rather than an exception.
        float vx = Math.abs(velocityX / velocityY) < 0.5 ? 0 : velocityX;
        float vy = Math.abs(velocityY / velocityX) < 0.5 ? 0 : velocityY;

        view.zoomToRect(vx, vy, box);

        return true;
    }

    /**
     * In double layout, an x past the left page's right edge (offset plus optimal width times
     * zoom) belongs to the right page; for example offset 0, width 400 and zoom 1.5 put x above
     * 600 on the right page.
     */
    private int pageForX(float pdfX) {

        if (view instanceof PdfSurfaceView2)

            return view.getCurrentPage();

        else {

            if (!((PdfSurfaceView) view).isSingleLayout()) {

                if (pdfX > (((PdfSurfaceView) view).getCurrentXOffset() + ((PdfSurfaceView) view).getOptimalPageWidth()
                        * ((PdfSurfaceView) view).getZoom())) {
                    return ((PdfSurfaceView) view).getRightPage();
                }
            }

            return ((PdfSurfaceView) view).getLeftPage();
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // Link interni

        Annotation ann = findAnnotation(e, false);

        if (ann != null && linkListener != null) {

            // Unknown type strings keep -1, so no filter is set, yet the tap is still consumed at
            // the return below; the string switch is case-sensitive, so the ternary gives 5 for
            // htmlx, 6 for html and 7 for htmla.
            int annotypecase = -1;

            switch (ann.getAnnotationType()) {

                case "video": {

                    annotypecase = 1;

                    break;
                }

                case "in_video": {

                    annotypecase = 3;

                    break;
                }

                case "htmlx":

                case "html":

                case "htmla":

                    annotypecase = ann.getAnnotationType().equalsIgnoreCase("htmlx") ? 5 : (ann.getAnnotationType()
                            .equalsIgnoreCase("html") ? 6 : 7);

                    break;

                case "web": {

                    annotypecase = 4;

                    break;
                }

                case "info_gr": {

                    annotypecase = 2;

                    break;
                }

                case "imagegallery": {

                    annotypecase = 0;

                    break;
                }
            }

            ArchiveCallback.EnrichmentType filter = null;

            switch (annotypecase) {

                // In each case the ad type is checked in turn; an ad type not listed leaves filter
                // null, and nothing is opened through onOpenEnrichmentFromInfo.
                case 0: {

                    if (ann.getAdType() == Annotation.AdvType.NOADV) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeGallery;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVS) {

                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvGallery;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVP) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvPGallery;
                    }

                    break;
                }

                case 1: {

                    if (ann.getAdType() == Annotation.AdvType.NOADV) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeVideo;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVS) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvVideo;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVP) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvPVideo;
                    }

                    break;
                }

                case 2: {

                    if (ann.getAdType() == Annotation.AdvType.NOADV && ann.isVisible()) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeInfografica;
                    }

                    break;
                }

                // An in-page video only sets the view's search text to the annotation URL; it
                // opens no enrichment.
                case 3: {

                    if (ann.getAdType() == Annotation.AdvType.NOADV && ann.isVisible()) {
                        view.setSearchText(ann.getUrl());
                    }

                    break;
                }

                case 4: {

                    if (ann.getAdType() == Annotation.AdvType.NOADV) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeRemoteUrlPopUpWebView;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVS) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvRemoteUrlPopUpWebView;
                    }

                    // These two ad types call the listener directly instead of setting a filter;
                    // goToPage receives getPageIndex() minus 1, so the annotation's page index is
                    // treated as 1-based, like the pageForX plus 1 values sent to the listener.
                    if (ann.getAdType() == Annotation.AdvType.PEDIA && linkListener != null
                            && !PublicationManager.isFlagT()) {

                        linkListener.onOpenCorrierepediaTerms(ann.getOwnerId(),
                                ArchiveCallback.GestureType.GestureTypeTap, pageForX(e.getX()) + 1);
                    }

                    if (ann.getAdType() == Annotation.AdvType.VAIAPAG && !PublicationManager.isFlagS()
                            && linkListener != null) {

                        linkListener.onScrolledToPage(ann.getPageIndex(), pageForX(e.getX()) + 1);

                        PDFViewController.getInstance().goToPage(ann.getPageIndex() - 1);
                    }

                    break;
                }

                case 5:

                case 6:

                case 7: {

                    if (ann.getAdType() == Annotation.AdvType.NOADV) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeRemoteUrlFullWebView;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVS) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvRemoteUrlFullWebView;
                    }

                    if (ann.getAdType() == Annotation.AdvType.ADVP) {
                        filter = ArchiveCallback.EnrichmentType.EnrichmentTypeAdvPRemoteUrlFullWebView;
                    }

                    break;
                }
            }

            // I valori degli attributi vengono codificati per l'XML
            String szDataRichimento2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<Enrichment" + " EnrichmentID"
                    + "=" + "\"" + TextUtils.htmlEncode(String.valueOf(ann.getObjectIds())) + "\""

                    + " Url=" + "\"" + TextUtils.htmlEncode(String.valueOf(ann.getUrl())) + "\"" + "/>";

            // The XML is a single Enrichment element with EnrichmentID and Url attributes, escaped
            // by htmlEncode; it is sent only when a filter was chosen and the link id is not "0".
            if (filter != null && linkListener != null && !ann.getLinkId().equals("0")) {

                linkListener.onOpenEnrichmentFromInfo(szDataRichimento2, filter,
                        ArchiveCallback.GestureType.GestureTypeTap, pageForX(e.getX()) + 1);
            }

            // Any hit on a non-article annotation ends handling here, even when nothing was
            // opened, so the article lookup below never runs for that tap.
            return true;
        }

        // link articoli

        ann = findAnnotation(e, true);

        // Here findAnnotationOnPage has already set the enabled flag, according to whether the tap
        // also lies inside the annotation's scaled rectangle.
        if (ann != null && linkListener != null && !ann.getLinkId().equals("0")) {

            // Inside the scaled area the article opens by mode, and modes other than SEMPLICE and
            // VICENDA open nothing; outside it, the article always opens as textual.
            if (ann.isEnabled()) {

                if (ann.getMode() == Annotation.AnnotationMode.SEMPLICE) {

                    linkListener.onOpenArticle(ann.getTag(), ArchiveCallback.ArticleType.ArticleTypeUpdate,
                            ArchiveCallback.GestureType.GestureTypeTap, pageForX(e.getX()) + 1);

                }
                else if (ann.getMode() == Annotation.AnnotationMode.VICENDA) {

                    linkListener.onOpenArticle(ann.getTag(), ArchiveCallback.ArticleType.ArticleTypeVicenda,
                            ArchiveCallback.GestureType.GestureTypeTap, pageForX(e.getX()) + 1);

                }

            }
            else {

                linkListener.onOpenArticle(ann.getTag(), ArchiveCallback.ArticleType.ArticleTypeTextual,
                        ArchiveCallback.GestureType.GestureTypeTap, pageForX(e.getX()) + 1);
            }

            return true;
        }

        // No annotation was hit, so the tap x is handed to the controller, which may scroll if the
        // tap is near an edge.
        PDFViewController.getInstance().checkEdgeScroll((int) e.getX());

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // Pending rendering is resumed before either branch changes the view.
        view.getRenderTask().resumePending();

        // At zoom 4 or more a double tap only refreshes; below that, the tap is converted to
        // unzoomed content coordinates: offset -200, tap x 300 and zoom 2 give (200 + 300) / 2 =
        // 250.
        if (view.getZoom() >= 4) {
            view.refresh();

        }
        else if (view.getZoom() < 4) {

            float x = e.getX(); // Posizione x di partenza

            x = -view.getCurrentXOffset() + x;
            x = (x / view.getZoom());

            float y = e.getY(); // Posizione y di partenza

            y = -view.getCurrentYOffset() + y;
            y = (y / view.getZoom());

            view.scrollBy(new PointF(x, y));
        }

        return true;
    }

    /**
     * Trova l'annotazione
     */
    private Annotation findAnnotation(MotionEvent e, boolean includeNonInteractive) {

        // In double layout the right page is searched first, so where annotations overlap, the
        // right page's annotation wins.
        int panelIndex1 = 0;

        if ((view instanceof PdfSurfaceView2)) {

            panelIndex1 = view.getCurrentPage();

            return findAnnotationOnPage(e, includeNonInteractive, panelIndex1);

        }
        else {

            if (!((PdfSurfaceView) view).isSingleLayout()) {

                panelIndex1 = ((PdfSurfaceView) view).getRightPage();
                Annotation annotation = findAnnotationOnPage(e, includeNonInteractive, panelIndex1);

                if (annotation != null) {
                    return annotation;
                }
            }

            panelIndex1 = ((PdfSurfaceView) view).getLeftPage();
        }

        return findAnnotationOnPage(e, includeNonInteractive, panelIndex1);
    }

    /**
     * Trova l'annotazione su una pagina
     */
    private Annotation findAnnotationOnPage(MotionEvent e, boolean includeNonInteractive, int pageIndex) {

        // Any exception or error during lookup, such as a missing page or loader, is logged and
        // reported as no annotation.
        try {

            AnnotationPage page = view.getIssue().getPage(pageIndex).getLoader();

            if (page != null && page.getAnnotations() != null) {

                List<Annotation> annotations = page.getAnnotations();

                // Annotations are checked in list order, and the first one containing the tap is
                // returned.
                for (int i = 0; i < annotations.size(); i += 1) {

                    Annotation annotation = annotations.get(i);

                    if (!includeNonInteractive) {

                        // The first pass matches every annotation that is not an article or an
                        // editorial update, and it does not check getRect for null.
                        if (!annotation.getAnnotationType().equalsIgnoreCase("articolo")
                                && !annotation.getAnnotationType().equalsIgnoreCase("EditorialUpdate")) {

                            if (view.getPageRect(annotation.getRect(), pageIndex).contains(e.getX(), e.getY())) {
                                return annotation;
                            }
                        }

                    }
                    else {

                        if ((annotation.getAnnotationType().equalsIgnoreCase("articolo")
                                || annotation.getAnnotationType().equalsIgnoreCase("EditorialUpdate"))

                                && annotation.getRect() != null) {

                            if (view.getPageRect(annotation.getRect(), pageIndex).contains(e.getX(), e.getY())) {

                                // Mutates the shared annotation: enabled means the tap also lies
                                // inside the scaled rectangle, and onSingleTapConfirmed reads this
                                // flag right after.
                                if (view.getPageRect(annotation.getScaledRect(), pageIndex)
                                        .contains(e.getX(), e.getY())) {

                                    annotation.setEnabled(true);

                                }
                                else {

                                    annotation.setEnabled(false);
                                }

                                return annotation;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t) {

            DebugLog.logError("DocumentGallery.detectAnnotations", 4, t);
        }

        return null;
    }
}
