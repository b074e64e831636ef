/*
 * Shows a full-screen splash with a progress bar while the app configuration downloads, then tries
 * to show an intro interstitial before handing control back. Download broadcasts advance the bar
 * in sixths of its width; the configuration-success broadcast fills the bar and starts a 7 second
 * timeout. loadIntroAd requests the interstitial, and a load failure, no placement, the timeout or
 * closing the ad calls introCallback.onFinished. A loaded ad is shown only if the timeout has not
 * fired. The owner must call setIntroCallback before any of these can happen.
 */
package it.rcs.verticali.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.belnodex.platform.broadcastreceiver.ConfigurationStatusReceiver;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.fragment.base.BaseFragment;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.net.receiver.DownloadReceiver;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.webview.WebViewController;

import it.rcs.oggi.R;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.analytics.AnalyticsTracker;

public class SplashDialogFragment extends BaseFragment {

    public interface IntroCallback {
        void onFinished();
    }

    /*
     * il nome della classe
     */
    public final static String TAG = SplashDialogFragment.class.getName();
    /**
     * Number of configuration downloads finished; each one fills one step of the bar.
     */
    private int completedDownloads;
    /**
     * One sixth of the measured bar width, set on first draw; 0 until then.
     */
    private int stepWidth;
    private ProgressBar progressBar;
    private int barWidth;
    private Handler timeoutHandler;
    /**
     * Set by the timeout runnable. Once it is true, a late ad load is not shown and a late failure
     * does not call onFinished again.
     */
    private boolean timedOut;
    private IntroCallback introCallback;
    /**
     * When true, dismissing the dialog ends the whole process.
     */
    private boolean exitOnDismiss;

    private PublisherInterstitialAd interstitialAd;

    /*
     * il receiver del download
     */
    private DownloadReceiver downloadReceiver = new DownloadReceiver() {

	@Override
	public void onDownloadStarted(String requestId, String fileName, int totalBytes) {
	    logManager.log("DOWNLOAD_TAG_CONFIGURATION", "onDownloadFileStarted " + requestId + ", " + fileName + ", " + totalBytes);

	}

	@Override
	public void onDownloadFinished(String requestId, String filePath) {
	    logManager.log("DOWNLOAD_TAG_CONFIGURATION", "onDownloadFileFinished " + requestId + ", " + filePath);
	    // Only requests with this id, compared ignoring case, count as configuration downloads.
	    if ("DOWNLOAD_TAG_CONFIGURATION".equalsIgnoreCase(requestId)) {
		completedDownloads++;
	    }

	}

	@Override
	public void onDownloadFailed(String requestId, String filePath, String errorCode) {
	    logManager.log("DOWNLOAD_TAG_CONFIGURATION", "onDownloadFileFinishedWithError " + requestId + ", " + filePath + ", " + errorCode);
	}

	@Override
	public void onDownloadProgress(String requestId, String filePath, int bytesReceived, float progress) {
	    logManager.log("DOWNLOAD_TAG_CONFIGURATION", "onDownloadFileProgress " + requestId + ", " + filePath + ", " + bytesReceived + ", " + progress);
	    if ("DOWNLOAD_TAG_CONFIGURATION".equalsIgnoreCase(requestId)) {
		// The bar shows the finished downloads plus the current fraction of one step. With a 600
		// px bar stepWidth is 100, so two finished downloads and progress 0.5 give 250.
		progressBar.setProgress((int)(completedDownloads * stepWidth + stepWidth * progress));
		progressBar.setSecondaryProgress((int)(completedDownloads * stepWidth + stepWidth * progress));
	    }
	}
    };

    private ConfigurationStatusReceiver configurationReceiver = new ConfigurationStatusReceiver() {

	@Override
	public void onConfigurationSuccess() {
	    // Scrivo al 100%, non so dove il download si è fermato
	    progressBar.setProgress(barWidth);
	    progressBar.setSecondaryProgress(barWidth);

	    Logger.log(SplashDialogFragment.class.getName(), "Warning: configuration completed, but ADV has not yet loaded. Starting timeout handler");

	    // Started only on configuration success, so the timeout counts from that moment;
	    // onAdLoaded and onAdFailedToLoad remove it. When it fires, timedOut is set before
	    // onFinished, so a later ad callback cannot show the ad.
	    timeoutHandler.postDelayed(new Runnable() {
		@Override
		public void run() {
		    Logger.log(SplashDialogFragment.class.getName(), "ADV Intro Page timed out");
		    timedOut = true;
		    introCallback.onFinished();
		}
	    }, 7000);
	}

	@Override
	public void onConfigurationFailed(String failedAssets) {
	}

	@Override
	public void onConfigurationFailedWithCode(int code) {
	    // NO IMPL
	}

	@Override
	public void onAppUiAvailable() {
	    // NO IMPL
	}
    };

    /**
     * Looked up in onCreate; the download receiver logs through it, so it must be set before
     * onResume registers that receiver.
     */
    protected LogManager logManager;

    /**
     * Factory Method di riferimento per la costruzione della classe
     * 
     * @return una nuova istanza di SplashDialogFragment
     */
    public static SplashDialogFragment newInstance() {
	SplashDialogFragment instance = new SplashDialogFragment();
	return instance;
    }

    /* [LIFECYCLE] */

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Created in onCreate on the main thread, so the timeout runnable also runs there.
	timeoutHandler = new Handler();
	timedOut = false;

	// Style 0 is STYLE_NORMAL, and the fullscreen theme hides both the title bar and the status
	// bar.
	setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

	logManager = (LogManager) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View ret = inflater.inflate(R.layout.dfp_dialog_splash_screen, container, false);

	ret.findViewById(R.id.tv_info).setVisibility(View.INVISIBLE);
	progressBar = (ProgressBar) ret.findViewById(R.id.pb_loading_file_bar);

	// calcolo della larghezza della progress bar
	progressBar.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
	    @Override
	    public boolean onPreDraw() {
		// The width is known only once the bar has been measured, so max and step are set on the
		// first pre-draw, and the listener then removes itself so it runs once. Progress updates
		// that arrive earlier use stepWidth 0.
		barWidth = progressBar.getMeasuredWidth();
		progressBar.setMax(barWidth);
		stepWidth = barWidth / 6;
		progressBar.getViewTreeObserver().removeOnPreDrawListener(this);
		return true;
	    }
	});
	progressBar.setProgress(0);
	progressBar.setSecondaryProgress(0);
	// requestFeature has to be called before the window content is set, and DialogFragment sets
	// that content after onCreateView returns.
	this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

	return ret;
    }

    @Override
    public void onResume() {
	super.onResume();

	// Registered on resume and removed on pause, so broadcasts sent while the fragment is paused
	// are missed. One receiver object handles all four download actions.
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("belnoDexPlatformDownloadFileFinishedIntentAction"));
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("belnoDexPlatformDownloadFileProgressIntentAction"));
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("belnoDexPlatformDownloadFileStartedIntentAction"));
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, new IntentFilter("belnoDexPlatformDownloadFileFinishedWithErrorsIntentAction"));
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(configurationReceiver, new IntentFilter("belnoDexPlatformConfigurationStatusIntentAction"));

	// Cookie syncing runs only while the fragment is resumed.
	CookieSyncManager.getInstance().startSync();

    }

    @Override
    public void onPause() {
	super.onPause();

	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(configurationReceiver);
	CookieSyncManager.getInstance().stopSync();

    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);
	// createInstance must run before the getInstance calls in onResume and onPause.
	CookieSyncManager.createInstance(activity);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	if (NetworkUtils.isOnline(getActivity())) {
	    CookieManager.getInstance().setAcceptCookie(true);
	}
    }

    @Override
    public void onDetach() {
	super.onDetach();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
	// System.exit ends the process before the superclass handles the dismissal.
	if (exitOnDismiss) {
	    System.exit(0);
	}
	super.onDismiss(dialog);
    }

    public void setExitOnDismiss(boolean mustExit) {
	exitOnDismiss = mustExit;
    }

    public void setIntroCallback(IntroCallback callback) {
	introCallback = callback;
    }

    /**
     * Requires setIntroCallback first, because every exit path calls introCallback without a null
     * check. If the DfpManager registered as googleDFPManager has no placement loaded for MAG_OGGI
     * and position1, the interstitial is null and the splash finishes at once.
     */
    public void loadIntroAd() {
	DfpManager manager = ((DfpManager) VerticaliDEApplication.getInstance().getManagers().getManager("googleDFPManager"));

	interstitialAd = manager.loadInterstitial("MAG_OGGI","position1", new AdListener() {
	    @Override
	    public void onAdLoaded() {
		// If the timeout already fired, the splash has finished and the loaded ad is not shown.
		if(!timedOut) {
		    // Cancels the pending timeout so it cannot finish the splash while the ad is on
		    // screen.
		    timeoutHandler.removeCallbacksAndMessages(null);
		    super.onAdLoaded();
		    Logger.log(SplashDialogFragment.class.getName(), "Intro page loaded. Showing intro page...");
		    ((AnalyticsTracker)VerticaliDEApplication.getInstance().getManagers().getManager("omnitureTracker")).trackPopupAd("position1");
			((NavigationManager)((AppContext)getActivity().getApplication()).getComponentRegistry().getComponent("belnoDexPlatformNavigationManager")).pushListener(getActivity(), new NavigationManager.NavigationListener() {

				@Override
				public void onSectionUpdated(RenderState targetState, boolean firstStage) {

				}

				@Override
				public void onEvent(WebViewController webView) {

				}

				@Override
				public <TEvent extends com.belnodex.platform.callback3.BaseEvent> void onGenericEvent(
						TEvent event) {

				}

				@Override
				public void onAlternateEvent(
						WebViewController webView) {

				}

				@Override
				public boolean onCustomAction(String action) {
					return false;
				}

				@Override
				public void onForeground() {

				}

				@Override
				public void onBackground() {

				}
			});
		    // Once the ad is shown, onFinished is reached through onAdClosed.
		    interstitialAd.show();
		}

	    }

	    @Override
	    public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		// Removed before the timedOut check so a pending timeout cannot call onFinished a second
		// time after this failure.
		timeoutHandler.removeCallbacksAndMessages(null);
		Logger.log(SplashDialogFragment.class.getName(), "Intro page loading failed with error " + errorCode);
		if (!timedOut) {
		    introCallback.onFinished();
		}
	    }

	    @Override
	    public void onAdClosed() {
		super.onAdClosed();
		Logger.log(SplashDialogFragment.class.getName(), "Intro page closed");
		// Always finishes here: an ad can close only after being shown, and it is shown only
		// before the timeout fires.
		introCallback.onFinished();
	    }
	});

	// A null ad means no placement for MAG_OGGI and position1 on this device type, so the splash
	// finishes at once and any pending timeout is dropped.
	if(interstitialAd == null) {
	    timeoutHandler.removeCallbacksAndMessages(null);
	    introCallback.onFinished();
	}
    }
}
