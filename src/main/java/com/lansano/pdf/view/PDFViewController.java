/*
 * Hosts the issue reader as a retained fragment that stacks a ViewPager of PDF page layouts, a
 * shared video overlay, progress and arrow overlays, thumbnails and search results in one root
 * layout. show() creates the single instance; onAttach and onCreate then prepare the context,
 * thumbnail size and video player, and when no issue is current a LoadTask fetches one and passes
 * it to onIssueLoaded. That builds the decode service and calls initPager. Page changes flow from
 * PageChangeListener into currentPage, the arrows and the publication callback, and in landscape
 * one pager item holds a two-page spread.
 */
package com.lansano.pdf.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lansano.config.ArchiveCallback;
import com.lansano.config.PublicationManager;
import com.lansano.content.Issue;
import com.lansano.dravideopanel.controller.PlaybackCallback;
import com.lansano.dravideopanel.play.FensterVideo;
import com.lansano.dravideopanel.play.FensterVideoLayout;
import com.lansano.net.DebugLog;
import com.lansano.download.DownloadProgressView;
import com.lansano.download.LeftArrowView;
import com.lansano.download.ProgressFragment;
import com.lansano.download.RightArrowView;
import com.lansano.pdf.render.DecodeService;
import com.lansano.pdf.render.DecodeServiceBase;
import com.lansano.pdf.render.RadaeeDocumentLoader;
import com.lansano.pdf.thumbnail.ThumbnailAdapter;
import com.lansano.pdf.thumbnail.ThumbnailGridView;
import com.lansano.search.SearchResultView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PDFViewController extends ProgressFragment implements PlaybackCallback {

	/**
	 * Single live controller, replaced by show(); PageChangeListener, PercentageUpdater and
	 * LoadTask all reach the fragment through it.
	 */
	private static PDFViewController instance;
	private static String tag = "PDFViewController";
	/**
	 * Set true once onIssueLoaded starts building the document. show() swaps in a fresh object, so
	 * a LoadTask created earlier still holds the old flag rather than the new one.
	 */
	public static AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Static, so the player outlives a single fragment; it is created in onCreate and attached to
	 * a new layout in onCreateView.
	 */
	private static FensterVideo videoPlayer = null;
	private RelativeLayout rootLayout;
	private ControlledViewPager pagerView;
	/**
	 * Static so the static PercentageUpdater can reach it from the UI thread; it is set to null
	 * whenever the view is removed.
	 */
	private static DownloadProgressView progressView;
	private SearchResultView searchResultView;

	/**
	 * Adapter for the ViewPager to set up rendering
	 */
	private PdfPagerAdapter pagerAdapter;

	/**
	 * Current {@link Context}
	 */
	private Context context;

	/**
	 * Current page being displayed
	 */
	private int currentPage;
	/**
	 * PDF Document being displayed
	 */
	private DecodeService document;

	/**
	 * Side length derived in onAttach and handed to FensterVideo in onCreate, so onAttach must run
	 * first.
	 */
	private int thumbnailSize;

	/**
	 * Becomes true once the current issue reports done, or the user cancels the download; while
	 * true no progress view is created or shown.
	 */
	private boolean issueReady;
	/**
	 * Remembers that the progress view was hidden, so initProgressView recreates it as GONE.
	 */
	private boolean progressHidden;
	/**
	 * While false, updateArrows leaves the arrow views untouched.
	 */
	private boolean arrowsEnabled;
	/**
	 * May be set before any document exists; onIssueLoaded passes it to the new document.
	 */
	private List<Integer> bookmarkPages;

	private String issueDate;
	private String issueName;
	/**
	 * Set true in onPause and false in onCreate and onCreateView, so onResume only releases
	 * resources after a real pause.
	 */
	private boolean resumed;

	private PageTransformer pageTransformer = null;
	private PageChangeListener pageChangeListener = null;

	public static PDFViewController getInstance() {
		return instance;
	}

	/**
	 * Discards any earlier instance, releasing its document and clearing its bookmarks, then
	 * builds a new one. The issue name and date travel in the arguments so they survive
	 * recreation, while the start page and flags are set on the object directly.
	 */
	public static PDFViewController show(String issueDate, String issueName, int currentPage) {
		if (instance != null) {
			instance.releaseAdapters();
			if (instance.bookmarkPages != null) {
				instance.bookmarkPages.clear();
			}
			instance = null;
		}
		Bundle bundle = new Bundle();
		bundle.putString("issueName", issueName);
		bundle.putString("issueDate", issueDate);
		instance = new PDFViewController();
		instance.currentPage = currentPage;
		instance.setArguments(bundle);
		// A new flag object here keeps a LoadTask started for the previous instance from seeing
		// this instance's state.
		loading = new AtomicBoolean(false);
		instance.issueReady = false;
		instance.progressHidden = false;
		instance.arrowsEnabled = true;
		instance.bookmarkPages = null;
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The application context is kept so nothing here holds on to the activity; onCreate and
		// initPager read it.
		context = activity.getApplication().getApplicationContext();

		// The hosting activity must implement ArchiveCallback, otherwise this cast throws.
		PublicationManager.getInstance().setIssueCallbackField((ArchiveCallback) activity);

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The shorter screen side is divided by three using integer division and then scaled by
		// 1.2; for example a 1080x1920 display gives 1080 / 3 = 360, and 360 * 1.2 = 432.
		thumbnailSize = (int) ((Math.min(metrics.heightPixels, metrics.widthPixels) / 3) * 1.2f);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only after a pause: the primary page view releases its rendering, and the video player
		// is released and returned to normal window mode.
		if (resumed) {	
			if (getPdfView() != null) {
				getPdfView().release2();
			}
			
			if(videoPlayer != null)
			{
				videoPlayer.release(true);
				videoPlayer.setSmallWindow(false);
				videoPlayer.setFullScreen(false);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = true;

		// Video state is saved only when a source is loaded.
		if (videoPlayer != null && videoPlayer.hasSource()) {
			videoPlayer.saveState();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		System.gc();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		resumed = false;

		// Depends on thumbnailSize and context, which onAttach sets before this runs.
		videoPlayer = new FensterVideo(thumbnailSize, this);
		// A failure to get the audio service is swallowed, and the player then runs without an
		// audio manager.
		try {
			AudioManager mgr = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if (mgr != null) {
				videoPlayer.setAudioManager(mgr);
			}
		} catch (Exception ex) {

		}

		issueName = getArguments().getString("issueName", "");
		issueDate = getArguments().getString("issueDate", "");
		// Keeps this object across configuration changes, so the document, currentPage and flags
		// survive a rotation.
		setRetainInstance(true);

		// The issue is fetched in the background only when none is current and the publication
		// manager reports that it has started.
		if (PublicationManager.getInstance().getCurrentIssue() == null && PublicationManager.getInstance().getAtomicStarted().get()) {
			new LoadTask(issueDate, issueName, currentPage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public static FensterVideo getVideoPlayer() {
		return videoPlayer;
	}

	/**
	 * Returns the PdfView of the page the pager currently shows, or null before the adapter has a
	 * primary item.
	 */
	public PdfView getPdfView() {
		if (pagerAdapter != null && pagerAdapter.getPrimaryItem() != null) {
			return ((PdfPageLayout) pagerAdapter.getPrimaryItem()).getPdfView();
		}

		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = new ReaderLayout(getActivity().getApplicationContext());
		resumed = false;

		pagerView = new ControlledViewPager(getActivity().getApplicationContext());
		rootLayout.addView(pagerView);

		FensterVideoLayout layout = new FensterVideoLayout(getActivity().getApplicationContext());
		layout.setVisibility(View.INVISIBLE);
		videoPlayer.setLayout(layout);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

		rootLayout.addView(layout, params);

		pageTransformer = new PageTransformer();
		pagerView.setPageTransformer(true, pageTransformer);
		// Let controller know when the page has changed
		pageChangeListener = new PageChangeListener();
		pagerView.addOnPageChangeListener(pageChangeListener);

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A current issue that has not been loaded yet is built now. If it is already loading or
		// loaded, such as when a retained fragment rebuilds its view, only the pager is set up
		// again over the existing document.
		if (PublicationManager.getInstance().getCurrentIssue() != null) {
			if (!loading.get()) {
				onIssueLoaded(PublicationManager.getInstance().getCurrentIssue());
			} else {
				initPager();
			}
		}
	}

	// ==============================================================
	// DESTROY methods
	// ==============================================================

	private void releaseAdapters() {
		if (pagerAdapter != null) {
			pagerAdapter.release();
		}
		// The document is released and nulled, so a second call does nothing to it.
		if (document != null) {
			document.release();
			this.document = null;
		}
	}

	/**
	 * Removes overlays and tears down the pager, its adapter, listeners and child layouts, and the
	 * root layout. Each step checks for null, so the call in onDestroy after onDestroyView finds
	 * little left to do.
	 */
	private void cleanup() {
		PublicationManager.getInstance().stopTrackPageVisited();

		this.removeOverlays();
		this.removeSearchResultView();

		// Clean existing views
		PdfView pdfView = null;
		if (pagerAdapter != null) {
			try {
				if (pagerAdapter.getPrimaryItem() != null) {
					if (((PdfPageLayout) pagerAdapter.getPrimaryItem()).getPdfView() != null) {
						pdfView = ((PdfPageLayout) pagerAdapter.getPrimaryItem()).getPdfView();
						if (pdfView != null) {
							pdfView.destroy();
						}
					}
				}

				if (pagerAdapter.getPrimaryItem() != null) {
					((PdfPageLayout) pagerAdapter.getPrimaryItem()).dispose();
				}
			} catch (Throwable ex) {
				DebugLog.logError("PDFViewController#cleanup", 4, ex);
			}

			pagerAdapter.clearRecycled();
			pagerAdapter.setPrimaryView(null);
			pagerAdapter = null;
		}

		// The video layout is detached from its parent so the static player does not keep this
		// fragment's view tree attached.
		if (videoPlayer != null) {
			if (videoPlayer.getLayout() != null) {
				ViewGroup parent = (ViewGroup) videoPlayer.getLayout().getParent();
				if (parent != null) {
					parent.removeView(videoPlayer.getLayout());
				}
			}
		}

		if (pagerView != null) {
			pagerView.setLayoutTransition(null);

			// Remove listeners
			if (pageChangeListener != null) {
				pagerView.removeOnPageChangeListener(pageChangeListener);
				pageChangeListener = null;
			}
			pagerView.setPageTransformer(true, null);
			if (pageTransformer != null) {
				pageTransformer = null;
			}

			// Each child of the pager is assumed to be a PdfPageLayout, and the cast fails
			// otherwise.
			for (int i = 0; i < pagerView.getChildCount(); i++) {
				((PdfPageLayout) pagerView.getChildAt(i)).dispose();
			}

			// The adapter still attached to the pager is also emptied here, in addition to the
			// pagerAdapter field handled above.
			RecyclingPagerAdapter adapter = (RecyclingPagerAdapter) pagerView.getAdapter();
			if (adapter != null) {
				PdfPageLayout layout = (PdfPageLayout) adapter.getPrimaryItem();
				if (layout != null) {
					PdfView pdfView2 = layout.getPdfView();
					if (pdfView2 != null) {
						pdfView2.destroy();
					}
					layout.dispose();
				}
				adapter.clearRecycled();
				adapter.setPrimaryView(null);
			}

			pagerView.setAdapter(null);
			pagerView.removeAllViews();

			ViewGroup parent = (ViewGroup) pagerView.getParent();
			if (parent != null) {
				parent.removeView(pagerView);
			}

			pagerView = null;
		}

		if (rootLayout != null) {
			rootLayout.setLayoutTransition(null);		

			SearchResultView resultView = ((SearchResultView) rootLayout.findViewWithTag("searchResultView"));
			if (resultView != null) {
				rootLayout.removeView(resultView);
			}
			rootLayout.removeAllViews();
			rootLayout = null;
		}
	}

	@Override
	public void onDestroy() {
		
		// Views are torn down before context is cleared and before the activity callback is
		// unregistered.
		this.cleanup();
		context = null;

		PublicationManager.getInstance().setIssueCallbackField(null);

		// Bookmarks are cleared only if show() has not already replaced this instance.
		if(instance == this && instance.bookmarkPages != null){
			instance.bookmarkPages.clear();
		}	

		System.gc();

		super.onDestroy();

		// By this point cleanup has set pagerAdapter to null, so this call releases only the
		// document.
		this.releaseAdapters();

		if (videoPlayer != null) {
			// The static player outlives this fragment, so its controller link is dropped and its
			// sound is restored.
			videoPlayer.setController((PlaybackCallback) null);
			videoPlayer.unmute();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.cleanup();
	}

	// ==============================================================
	// SETUP methods
	// ==============================================================
	private void initPager() {
		// Builds the progress overlay first and adds the arrows next, so the pager, which was
		// added earlier, sits beneath them. The adapter is built over the current document
		// starting at currentPage.
		initProgressView();

		if (!PublicationManager.arrowsDisabled) {
			this.addLeftArrow();
			this.addRightArrow();
		}

		// Set up adapter for ViewPager
		pagerAdapter = new PdfPagerAdapter(getActivity().getApplicationContext(), document, currentPage);
		pagerView.setAdapter(pagerAdapter);

		// Start on correct page
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			pagerView.setCurrentItem(currentPage);
		} else {
			pagerView.setCurrentItem(currentPage / 2 + currentPage % 2);
		}

		this.updateArrows();

		if (PublicationManager.getInstance().getIssueCallback() != null) {
			// The callback receives a one-based page number.
			PublicationManager.getInstance().getIssueCallback().onPageChanged(currentPage + 1);
		}

		PublicationManager.getInstance().trackPageVisited(currentPage);
	}

	/**
	 * Tells whether the page is shown without a partner in landscape: the cover (page 0), or a
	 * page whose next page would fall at or past getPageCount().
	 */
	private boolean isEdgePage() {
		if (currentPage == 0) {
			return true;
		} else if (currentPage + 1 >= document.getPageCount()) {
			// the last page of the issue has no partner
			return true;
		} else {
			return false;
		}
	}

	// ==============================================================
	// DOCUMENT methods
	// ==============================================================
	public List<Integer> getCurrentPages() {
		try {
			List<Integer> pageNumbers = new ArrayList<Integer>();
			if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				pageNumbers.add(currentPage);
			} else {
				pageNumbers.add(currentPage);
				if (!isEdgePage()) {
					pageNumbers.add(currentPage + 1);
				}
			}
			return pageNumbers;
		} catch (Throwable ex) {
			DebugLog.logError("PDFViewController#getCurrentPage", 4, ex);
		}
		return null;
	}

	/**
	 * Stores the list, passes it to the document if one exists, and refreshes an open thumbnail
	 * grid so its markers update.
	 */
	public void setBookmarkPages(List<Integer> pageNumbers) {
		DebugLog.logDebug("PDFViewController.setPageNumbersListForBookMark ==>", 64);
		this.bookmarkPages = pageNumbers;
		if (document != null) {
			document.setBookmarks(bookmarkPages);
			DebugLog.logDebug("PDFViewController.invalidateCovers ==>", 64);
		}
		this.refreshThumbnails();
		DebugLog.logDebug("PDFViewController.setPageNumbersListForBookMark <==", 64);
	}

	/**
	 * Takes a zero-based page number. In landscape it maps to the spread item with (pageNumber +
	 * 1) / 2, so pages 3 and 4 both give item 2.
	 */
	public void goToPage(int pageNumber) {
		if (pagerView != null) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				pagerView.setCurrentItem(pageNumber);
			} else {
				pagerView.setCurrentItem((pageNumber + 1) / 2);
			}
		}
	}

	/**
	 * A null issue is ignored. The loading flag is raised before the document is built, so a
	 * LoadTask still in flight will discard its result.
	 */
	public void onIssueLoaded(Issue issue) {
		if (issue == null) {
			return;
		}

		try {
			loading.set(true);
			document = new DecodeServiceBase(new RadaeeDocumentLoader(), issue, context.getApplicationContext());
			document.setBookmarks(bookmarkPages);
			initPager();
		} catch (Throwable e) {
			DebugLog.logError("PDFViewController#OnloadedIssueByProductAndPage", 4, e);
		}
	}

	/**
	 * The grid is found by its tag; the callback hears that the covers were closed even when no
	 * grid was open.
	 */
	public void removeThumbnailView() {
		View thumbnailGridView = rootLayout.findViewWithTag("thumnailview");
		if (thumbnailGridView != null) {
			rootLayout.removeView(thumbnailGridView);
		}
		if (PublicationManager.getInstance().getIssueCallback() != null) {
			PublicationManager.getInstance().getIssueCallback().onCoversClosed();
		}
	}

	/**
	 * Acts only while the download is still running and the progress view is attached; hiding is
	 * remembered in progressHidden.
	 */
	public void hideDownloadProgress() {
		if (!issueReady) {
			if (rootLayout != null && rootLayout.findViewWithTag("downloadprogressbarview") != null) {
				if (progressView != null) {
					progressView.setVisibility(View.GONE);
					progressHidden = true;
				}
			}
		}
	}

	private void removeOverlays() {
		removeProgressView(false);
		this.removeLeftArrow();
		this.removeRightArrow();
	}

	/**
	 * Synchronized because PercentageUpdater and the cancel listener both call it. Passing true
	 * also cancels the download, and any failure there is logged.
	 */
	public synchronized void removeProgressView(boolean cancelDownload) {
		if (rootLayout != null && rootLayout.findViewWithTag("downloadprogressbarview") != null) {
			if (progressView != null) {
				progressView.setVisibility(View.GONE);
				progressView.setLayoutTransition(null);

				ViewGroup parent = (ViewGroup) progressView.getParent();
				if (parent != null) {
					parent.removeView(progressView);
				}

				rootLayout.removeView(progressView);
				progressView = null;
			}
		}

		if (cancelDownload) {
			try {
				PublicationManager.getInstance().cancelDownload();
			} catch (Throwable e) {
				DebugLog.logError("PDFViewController#removeProgressView", 4, e);
			}
		}
	}

	/**
	 * Does nothing once the current issue reports done. Otherwise it adds a progress view whose
	 * cancel button marks the issue ready and hidden, removes the view, cancels the download and
	 * tells the callback the user aborted.
	 */
	private void initProgressView() {
		try {
			if (PublicationManager.getInstance().getCurrentIssue() != null) {
				if (PublicationManager.getInstance().getCurrentIssue().isDone()) {
					issueReady = true;
				}
			}

			if (issueReady) {
				return;
			}

			progressView = new DownloadProgressView(getActivity().getApplicationContext());
			if (progressHidden) {
				progressView.setVisibility(View.GONE);
			}
			rootLayout.addView(progressView);
			progressView.setListner(new DownloadProgressView.CancelListener() {
				@Override
				public void onCancel(View view) {
					issueReady = true;
					progressHidden = true;
					removeProgressView(true);
					if (PublicationManager.getInstance().getIssueCallback() != null) {
						PublicationManager.getInstance().getIssueCallback().onAbortPressed();
					}
				}
			});
		} catch (Throwable e) {
			DebugLog.logError("PDFViewController#initProgressView", 4, e);
		}
	}

	/**
	 * Turning arrows back on also shows the download progress again and recomputes which arrows
	 * are visible.
	 */
	public void enableArrows() {
		arrowsEnabled = true;
		this.showDownloadProgress();
		this.updateArrows();
	}

	public void disableArrows() {
		arrowsEnabled = false;
		this.hideDownloadProgress();
		this.hideArrows();
	}

	public void showDownloadProgress() {
		if (!issueReady) {
			if (rootLayout != null && rootLayout.findViewWithTag("downloadprogressbarview") != null) {
				if (progressView != null) {
					progressView.setVisibility(View.VISIBLE);
					progressHidden = false;
				}
			}
		}
	}

	public void removeSearchResultView() {
		if (rootLayout != null && rootLayout.findViewWithTag("searchResultView") != null) {
			if (searchResultView != null) {
				searchResultView.setVisibility(View.GONE);
				searchResultView.setLayoutTransition(null);

				ViewGroup parent = (ViewGroup) searchResultView.getParent();
				if (parent != null) {
					parent.removeView(searchResultView);
				}

				rootLayout.removeView(searchResultView);
				searchResultView = null;
			}
		}
	}

	/** Lays the last search's results (SearchManager) over the pages, in place of earlier ones. */
	public void showSearchResults() {
		removeSearchResultView();
		searchResultView = new SearchResultView(getActivity());
		rootLayout.addView(searchResultView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	//For thumbnails
	public void showThumbnails(View anchor, RectF rect) {
		View thumbnailGridView = rootLayout.findViewWithTag("thumnailview");
		if (thumbnailGridView != null) {
			return;
		}

		final ThumbnailGridView thumbnailView = new ThumbnailGridView(getActivity().getBaseContext(), document);
		thumbnailView.setOnItemClickListener(new ThumbnailAdapter.ItemClickListener() {
			@Override
			public void onItemClick(ThumbnailAdapter<?> adapter, View view, int position, long id) {
				// When the issue is not fully cached, a tap closes the grid and reports
				// onLastPageOpened without changing the page. Otherwise it moves to the tapped
				// page, mapped to its spread in landscape, so position 5 gives item (5 + 1) / 2 =
				// 3.
				if (!PublicationManager.getInstance().isFromCacheFlag()) {
					if (PublicationManager.getInstance().getIssueCallback() != null) {
						PublicationManager.getInstance().getIssueCallback().onLastPageOpened();
					}
					rootLayout.removeView(thumbnailView);
				} else {
					if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						pagerView.setCurrentItem(position);
						rootLayout.removeView(thumbnailView);
					} else {
						pagerView.setCurrentItem((position + 1) / 2);
						rootLayout.removeView(thumbnailView);
					}
				}
			}
		});
		thumbnailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeThumbnailView();
			}
		});
		rootLayout.addView(thumbnailView);
	}

	/**
	 * May be called from a download thread; the update is posted to the UI thread and skipped once
	 * the activity is gone or finishing.
	 */
	public void updateProgress(String percentage) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			PercentageUpdater updater = new PercentageUpdater(percentage);
			getActivity().runOnUiThread(updater);
		}
	}

	/*
	 * Enable scrolling when touching edge of pager.
	 */
	public void checkEdgeScroll(int xCoord) {
		// A touch within 44 dp of either edge of the root layout pages backward or forward.
		int inPx = PublicationManager.getInstance().dpToPx(44);
		if (xCoord < inPx) {
			scrollPrevious();
		}

		if (xCoord > (rootLayout.getWidth() - inPx)) {
			scrollNext();
		}
	}

	private void scrollPrevious() {
		// Without a cached issue, no scroll happens; only onLastPageOpened is reported. Offsets
		// count pager items, so in landscape one step moves a whole spread.
		if (!PublicationManager.getInstance().isFromCacheFlag()) {
			if (PublicationManager.getInstance().getIssueCallback() != null) {
				PublicationManager.getInstance().getIssueCallback().onLastPageOpened();
			}
		} else {
			pagerView.setCurrentItem(getPageAt(-1), true);
		}
	}

	private void scrollNext() {
		if (!PublicationManager.getInstance().isFromCacheFlag()) {
			if (PublicationManager.getInstance().getIssueCallback() != null) {
				PublicationManager.getInstance().getIssueCallback().onLastPageOpened();
			}
		} else {
			pagerView.setCurrentItem(getPageAt(1), true);
		}
	}

	// Leftand Right arrors 
	private void addLeftArrow() {
		// The tag check keeps a second arrow from being added when initPager runs again.
		if (rootLayout.findViewWithTag("leftarrow") != null) {
			return;
		}
		LeftArrowView leftBlackView = new LeftArrowView(context);
		leftBlackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollPrevious();
			}
		});
		rootLayout.addView(leftBlackView);
	}

	private void removeLeftArrow() {
		if (rootLayout == null) {
			return;
		}
		LeftArrowView leftBlackView = (LeftArrowView) rootLayout.findViewWithTag("leftarrow");
		if (leftBlackView == null) {
			return;
		}

		rootLayout.removeView(leftBlackView);
	}

	private void addRightArrow() {
		if (rootLayout.findViewWithTag("rightarrow") != null) {
			return;
		}
		RightArrowView rightBlackView = new RightArrowView(context);
		rightBlackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollNext();
			}
		});
		rootLayout.addView(rightBlackView);
	}

	private void removeRightArrow() {
		if (rootLayout == null) {
			return;
		}
		RightArrowView rightBlackView = (RightArrowView) rootLayout.findViewWithTag("rightarrow");
		if (rightBlackView == null) {
			return;
		}

		rootLayout.removeView(rightBlackView);
	}

	private int getPageAt(int offset) {
		return pagerView.getCurrentItem() + offset;
	}

	/**
	 * The left arrow shows unless the pager is on item 0, and the right arrow shows unless it is
	 * on the last item. If the left arrow is missing, the method returns before it touches the
	 * right arrow.
	 */
	private void updateArrows() {

		if (rootLayout == null) {
			return;
		}

		if (!arrowsEnabled) {
			return;
		}

		LeftArrowView leftView = (LeftArrowView) rootLayout.findViewWithTag("leftarrow");
		if (leftView == null) {
			return;
		}
		if (getPageAt(0) > 0) {
			leftView.setVisibility(View.VISIBLE);
		} else {
			leftView.setVisibility(View.GONE);
		}

		RightArrowView rightView = (RightArrowView) rootLayout.findViewWithTag("rightarrow");
		if (rightView == null) {
			return;
		}
		if (getPageAt(0) < pagerAdapter.getCount() - 1) {
			rightView.setVisibility(View.VISIBLE);
		} else {
			rightView.setVisibility(View.GONE);
		}
	}

	private void hideArrows() {
		if (rootLayout == null) {
			return;
		}
		LeftArrowView leftView = (LeftArrowView) rootLayout.findViewWithTag("leftarrow");
		if (leftView != null) {
			leftView.setVisibility(View.GONE);
		}
		
		RightArrowView rightView = (RightArrowView) rootLayout.findViewWithTag("rightarrow");
		if (rightView != null) {
			rightView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks up the PdfView of the primary page by its tag and redraws it, and does nothing when no
	 * page is shown yet.
	 */
	public void invalidatePdfView() {	
		// a page may arrive before the pager has shown its first item
		if(pagerAdapter != null && pagerAdapter.getPrimaryItem() != null)
		{
		    PdfView pdfView = (PdfView)((ViewGroup) pagerAdapter.getPrimaryItem()).findViewWithTag("pdfview");

		    if(pdfView != null)
		    {
		      pdfView.invalidate();
		    }		    
		}
	}

	@Override
	public boolean canPlay(int pageNumber) {
		List<Integer> pageNumbers = getCurrentPages();
		for(int i=0; i< pageNumbers.size(); i++) {
			if(pageNumbers.get(i) == pageNumber)
				return true;
		}
		return false;
	}
	
	@Override
	public boolean isLocked(int pageNumber) {
		PdfView pdfView = getPdfView();
		return pdfView != null && pdfView.isPageLoaded();
	}

	//Implemented methods of the PlaybackCallback interface
	@Override
	public void onSmallWindowMode() {
		if (PublicationManager.getInstance().getIssueCallback() != null) 
		{
			PublicationManager.getInstance().getIssueCallback().onVideoStateChanged(ArchiveCallback.VideoPDIState.VideoPDIStateMinimized);
		}
	}

	@Override
	public void onFullScreenMode() {
		if (PublicationManager.getInstance().getIssueCallback() != null) 
		{
			PublicationManager.getInstance().getIssueCallback().onVideoStateChanged(ArchiveCallback.VideoPDIState.VideoPDIStateMaximized);
		}
	}

	@Override
	public void onNormalMode() {
		if (PublicationManager.getInstance().getIssueCallback() != null) 
		{
			PublicationManager.getInstance().getIssueCallback().onVideoStateChanged(ArchiveCallback.VideoPDIState.VideoPDIStateNormal);
		}
	}

	@Override
	public void onSmallWindowClosed() {
		if (PublicationManager.getInstance().getIssueCallback() != null) 
		{
			PublicationManager.getInstance().getIssueCallback().onVideoStateChanged(ArchiveCallback.VideoPDIState.VideoPDIStateClosed);
		}
	}
	
	private void refreshThumbnails(){
		try{
			if(rootLayout  == null)
			{
				return;
			}
			ThumbnailGridView thumbnailGridView = ((ThumbnailGridView)rootLayout.findViewWithTag("thumnailview"));
			if(thumbnailGridView != null){
				thumbnailGridView.refresh();
			}			
		}
		catch(Throwable ex)
		{
			Log.d(tag, ex.getMessage());
		}
	}

	// Class for controlling page transformations
	private class PageTransformer implements android.support.v4.view.ViewPager.PageTransformer {
		@Override
		public void transformPage(View pageView, float position) {
			int pageWidth = pageView.getWidth();

			if (position < -1) {
				// This page is way off-screen to the left.
			} else if (position <= 1) {
				
				if (videoPlayer != null && ((PdfPageLayout) pageView).getPdfView().isPageVisible(videoPlayer.getPlayIndex()) && !videoPlayer.isSmallWindow()) {									
					videoPlayer.getLayout().setTranslationX(pageWidth * position);
				}
			}
		}

	}

	// Load task
	private static class LoadTask extends AsyncTask<Void, Void, Issue> {

		private String loadingMessage = "Caricamento in corso .....";
		private final AtomicBoolean loadingFlag = loading;
		private final PDFViewController owner = instance;
		private String issueDate;
		private String issueName;
		private int pageNumber;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Issue doInBackground(Void... arg1) {
			return loadIssue();
		}

		@Override
		protected void onPostExecute(Issue result) {
			deliverIssue(result);
		}

		public LoadTask(String issueDate, String issueName, int pageNumber) {
			this.issueDate = issueDate;
			this.issueName = issueName;
			this.pageNumber = pageNumber;
		}

		/**
		 * Runs on a background thread. It returns null when loading fails or the publication
		 * manager has not started, and onIssueLoaded ignores null.
		 */
		protected Issue loadIssue() {
			Issue issue = null;
			try {
				if (PublicationManager.getInstance().getAtomicStarted().get()) {
					issue = PublicationManager.getInstance().loadIssueFromServer(issueDate, issueName, pageNumber);
				} else {
					Log.d("PDFController", "DEPublicationManager.getInstance().getInitDone().get() != true");
				}
			} catch (Throwable e) {
				DebugLog.logError("PDFViewController#LoadTask#doInBackground", 4, e);
			}
			return issue;
		}

		protected void deliverIssue(Issue anIssue) {
			if (loadingFlag.get() || owner != instance) {
				return;
			}

			if (instance != null) {
				instance.onIssueLoaded(anIssue);
			} else {
				Log.d("PDFController", "instance!= null");
			}
		}
	}

	/**
	 * Turns a selected pager item back into a zero-based page number: in landscape, item n maps to
	 * page 2n - 1, so item 2 gives page 3 and item 0 gives page 0.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int pageNumber) {
			int pageNum = pageNumber;
			int orientation = PDFViewController.getInstance().getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pageNum = pageNumber > 0 ? pageNumber * 2 - 1 : 0;
			}
			PDFViewController.getInstance().currentPage = pageNum;

			boolean activated = false;
			// Activates the page view whose getCurrentPage equals the pager position and
			// deactivates the rest. The page-change callback fires only when one of them matched,
			// but the visit is tracked either way.
			for(int i=0; i<PDFViewController.getInstance().pagerView.getChildCount(); i++) {
				PdfView pdfView = (PdfView)((RelativeLayout)PDFViewController.getInstance().pagerView.getChildAt(i)).findViewWithTag("pdfview");	
				if(pdfView.getCurrentPage() != pageNumber) {
					pdfView.deactivate();
				} else {
					activated = true;
					pdfView.activate();
				}
			}
			
			PDFViewController.getInstance().updateArrows();
			if (PublicationManager.getInstance().getIssueCallback() != null && activated) {
				PublicationManager.getInstance().getIssueCallback().onPageChanged(PDFViewController.getInstance().currentPage + 1);
			}

			PublicationManager.getInstance().trackPageVisited(PDFViewController.getInstance().currentPage);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Pushes a download percentage into the static progress view on the UI thread. Only the exact
	 * string "100" removes the view, without cancelling the download.
	 */
	private static class PercentageUpdater implements Runnable {
		private String percentage = "";

		PercentageUpdater(String percentage) {
			this.percentage = percentage;
		}

		@Override
		public void run() {
			try {
				if (progressView != null) {
					progressView.setNewPercentage(percentage);
					if (percentage.equals("100")) {
						getInstance().removeProgressView(false);
					}
				}
			} catch (Throwable e) {
				DebugLog.logError("PDFViewController#OnUpdatePercentage", 4, e);
			}
		}
	}
}
