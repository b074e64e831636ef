package com.belnodex.platform.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import it.rcs.oggi.R;
import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.NavigationManager;
import com.belnodex.platform.fragment.base.BaseFragment;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.IBelnoDexUrl;
import com.belnodex.platform.ui.TouchableMyWebView;
import com.belnodex.platform.util.DeviceUtils;
import com.belnodex.platform.webview.CustomWebViewClient;
import com.belnodex.platform.webview.JsBridge;
import com.belnodex.platform.webview.JsBridgeImpl;
import com.belnodex.platform.webview.UrlHandler;
import com.belnodex.platform.webview.WebViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ContentFragment it forwards no pause or resume to the bridge and does not listen for
 * visibility changes.
 */
public class WebFragment extends BaseFragment implements UrlHandler, CustomWebViewClient.PageListener {
    public static String TAG = WebFragment.class.getName();

    protected TouchableMyWebView webView;
    private WebViewController bridge;
    private NavigationManager navigationManager;

    /**
     * Root of the inflated layout; removeDialogView casts it to ViewGroup to drop the overlay.
     */
    private View rootView2;
    private ViewGroup dialogContainer;

    private SharePreferencesHandler sharePreferencesHandler = new SharePreferencesHandler();
    private IBelnoDexUrl url;
    private boolean resolvePath;
    private long pageStartTime;
    /**
     * Set by onReceivedError2 and never cleared, so after one error later pages keep the overlay.
     */
    private boolean hasError = false;

    @Override
    public void onCreate(Bundle args) {
        // No factory sets these keys here, so whoever creates the fragment must supply "webUrl"
        // and "resolve_path" in its arguments.
        url = (IBelnoDexUrl) getArguments().getSerializable("webUrl");
        resolvePath = getArguments().getBoolean("resolve_path");
        navigationManager = ((NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager"));
        super.onCreate(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        // getDialog() must return a dialog, so the fragment has to be shown as one; the title
        // feature is requested before any view is returned because a window feature must be
        // requested before its content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // With a null parent, the layout params of the layout root are ignored, so the dialog
        // window sets the size.
        rootView2 = layoutInflater.inflate(R.layout.fragment_webview, null);
        webView = (TouchableMyWebView) rootView2.findViewById(R.id.webView1);
        dialogContainer = (ViewGroup) rootView2.findViewById(R.id.vg_dialog);


        return rootView2;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new controller is built and the URL loaded on every start, after onCreateView has set
        // webView.
        bridge = new WebViewController(getActivity(), webView, this,
               new JsBridgeImpl(webView), resolvePath);
        bridge.setListener(this);
        bridge.loadUrl(url);

        ((NavigationManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNavigationManager")).postEventToTopListener(bridge);
    }

    @Override
    public void onResourceLoad(WebView webView, String oldUrl) {
    }

    /**
     * Same dispatch rules as ContentFragment: custom actions first, work posted to run after
     * returning, and the "video/loop" test placed before the broader "video/" test.
     */
    @Override
    public boolean handleUrl(final String urlString) {
        if (navigationManager.dispatchCustomAction(urlString)) {
            return true;
        }

        if (urlString.startsWith("platformde://sharePreferences")) {
            new Handler().post(new Runnable() {
                public void run() {
                    // The page always gets callbackSharePreferences back; the notify script is
                    // also broadcast when present.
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
                    // The runnable may run after the fragment is detached, so it stops without an
                    // activity.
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
                    // API 19 and later use evaluateLoginResult; older versions pass parseGetVars()
                    // back through an Android.JSgetLoginResult call.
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

                    bridge.runScript("Android.JSsendMailSharing('" + jsEscape(recipient) + "', '" + jsEscape(subject) + "', getMailBody('" + jsEscape(messageBody) + "'))");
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

        if (urlString.startsWith("platformde://")) {
            return true;
        }

        return false;
    }

    @Override
    public void onPageFinish(WebView view, String url) {
        // Only the overlay is handled here; this fragment injects no tracking.
        Logger.debug("TAG_WEB", "PAGE DISPLAYED SUCCESSFULLY IN " + (System.currentTimeMillis() - pageStartTime) + ", " + url);
        removeDialogView();
    }

    @Override
    public void onPageStart(WebView view, String url, Bitmap favicon) {
        // Unlike ContentFragment, hasError is not reset when a page starts.
        pageStartTime = System.currentTimeMillis();
        Logger.debug("TAG_WEB", "PAGE STARTED AT " + pageStartTime + ", " + url);
    }

    @Override
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
        hasError = true;
    }

    @Override
    public void onDestroy() {
        if (bridge != null) {
            bridge.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onReset() {
        removeDialogView();
    }

    static String jsEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Needs onCreateView to have run; once an error was reported the overlay is never removed.
     */
    private void removeDialogView() {
        if (!hasError) {
            Logger.debug("TAG_WEB", "NOT ERROR");
            ((ViewGroup) rootView2).removeView(dialogContainer);
        }
    }


}
