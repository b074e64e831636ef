/*
 * Wraps one PdfView page in a RelativeLayout that may also hold other children, such as video
 * layouts, and decides which touches reach those children. Touch and tap handling is installed
 * only when PublicationManager's from-cache flag is set at construction. Annotation hit tests map
 * each annotation rect to screen space through the PdfView and pick the first match. dispose tears
 * the handlers down, detaches the layout and destroys its PdfView.
 */
package com.lansano.pdf.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lansano.config.PublicationManager;
import com.lansano.content.Annotation;
import com.lansano.content.AnnotationPage;
import com.lansano.dravideopanel.play.FensterVideoLayout;
import com.lansano.pdf.render.DecodeService;

import java.util.List;

@SuppressLint("NewApi")
public class PdfPageLayout extends RelativeLayout {
    private PdfView pdfView = null;
    private PageOverlay touchListener = null;
    private GestureDetector gestureDetector = null;
    private TapListener gestureListener = null;
    private DecodeService document;

    public PdfPageLayout(Context context, PdfView pv, DecodeService document) {
        super(context);
        pdfView = pv;
        // Without the flag no touch listener or detector exists, so getGestureDetector returns
        // null and dispose skips their release.
        if (PublicationManager.getInstance().isFromCacheFlag()) {
            touchListener = new PageOverlay(pdfView);
            setOnTouchListener(touchListener.getTouchHandler());
            gestureListener = new TapListener(pdfView, PublicationManager.getInstance().getIssueCallback());
            gestureDetector = new GestureDetector(context, gestureListener);
        }
        this.document = document;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public PdfView getPdfView() {
        return pdfView;
    }


    @SuppressLint("ClickableViewAccessibility")
    public void dispose() {
        // Handlers are detached before the views go, and the PdfView is destroyed last, after
        // removeAllViews has taken it out of the hierarchy.
        setOnTouchListener(null);
        if (touchListener != null) {
            touchListener.release();
            touchListener = null;
        }
        if (gestureDetector != null) {
            if (gestureListener != null) {
                gestureListener.release();
                gestureListener = null;
            }
            gestureDetector.setOnDoubleTapListener(null);
            gestureDetector = null;
        }
        removeAllViews();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (pdfView != null) {
            pdfView.destroy();
            pdfView.requestRender();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A loaded page takes every event itself. Otherwise a FensterVideoLayout under the finger
        // keeps the gesture, and so does an annotation whose type is exactly layer
        // (case-sensitive); any other spot is intercepted.
        if (pdfView.isPageLoaded()) {
            return true;
        } else {
            View hitView = childAtPoint((int) ev.getX(), (int) ev.getY());
            if (hitView instanceof FensterVideoLayout)
                return false;
            Annotation item = hitTestItem(ev, false);
            return item == null || !item.getAnnotationType().equals("layer");
        }
    }

    /**
     * Scans from the last child, the one drawn on top, and tests the point against each child's
     * translated, scaled box. For example, left 100, translationX 20, measured width 200 and
     * scaleX 0.5 accept x from 120 up to but not including 220.
     */
    public View childAtPoint(int x, int y) {
        View result;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            result = this.getChildAt(i);
            if (x >= result.getLeft() + result.getTranslationX()
                    && x < result.getLeft() + result.getMeasuredWidth() * result.getScaleX() + result.getTranslationX()
                    && y >= result.getTop() + result.getTranslationY()
                    && y < result.getTop() + result.getMeasuredHeight() * result.getScaleY() + result.getTranslationY()) {
                return result;
            }
        }
        return null;
    }


    private Annotation hitTestItem(MotionEvent e, boolean gestureOnly) {
        // A PdfSurfaceView2 shows one page; any other PdfView is cast to PdfSurfaceView, whose
        // two-page layout also has a right page to test.
        if (pdfView instanceof PdfSurfaceView2) {
            return hitTestPage(e, gestureOnly, pdfView.getCurrentPage());
        } else {
            // In the two-page view the secondary page is checked first
            if (!((PdfSurfaceView) pdfView).isSingleLayout()) {
                Annotation annotation = hitTestPage(e, gestureOnly, ((PdfSurfaceView) pdfView).getRightPage());
                if (annotation != null) {
                    return annotation;
                }
            }
            return hitTestPage(e, gestureOnly, ((PdfSurfaceView) pdfView).getLeftPage());
        }
    }

    /**
     * Returns the first annotation, in list order, whose rect mapped to view coordinates by
     * getPageRect contains the touch. Returns null when the page has no loader or annotations, or
     * when any Throwable is raised.
     */
    private Annotation hitTestPage(MotionEvent e, boolean gestureOnly, int pageIndex) {
        AnnotationPage page = null;
        try {
            page = pdfView.getIssue().getPage(pageIndex).getLoader();
            if (page == null || page.getAnnotations() == null) {
                return null;
            } else {
                List items = page.getAnnotations();
                for (int i = 0; i < items.size(); i++) {
                    Annotation item = (Annotation) items.get(i);
                    // With gestureOnly false, every type except articolo and EditorialUpdate is
                    // tested; with gestureOnly true, only those two are tested. Both comparisons
                    // ignore case.
                    if (!gestureOnly) {
                        if (!item.getAnnotationType().equalsIgnoreCase("articolo") && !item.getAnnotationType().equalsIgnoreCase("EditorialUpdate")) {
                            if (pdfView.getPageRect(item.getRect(), pageIndex).contains(e.getX(), e.getY()))
                                return item;
                        }
                    } else if (!(!item.getAnnotationType().equalsIgnoreCase("articolo") && !item.getAnnotationType().equalsIgnoreCase("EditorialUpdate"))) {
                        if (pdfView.getPageRect(item.getRect(), pageIndex).contains(e.getX(), e.getY()))
                            return item;
                    }
                }
            }
        } catch (Throwable throwable1) {
        }
        return null;
    }
}
