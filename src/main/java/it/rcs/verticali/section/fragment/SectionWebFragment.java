package it.rcs.verticali.section.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.belnodex.platform.PlatformState;
import com.belnodex.platform.broadcastreceiver.ActivityConnectorReceiver;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.callback3.StorageManager;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.cor.state.RenderState;
import com.belnodex.platform.fragment.ContentFragment;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.IBelnoDexUrl;
import com.belnodex.platform.model.dto.structure.section.SectionDto;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.net.receiver.AdvRequestReceiver;
import com.belnodex.platform.net.receiver.CampaignLaunchReceiver;
import com.belnodex.platform.util.UrlStringUtils;

import it.rcs.verticali.ads.AdCloseListener;
import it.rcs.verticali.ads.AdDialogFragment;
import it.rcs.verticali.ads.DfpManager;
import it.rcs.verticali.analytics.AnalyticsTracker;
import it.rcs.verticali.application.BookmarkManager;
import it.rcs.verticali.application.VerticaliDEApplication;
import it.rcs.verticali.jsbridge.BaseJsBridge;
import it.rcs.verticali.receiver.BookmarkReceiver;
import it.rcs.verticali.toolbar.ToolbarStyler;
import it.rcs.verticali.util.UrlUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionWebFragment extends ContentFragment {

    protected HttpRequestManager networkManager;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment; work handed over in handleUrl runs there after handleUrl returns.
     */
    private Handler handler = new Handler();
    private StorageManager credentialsManager;
    private LogManager logManager;

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String SECTION_INDEX = "sectionIndex";
    // index of this section inside platform state
    private int sectionIndex;

    public static String TAG2 = SectionWebFragment.class.getName();

    // for refresh of webview
    private BroadcastReceiver refreshReceiver = new WebViewRefreshReceiver();

    /**
     * Banner from the latest frame1 load; the load listener reads this field when it fires and
     * hands it to the dialog.
     */
    private PublisherAdView adView;

    /**
     * Arguments go in a Bundle so they come back when the system recreates the fragment; the
     * index, e.g. 2 for the third section, is what onMemoryLevel later compares.
     */
    public static SectionWebFragment newInstance(final IBelnoDexUrl url, final boolean resolvePath, final int index, final boolean startDisallowTouch) {
        final Bundle content = new Bundle();
        content.putInt(SECTION_INDEX, index);
        content.putSerializable("webUrl", url);
        content.putBoolean("resolve_path", resolvePath);
        content.putBoolean("start_disallow_touch", startDisallowTouch);
        final SectionWebFragment fragment = new SectionWebFragment();
        fragment.setArguments(content);
        return fragment;
    }

    /**
     * Every section fragment registers its own copy, so each sees every completed section and must
     * filter by its own index.
     */
    private ActivityConnectorReceiver sectionReceiver = new ActivityConnectorReceiver() {

        @Override
        public void onLocalMethodInvoked(final String activityConnectorId, final ArrayList<String> parameters) {
            bridge.runScript(activityConnectorId);
        }

        @Override
        public void onSectionCompleted(RenderState state) {
            // Example: this fragment holds index 2; a section that PlatformState places at index 2
            // completes with 0 pages, so onMemoryLevel(2) reloads; index 1, or any page count
            // above 0, leaves this fragment alone.
            if (state.getPageCount() == 0) {
                final SectionDto currentSection = state.getSection();
                final String getId = currentSection.getId();
                PlatformState state2 = PlatformState.getInstance();
                int index = state2.indexOfSection(getId);
                onMemoryLevel(index);
            }
        }

        @Override
        public void onCorReport(RenderState state) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregistering in onStop, so a fragment started again registers again.
        final Activity activity = getActivity();
        // System-wide, not local: the permission argument admits only senders holding
        // ACTIVITY_CONNECTOR_PERMISSION, and the null handler delivers on the main thread.
        activity.registerReceiver(sectionReceiver, new IntentFilter("belnoDexPlatformActivityConnectorCompletedSectionIntentAction"), AppConstants.Permissions.ACTIVITY_CONNECTOR_PERMISSION, null);
        LocalBroadcastManager.getInstance(activity).registerReceiver(bookmarkListener, new IntentFilter("verticaliDeBookmarkIntentAction"));

        // One filter with both actions, so a single registration receives refresh and reset.
        final IntentFilter advIntentFilter = new IntentFilter("belnoDexPlatformAdvRequestRefreshIntentAction");
        advIntentFilter.addAction("belnoDexPlatformAdvRequestResetIntentAction");
        LocalBroadcastManager.getInstance(activity).registerReceiver(advRequestListener, advIntentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for an instance not made by newInstance, and this line then
        // throws.
        sectionIndex = getArguments().getInt(SectionWebFragment.SECTION_INDEX);
        // Each name is looked up in the platform activity's registry and cast; a component of
        // another type throws ClassCastException here, at creation.
        logManager = (LogManager) getPlatformActivity().lookup("belnoDexPlatformLogManager");
        networkManager = (HttpRequestManager) getPlatformActivity().lookup("belnoDexPlatformNetworkManager");
        credentialsManager = (StorageManager) getPlatformActivity().lookup("belnoDexPlatformStoreCredentialsManager");
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bookmarkListener);
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver not
        // registered, so this list must match onStart exactly.
        getActivity().unregisterReceiver(sectionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(advRequestListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both actions reach one receiver so it can match a NEEDS_REFRESH with a later REFRESH;
        // broadcasts sent while paused never reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("ACTION_WEBVIEW_NEEDS_REFRESH"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("ACTION_WEBVIEW_REFRESH"));
    }

    @Override
    public void onPause() {
        // LocalBroadcastManager drops every filter of this receiver in one call, so both actions
        // from onResume are removed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(campaignListener);
    }

    @Override
    public void onVisibilityChanged(final boolean isVisible) {
        super.onVisibilityChanged(isVisible);

        // Checked on every change, shown or hidden; tracking is injected only when the section
        // becomes visible.
        if (isCachedFileAvailable()) {
            removeDialogView();
        }

        if (isVisible) {
            injectTracking();
        }
    }

    /**
     * Reads ad_type and ad_position from the URL's query; a missing ad_type is null and takes the
     * else branch. Example: ad_type=box&ad_position=top makes the page run setADV("<tag>", "top");
     * without ad_position only the tag is passed.
     */
    protected void loadAd(final String url) {
        Map<String, String> params = UrlStringUtils.extractQueryParams(url);
        String providerType = params.get("ad_type");
        String position = params.get("ad_position");

        if ("frame1".equals(providerType)) {
            DfpManager dfpManager = (DfpManager) VerticaliDEApplication.getInstance().getManagers().getManager("googleDFPManager");
            // The callback runs later, so the dialog, the open notice and tracking happen only
            // once the banner loads; closing the dialog tells the page through notifyCloseFrame1.
            adView = dfpManager.loadBanner("MAG_OGGI", "frame1", new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    NavigationManager navigationManager = (NavigationManager) VerticaliDEApplication.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager");
                    AdDialogFragment adDialogFragment = new AdDialogFragment();
                    adDialogFragment.setCloseListener(new AdCloseListener() {
                        @Override
                        public void onClose() {
                            bridge.runScript("notifyCloseFrame1();");
                        }
                    });
                    adDialogFragment.setAdView(adView);
                    navigationManager.showDialog(adDialogFragment, "frame1", getActivity());
                    bridge.runScript("notifyOpenFrame1();");
                    AnalyticsTracker analytics = (AnalyticsTracker) VerticaliDEApplication.getInstance().getManagers().getManager("omnitureTracker");
                    analytics.trackPopupAd(providerType);
                }
            });

        } else {

            String provider = "MAG_OGGI";

            DfpManager dfpManager = (DfpManager) VerticaliDEApplication.getInstance().getManagers().getManager("googleDFPManager");

            String call = dfpManager.buildGptTag(provider, providerType, position);

            // A null tag means nothing is sent to the page and nothing is tracked.
            if (call != null) {
                if (position != null) {
                    // JSONObject.quote wraps the value in double quotes and escapes quotes,
                    // backslashes and control characters, so it arrives in the page as an intact
                    // string literal.
                    String script = "setADV(" + JSONObject.quote(call) + ", " + JSONObject.quote(position) + ");";
                    logManager.log("TAG_ADV", script);
                    // With no bridge, both the script and the tracking call are skipped.
                    if (bridge != null) {
                        bridge.runScript(script);
                        AnalyticsTracker analytics = (AnalyticsTracker) VerticaliDEApplication.getInstance().getManagers().getManager("omnitureTracker");
                        analytics.trackPopupAd(providerType);
                    }
                } else {
                    String script = "setADV(" + JSONObject.quote(call) + ");";
                    logManager.log("TAG_ADV", script);
                    if (bridge != null) {
                        bridge.runScript(script);
                        AnalyticsTracker analytics = (AnalyticsTracker) VerticaliDEApplication.getInstance().getManagers().getManager("omnitureTracker");
                        analytics.trackPopupAd(providerType);
                    }
                }
            }

        }
    }

    /**
     * Values the page lists in initializeContext data, matched without regard to case, so
     * Bookmarks also counts.
     */
    private static final String BOOKMARK_TYPE = "bookmarks";
    private static final String TOPBAR_TYPE = "topbar";

    @Override
    public boolean handleUrl(String url) {
        url = UrlUtils.cleanUrl(url);
        if (url.startsWith("platformde://requestCampain")) {
            // campaign requests fall through to the default handling
        } else if (url.startsWith("platformde://requestADV")) {
            final String u = url;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Network is checked when the post runs; without a connection the request is
                    // dropped, not retried.
                    if (NetworkUtils.isNetworkAvailable(VerticaliDEApplication.getInstance().getApplicationContext())) {
                        loadAd(u);
                    }
                }
            });
            return true;
        } else {
            if (url.startsWith("platformde://initializeContext?data=")) {
                final String param = url;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initializeContext(param);
                    }
                });
                return true;

            }
        }
        return super.handleUrl(url);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page's "Android" object is the app's bridge.
        bridge.setJsBridge(new BaseJsBridge(webView));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // imposto il layer type della webview
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Registered here and unregistered in onDestroyView, so campaign launches are heard for
        // the life of each view, a view made again from the back stack included, rather than only
        // while the fragment is started.
        final IntentFilter filter = new IntentFilter("belnoDexPlatformCampaignLaunchIntentAction");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(campaignListener, filter);
    }

    /**
     * Re-sends only bookmark data by building the same URL the page would send and calling
     * initializeContext directly, without the handler; does nothing with no platform activity
     * attached.
     */
    private void refreshBookmarks() {
        if (getPlatformActivity() != null) {
            LogManager logManager = (LogManager) getPlatformActivity().lookup("belnoDexPlatformLogManager");
            logManager.log("TAG_PRODUCT", "UPDATE BOOKMARK");
            initializeContext("platformde://initializeContext?data=" + BOOKMARK_TYPE);
        }
    }

    /**
     * Strips the prefix, splits on commas and adds one JSON key per known value; unknown values
     * are skipped and a repeat rewrites its key. Example: data=topbar,foo gives {"topbar":{...}},
     * and empty data gives {}.
     */
    private void initializeContext(String param) {
        String REQ = "platformde://initializeContext?data=";
        param = param.replace(REQ, "");
        String[] paramsRequest = param.split(",");
        JSONObject root = new JSONObject();
        for (String paramValue : paramsRequest) {
            if(BOOKMARK_TYPE.equalsIgnoreCase(paramValue)) {
                logManager.log("TAG_PRODUCT", "INITIALIZING CONTEXT FOR BOOKMARK");
                // A JSONException here is logged and the bookmarks key left out; the loop goes on
                // with the other values.
                try {
                    VerticaliDEApplication verticaliDEApplication = VerticaliDEApplication.getInstance();
                    BookmarkManager bookmarkManager = (BookmarkManager) verticaliDEApplication.getManagers().getManager("verticaliDeBookmarkManager");
                    root.put("bookmarks", bookmarkManager.toJson());
                } catch (JSONException e) {
                    logManager.log("TAG_PRODUCT", e);
                }
            }
            if(TOPBAR_TYPE.equalsIgnoreCase(paramValue)) {
                JSONObject topbar = new JSONObject();
                try {
                    // The topbar height is taken from ToolbarStyler.currentStyle.
                    topbar.put("height", ToolbarStyler.currentStyle);
                    root.put("topbar", topbar);
                } catch (JSONException e) {
                    logManager.log("TAG_PRODUCT", e);
                }
            }
        }
        String json = root.toString();
        json = NetworkUtils.encode(json);
        // Without a bridge the context is built and then dropped.
        if (bridge != null) {
            bridge.runScript("contextInitialized(\"" + json + "\");");
        }
    }

    /**
     * Refresh runs advRefresh() in the page; reset is only logged.
     */
    private AdvRequestReceiver advRequestListener = new AdvRequestReceiver() {
        @Override
        public void onRefreshRequested() {
            Logger.log(TAG2, "onAdvRequestRefresh");
            bridge.runScript("advRefresh();");
        }

        @Override
        public void onResetRequested() {
            Logger.log(TAG2, "onAdvRequestReset");
        }
    };

    private CampaignLaunchReceiver campaignListener = new CampaignLaunchReceiver() {

        @Override
        public void onCampaignLaunch() {
            Logger.log(TAG2, "onCampaignLaunch");
            bridge.runScript("launchCampaign();");
        }
    };

    /**
     * Each bookmark action broadcast re-sends the bookmarks to the page through refreshBookmarks.
     */
    private BookmarkReceiver bookmarkListener = new BookmarkReceiver() {

        @Override
        public void onBookmarkAction() {
            refreshBookmarks();
        }
    };

    @Override
    public void onMemoryLevel(final int level) {
        if (sectionIndex == level) {
            loadUrl();
        }
    }

    /**
     * NEEDS_REFRESH only marks the view stale; a later REFRESH runs updateView() once and clears
     * the mark. Example: NEEDS, NEEDS, REFRESH, REFRESH gives one updateView() and then one
     * already-refreshed log line; other actions are ignored.
     */
    public class WebViewRefreshReceiver extends BroadcastReceiver {

        private boolean refreshPending = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_WEBVIEW_NEEDS_REFRESH")) {
                Logger.log("NLC", "WebView needs refresh");
                refreshPending = true;
            } else if (intent.getAction().equals("ACTION_WEBVIEW_REFRESH")) {
                if (refreshPending) {
                    refreshPending = false;
                    Logger.log("NLC", "Refreshing WebView");
                    bridge.runScript("updateView();");
                } else {
                    Logger.log("NLC", "WebView is already refreshed");
                }
            }
        }
    }

}
