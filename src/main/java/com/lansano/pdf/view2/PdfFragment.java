/*
 * Hosts a paged PDF reader. It opens the document through a decode service as soon as the fragment
 * is created. Once both the open callback (onPageOpened) and the view (onViewCreated) have
 * arrived, it builds a PdfPageAdapter on a PdfViewPager, places optional left and right arrow
 * views over it and jumps to the starting page. The adapterPending flag decides which of those two
 * events runs setupPager, since either can come first. Each page selection updates initialPage,
 * activates the matching child page view and deactivates the rest, refreshes the arrows and
 * reports a one-based page number to the publication manager's issue callback. Views are torn down
 * when the view is destroyed and again on destroy, after which the document is released.
 */
package com.lansano.pdf.view2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.download.LeftArrowView;
import com.lansano.download.RightArrowView;
import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.render.PdfDecodeService;
import com.lansano.pdf.render.RadaeeDocumentLoader;
import com.lansano.pdf.view.PdfView;

public class PdfFragment extends Fragment implements DecodeService.DecodeListener {

    /**
     * Last fragment built by newInstance and returned by getInstance. closeDocument clears it only
     * while it still points at this fragment, so a newer fragment's reference is kept.
     */
    private static PdfFragment instance = null;

    /**
     * Application context stored in onAttach. onCreate uses it to build the decode service, so
     * onAttach must run before onCreate; onDestroy sets it back to null.
     */
    private Context context = null;
    private DecodeService documentManager;

    private RelativeLayout rootLayout;
    private PdfViewPager pager;
    private PdfPageAdapter pageAdapter;
    private boolean resumed;
    private String documentPath;
    private String password;
    /**
     * Document page to show first. Every page selection overwrites it with the first document page
     * of the selected pager position, so in landscape it holds a document page number, not a pager
     * position.
     */
    private int initialPage;

    /**
     * Boxed flag that gates updateArrowVisibility; newInstance sets it to false.
     */
    private Boolean arrowsEnabled;
    /**
     * True from onCreate until onPageOpened arrives. While it is set, onViewCreated leaves pager
     * setup to onPageOpened.
     */
    private boolean adapterPending;
    private PageChangeListener pageChangeListener = null;


    public static PdfFragment getInstance() {
        return instance;
    }

    /**
     * Factory method which create a new instance of this fragment with a given
     * document and initial page.
     *
     * @param documentPath of the document
     * @param initialPage  which should be shown
     * @param documentPass password of the document
     */
    public static PdfFragment newInstance(final String documentPath, final int initialPage, final String documentPass) {

        // lets create a new fragment and set values
        instance = new PdfFragment();
        // Each call replaces the static instance, so getInstance returns the most recently created
        // fragment.
        instance.initialPage = initialPage;
        instance.documentPath = documentPath;
        instance.password = documentPass;
        instance.arrowsEnabled = false;
        return instance;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.context = activity.getApplication().getApplicationContext();
        // The hosting activity must implement ArchiveCallback, otherwise this cast throws
        // ClassCastException. The callback receives page numbers from setupPager and
        // onPageSelected, and onDestroy clears it.
        PublicationManager.getInstance().setIssueCallbackField((ArchiveCallback) activity);
    }

    /**
     * @return the currently active view of the document.
     */
    public PdfView currentPageView() {
        // Returns the view the pager last marked as primary through the adapter. pageAdapter is
        // null before setupPager and after tearDownViews, so calling this then throws
        // NullPointerException.
        return (PdfView) pageAdapter.getPrimaryView();
    }

    @Override
    public void onLoadComplete() {
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onPageChanged() {
    }

    @Override
    public void onPageRendered() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The resumed flag becomes true only after the first onPause() call, so the page is not
        // re-rendered before it has been resumed once.
        if (resumed == true && pageAdapter != null) {
            // On a resume that follows a pause, the primary page view runs release2 again, which
            // re-requests its whole-page bitmap and any zoom tiles.
            if (currentPageView() != null)
                currentPageView().release2();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records that the fragment has been paused at least once, so the next onResume
        // re-requests the visible page's tiles.
        resumed = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resumed = false;
        // Because the instance is retained, onCreate does not run again on rotation: the opened
        // documentManager survives while onCreateView and onViewCreated rebuild the views.
        setRetainInstance(true);
        // onPageOpened clears this flag. After a rotation it is already false, so onViewCreated
        // alone rebuilds the pager for the new orientation.
        adapterPending = true;
        documentManager = new PdfDecodeService(new RadaeeDocumentLoader(), context.getApplicationContext(), this);
        // The fragment passes itself as the listener, so the result comes back through
        // onPageOpened, which triggers the pager setup.
        documentManager.openDocument(initialPage, this, documentPath, password);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root holds the pager, plus the arrow views that setupPager adds later.
        rootLayout = new RelativeLayout(this.getActivity().getApplicationContext());
        // Reset so that the first onResume after the view is rebuilt does not call release2.
        resumed = false;
        pager = new PdfViewPager(this.getActivity().getApplicationContext());
        rootLayout.addView(pager);

        pageChangeListener = new PageChangeListener();
        pager.addOnPageChangeListener(pageChangeListener);

        return rootLayout;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // if we attached to the UI before we received the callback, we can now
        // initialize the adapter
        if (adapterPending == false) {
            setupPager();
        }
    }

    /**
     * Releases the decode service and drops the static reference only if it still names this
     * fragment.
     */
    private void closeDocument() {
        if (documentManager != null) {
            documentManager.release();
        }
        if (instance == this) {
            instance = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tearDownViews();
    }

    @Override
    public void onDestroy() {

        // Teardown runs again here. After onDestroyView only stopTrackPageVisited repeats, because
        // every other step checks for null.
        tearDownViews();
        context = null;
        PublicationManager.getInstance().setIssueCallbackField(null);
        super.onDestroy();
        // The document is released last, after super.onDestroy and after the issue callback has
        // been cleared.
        closeDocument();
    }

    /**
     * Detaches the listener, transformer and adapter from the pager, removes the pager from its
     * parent and empties the root, so the fragment holds no references to the old views. Each step
     * checks for null, so repeated calls are allowed.
     */
    private void tearDownViews() {

        PublicationManager.getInstance().stopTrackPageVisited();
        removeArrows();
        if (pageAdapter != null) {
            pageAdapter = null;
        }
        if (pager != null) {
            pager.setLayoutTransition(null);
            if (pageChangeListener != null) {
                pager.removeOnPageChangeListener(pageChangeListener);
                pageChangeListener = null;
            }
            pager.setPageTransformer(true, null);
            pager.setAdapter(null);
            pager.removeAllViews();
            // remove the pager from the parent container
            final ViewGroup container = (ViewGroup) pager.getParent();
            if (container != null) {
                container.removeView(pager);
            }
            pager = null;
        }
        if (rootLayout != null) {
            rootLayout.setLayoutTransition(null);
            rootLayout.removeAllViews();
            rootLayout = null;
        }
    }

    /**
     * Requires pager and rootLayout to exist and the document to be open. That is why it is
     * reached only from onPageOpened when pager is non-null, or from onViewCreated once
     * adapterPending is cleared.
     */
    private void setupPager() {

        // Arrows are added unless the static arrowsDisabled flag is set.
        if (!PublicationManager.arrowsDisabled) {
            addLeftArrow();
            addRightArrow();
        }


        pageAdapter = new PdfPageAdapter(this.getActivity().getApplicationContext(), documentManager, initialPage);
        pager.setAdapter(pageAdapter);

        // In landscape each pager item shows two document pages, so the page is mapped to a
        // position: page 0 stays 0, pages 1 and 2 go to 1 (1/2+1%2 = 1, 2/2+0 = 1), and pages 3
        // and 4 go to 2.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pager.setCurrentItem(initialPage);
        } else {
            pager.setCurrentItem(initialPage / 2 + initialPage % 2);
        }

        updateArrowVisibility();

        // The callback gets a one-based number, so initialPage 0 is reported as page 1.
        if (PublicationManager.getInstance().getIssueCallback() != null)
            PublicationManager.getInstance().getIssueCallback().onPageChanged(initialPage + 1);

    }

    private void removeArrows() {

        removeLeftArrow();
        removeRightArrow();

    }


    private void addLeftArrow() {
        // Returns early if a view tagged leftarrow is already in the root, so repeated setupPager
        // calls on the same root add only one arrow.
        if (rootLayout.findViewWithTag("leftarrow") != null) {
            return;
        }
        final LeftArrowView leftarrow = new LeftArrowView(context);
        leftarrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Scrolls smoothly back one pager position. From position 0, pageAt(-1) gives -1,
                // which ViewPager clamps to 0.
                pager.setCurrentItem(pageAt(-1), true);
            }

        });

        rootLayout.addView(leftarrow);
    }

    /**
     * rootLayout is null once tearDownViews has run, so there is nothing to remove.
     */
    private void removeLeftArrow() {
        if (rootLayout == null) {
            return;
        }
        final LeftArrowView leftarrow = (LeftArrowView) rootLayout.findViewWithTag("leftarrow");
        if (leftarrow == null) {
            return;
        }
        // Clearing the click listener drops the anonymous listener's reference to this fragment
        // before the arrow leaves the root.
        leftarrow.setOnClickListener(null);
        rootLayout.removeView(leftarrow);
    }

    private void addRightArrow() {
        if (rootLayout.findViewWithTag("rightarrow") != null) {
            return;
        }
        final RightArrowView rightarrow = new RightArrowView(context);
        rightarrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                pager.setCurrentItem(pageAt(+1), true);
            }
        });

        rootLayout.addView(rightarrow);
    }

    private void removeRightArrow() {
        if (rootLayout == null) {
            return;
        }
        final RightArrowView rightarrow = (RightArrowView) rootLayout.findViewWithTag("rightarrow");
        if (rightarrow == null) {
            return;
        }
        rightarrow.setOnClickListener(null);
        rootLayout.removeView(rightarrow);
    }

    /**
     * Returns the current pager item plus an offset, without clamping. It is called with 0 for the
     * current position and with -1 or +1 for the arrow targets.
     */
    private int pageAt(final int offset) {
        return pager.getCurrentItem() + offset;
    }

    /**
     * Hides the left arrow at position 0 and the right arrow at the last position, getCount() - 1.
     * With 10 positions the right arrow shows up to position 8. It returns early if there is no
     * root, the flag is off or the left arrow is missing, so the right arrow is updated only when
     * a left arrow exists.
     */
    private void updateArrowVisibility() {
        if (rootLayout == null) {
            return;
        }
        if (arrowsEnabled == false) {
            return;
        }
        LeftArrowView leftarrow = (LeftArrowView) rootLayout.findViewWithTag("leftarrow");
        if (leftarrow == null) {
            return;
        }
        if (pageAt(0) > 0) {
            leftarrow.setVisibility(View.VISIBLE);
        } else {
            leftarrow.setVisibility(View.GONE);
        }
        final RightArrowView rightarrow = (RightArrowView) rootLayout.findViewWithTag("rightarrow");
        if (rightarrow == null) {
            return;
        }
        if (pageAt(0) < pageAdapter.getCount() - 1) {
            rightarrow.setVisibility(View.VISIBLE);
        } else {
            rightarrow.setVisibility(View.GONE);
        }
    }


    @Override
    public void onPageOpened(int index, boolean success) {
        // This is the callback from openDocument. The pager is set up here when the view exists;
        // otherwise onViewCreated sets it up, seeing adapterPending cleared.
        adapterPending = false;
        if (pager != null) {
            setupPager();
        }

    }


    /**
     * Keeps initialPage, the child page views and the arrows in step with the pager's selected
     * position.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(final int position) {

            // in landscape one pager position shows two document pages
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Maps a pager position to the first document page it shows: position 0 gives page
                // 0, 1 gives page 1, and 2 gives page 3 (2*2-1). This reverses the landscape
                // mapping in setupPager.
                initialPage = position > 0 ? position * 2 - 1 : 0;
            } else {
                initialPage = position;
            }
            // Every pager child is cast to PdfView. The child whose current page equals the
            // selected position is activated and all others are deactivated; in PdfSurfaceView2,
            // deactivation drops incoming tiles, frees cached bitmaps and resets zoom.
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((PdfView) pager.getChildAt(i)).getCurrentPage() != position) {
                    ((PdfView) pager.getChildAt(i)).deactivate();
                } else {
                    ((PdfView) pager.getChildAt(i)).activate();
                }
            }
            updateArrowVisibility();

            if (PublicationManager.getInstance().getIssueCallback() != null)
                PublicationManager.getInstance().getIssueCallback().onPageChanged(initialPage + 1);
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        }
    }

}
