package com.belnodex.platform.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import it.rcs.oggi.R;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.fragment.base.AbstractFragment;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.IBelnoDexUrl;
import com.belnodex.platform.ui.TouchableMyWebView;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.webview.CustomWebViewClient;
import com.belnodex.platform.webview.JsBridge;
import com.belnodex.platform.webview.JsBridgeImpl;
import com.belnodex.platform.webview.UrlHandler;
import com.belnodex.platform.webview.WebViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives URL callbacks as UrlHandler, page events as PageListener, and show/hide changes as
 * VisibilityListener, all routed to the same bridge.
 */
public class ContentFragment extends AbstractFragment implements UrlHandler, CustomWebViewClient.PageListener, VisibilityListener {
    public static String TAG = ContentFragment.class.getName();

    protected TouchableMyWebView webView;
    protected WebViewController bridge;
    private NavigationManager navigationManager;

    /**
     * Set in onPageStart and read in onPageFinish to log how long the load took.
     */
    private long pageStartTime;
    /**
     * True once an error is reported for the current page; it keeps the overlay container in place
     * and is cleared again on the next page start.
     */
    private boolean hasError = false;
    private IBelnoDexUrl url;
    private boolean resolvePath;
    private View rootView;
    private ViewGroup dialogContainer;
    private SharePreferencesHandler sharePreferencesHandler = new SharePreferencesHandler();
    /**
     * Set when tracking is requested before the bridge exists; onPageFinish then injects it once.
     */
    private boolean pendingTracking = false;
    /**
     * The last URL tracking was injected for, so a page finishing twice under the same URL is
     * tracked only once.
     */
    private String lastUrl;

    /**
     * These argument keys must match the ones onCreate and onCreateView read, so the fragment has
     * to be built here; touch interception always starts disallowed.
     */
    public static ContentFragment newInstance(IBelnoDexUrl url, boolean resolvePath) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("webUrl", url);
        arguments.putBoolean("resolve_path", resolvePath);
        arguments.putBoolean("start_disallow_touch", true);
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only runs after onCreateView, since it needs rootView and dialogContainer; when the page
     * reported an error the overlay is left showing.
     */
    protected void removeDialogView() {
        if (!hasError) {
            Logger.debug("TAG_WEB", "NOT ERROR");
            ((ViewGroup) rootView).removeView(dialogContainer);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because onCreateView has already set webView by this point, and before
        // onStart and onResume, which use the bridge.
        bridge = new WebViewController(getActivity(), webView, this,
                new JsBridgeImpl(webView), resolvePath);
        bridge.setListener(this);
        loadUrl();

    }

    @Override
    public void onCreate(Bundle args) {
        // Arguments are read before super.onCreate, and getArguments() is null unless the fragment
        // came from newInstance.
        url = (IBelnoDexUrl) getArguments().getSerializable("webUrl");
        resolvePath = getArguments().getBoolean("resolve_path");
        navigationManager = ((NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager"));
        super.onCreate(args);
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.fragment_webview, container, false);
        // The empty listener makes the root clickable, so taps on blank areas stop at this view
        // instead of reaching views beneath it.
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {}
        });

        webView = (TouchableMyWebView) rootView.findViewById(R.id.webView1);
        webView.setRequestDisallowInterceptTouchEvent(getArguments().getBoolean("start_disallow_touch"));
        dialogContainer = (ViewGroup) rootView.findViewById(R.id.vg_dialog);

        return rootView;
    }

    @Override
    public void onVisibilityChanged(boolean becameVisible) {
        // Showing resumes the bridge and posts it to the top listener again, as onStart does;
        // hiding only pauses it.
        if (becameVisible) {
            bridge.onResume();
            ((NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager")).postEventToTopListener(bridge);
        } else {
            bridge.onPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Safe to call because the bridge is built in onActivityCreated, which comes before the
        // first pause or resume.
        bridge.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager")).postEventToTopListener(bridge);
    }

    @Override
    public void onResourceLoad(WebView webView, String oldUrl) {
    }

    @Override
    public boolean handleUrl(final String urlString) {
        // Custom actions registered with the navigation manager are tried first and take priority
        // over every built-in route.
        if (navigationManager.dispatchCustomAction(urlString)) {
            return true;
        }

        // Unlike most branches below, this one matches the prefix with startsWith rather than
        // contains.
        if (urlString.startsWith("platformde://sharePreferences")) {
            new Handler().post(new Runnable() {
                public void run() {
                    // The returned Bundle always feeds callbackSharePreferences back to the page;
                    // when it also holds callbackSharePreferencesNotify, that script is run here
                    // and broadcast so other editions receive it.
                    Bundle jsContentFragment = sharePreferencesHandler.handleSharePreferences(urlString);
                    String script =  jsContentFragment.getString("callbackSharePreferences");

                    bridge.runScript(script);

                    if (jsContentFragment.containsKey("callbackSharePreferencesNotify")){
                        Logger.debug("TAG_FRONT_END", "notify js callbackSharePreferencesNotify");
                        String scriptSP = jsContentFragment.getString("callbackSharePreferencesNotify");
                        bridge.runScript(scriptSP);
                        PlatformBroadcaster platformBroadcaster = new PlatformBroadcaster(getActivity());
                        platformBroadcaster.broadcastLocalEditionMethod(scriptSP, (ArrayList) null);
                    }
                }
            });
            return true;
        }

        if (urlString.startsWith("platformde://structure")) {
            new Handler().post(new Runnable() {
                public void run() {
                    String section = urlString.replace("platformde://structure/", "");
                    getPlatformActivity().select(section);
                }
            });
            return true;
        }

        if (urlString.contains("platformde://video/loop")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bridge.JSretrieveVideoUrl(true, new JsBridge.VideoUrlListener() {});
                }
            });
            return true;
        }

        if (urlString.contains("platformde://video/")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bridge.JSretrieveVideoUrl(false, new JsBridge.VideoUrlListener() {});
                }
            });
            return true;
        }

        if (urlString.contains("platformde://getUdid")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later, when the fragment may already be detached, so it
                    // stops if there is no activity to read the UDID from.
                    if (getActivity() == null)
                        return;

                    bridge.JSsetUDID(DeviceUtils.getUdid(getActivity()));
                }
            });
            return true;
        }

        if (urlString.contains("platformde://login/logindone")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // On API 19 and later the page's parseGetVars() result is read through
                    // evaluateLoginResult; older versions run a script that passes it back through
                    // Android.JSgetLoginResult.
                    if (Build.VERSION.SDK_INT >= 19) {
                        bridge.evaluateLoginResult("parseGetVars()");
                    } else {
                        bridge.runScript("Android.JSgetLoginResult(parseGetVars())");
                    }
                }
            });
            return true;
        }

        if (urlString.contains("platformde://registration/done")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 19) {
                        bridge.evaluateRegistrationResult("parseGetVars()");
                    } else {
                        bridge.runScript("Android.JSgetRegistrationDoneResult(parseGetVars())");
                    }
                }
            });
            return true;
        }

        if (urlString.contains("platformde://mailsharing")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    List<String> segments = Uri.parse(urlString).getPathSegments();
                    String messageBody = segments.size() > 0 ? segments.get(0) : "";
                    String subject = segments.size() > 1 ? segments.get(1) : "";
                    String recipient = segments.size() > 2 ? segments.get(2) : "";

                    bridge.runScript("Android.JSsendMailSharing('" + WebFragment.jsEscape(recipient) + "', '" + WebFragment.jsEscape(subject) + "', getMailBody('" + WebFragment.jsEscape(messageBody) + "'))");
                }
            });
            return true;
        }

        if (urlString.contains("platformde://selfcaremail")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    bridge.runScript("Android.JSsendSelfcareMail(parseGetSelfcareVars())");
                }
            });
            return true;
        }

        if (urlString.contains("platformde://opensection")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    String section = urlString.replace("platformde://opensection/", "");
                    getPlatformActivity().openSection(section);
                }
            });
            return true;
        }

        if (urlString.contains("platformde://closesection")) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getPlatformActivity().clear();
                }
            });
            return true;
        }

        return urlString.startsWith("platformde://");
    }

    @Override
    public void onPageFinish(WebView view, String url) {
        Logger.debug("TAG_WEB", "PAGE DISPLAYED SUCCESSFULLY IN " + (System.currentTimeMillis() - pageStartTime) + ", " + url);
        removeDialogView();
        // Tracking runs when it was queued earlier or the URL is a known newspaper, but never
        // twice in a row for the same URL; pendingTracking is cleared only when tracking actually
        // runs.
        if ((pendingTracking || AppConstants.NewspaperFilter.isKnownNewspaper(url))
                && !url.equals(lastUrl)) {
            lastUrl = url;
            injectTracking();
            pendingTracking = false;
        }
    }

    @Override
    public void onPageStart(WebView view, String url, Bitmap favicon) {
        // Resetting here means an error on an earlier page does not keep the overlay on this one.
        hasError = false;
        pageStartTime = System.currentTimeMillis();
        Logger.debug("TAG_WEB", "PAGE STARTED AT " + pageStartTime + ", " + url);
    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error("TAG_WEB", "PAGE RECEIVED ERROR " + errorCode + ", " + description + ", AT " + System.currentTimeMillis() + ", " + failingUrl);
        // onPageFinish still runs after this, but with the flag set it leaves the overlay in
        // place.
        hasError = true;
    }

    @Override
    public void onReset() {
        removeDialogView();
    }

    public void onMemoryLevel(int level) {
    }

    /**
     * Requires the bridge, so it can only be called from onActivityCreated onward.
     */
    public void loadUrl() {
        bridge.loadUrl(url);
    }

    public boolean isCachedFileAvailable() {
        if (url.isLocal()) {
            File file = new File(Uri.parse(url.getUrl()).getPath());
            return file.exists();
        }
        return true;
    }


    @Override
    public void onDestroy() {
        // The bridge may be null if the fragment is destroyed before onActivityCreated ran.
        if (bridge != null) {
            bridge.destroy();
        }

        super.onDestroy();
    }


    /**
     * Runs the page's tracciamenti() at once when the bridge exists; otherwise it only sets
     * pendingTracking, which onPageFinish consumes.
     */
    public void injectTracking() {
        if (bridge != null) {
            bridge.runScript("tracciamenti();");
        } else {
            pendingTracking = true;
        }
    }

}
