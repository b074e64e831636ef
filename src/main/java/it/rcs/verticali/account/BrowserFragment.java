/*
 * Hosts a web view for one URL passed as an argument, with refresh, back and forward menu items
 * whose enabled state follows page loading. Before the first load, and on each public loadUrl or
 * reload, the HTTP request manager's cookies are copied into the web view's cookie store, so pages
 * share that manager's cookies. For URLs starting with "http", the analytics tracking identifier
 * is appended as an sc_visitor query parameter before the first load. The web view client updates
 * the menu items, so they are set in onCreateOptionsMenu and read on each page start and finish.
 */
package it.rcs.verticali.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.customview.ObservableWebView;
import com.belnodex.platform.fragment.base.AbstractFragment;

import it.rcs.oggi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BrowserFragment extends AbstractFragment {

    public static final String TAG = BrowserFragment.class.getName();

    private View rootView;
    private ObservableWebView webView;
    private MenuItem updateItem;
    private MenuItem backItem;
    private MenuItem forwardItem;
    /**
     * The argument URL read in onCreate. onActivityCreated may append the visitor parameter to it,
     * and syncCookies uses it as the key for URL-specific cookies.
     */
    private String url;


    public BrowserFragment() {
    }

    public static BrowserFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("argUrl", url);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cookies are copied before the request so it carries them. The url field is unchanged, so
     * URL-specific cookies still come from the stored url.
     */
    public void loadUrl(String url) {
        syncCookies();
        webView.loadUrl(url);
    }

    /**
     * The web view's current address, which differs from url once the parameter is appended or the
     * user navigates.
     */
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Refresh stays disabled and the loading circle stays visible from page start
                // until onPageFinished.
                updateItem.setEnabled(false);
                rootView.findViewById(R.id.bf_loading_circle).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                updateItem.setEnabled(true);
                // Back and forward follow the web view's history as it stands when each page
                // finishes.
                backItem.setEnabled(webView.canGoBack());
                forwardItem.setEnabled(webView.canGoForward());
                rootView.findViewById(R.id.bf_loading_circle).setVisibility(View.GONE);
            }
        });

        // Runs before the visitor parameter is appended, so URL-specific cookies are looked up
        // with the plain argument URL.
        syncCookies();
        // http urls get the analytics visitor id appended
        if(url != null && url.startsWith("http")){
            if(com.adobe.mobile.Analytics.getTrackingIdentifier() != null){

                if(url.contains("?")) {
                    url = url + "&sc_visitor=";
                    url = url + com.adobe.mobile.Analytics.getTrackingIdentifier();
                } else {
                    url = url + "?sc_visitor=";
                    url = url + com.adobe.mobile.Analytics.getTrackingIdentifier();
                }
            }
        }
        webView.loadUrl(url);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the three menu items are never set.
        setHasOptionsMenu(true);
        url = getArguments().getString("argUrl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.browser_fragment, container, false);
        webView = (ObservableWebView) rootView.findViewById(R.id.rcsVerticaliDeWebView);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_internal_browser_without_back_arrow, menu);

        updateItem = menu.findItem(R.id.internal_browser_update);
        backItem = menu.findItem(R.id.internal_browser_back);
        forwardItem = menu.findItem(R.id.internal_browser_forward);

        // All three start disabled until the first page finishes loading.
        updateItem.setEnabled(false);
        backItem.setEnabled(false);
        forwardItem.setEnabled(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A disabled item is not consumed here and falls through to the superclass handling; a
        // back tap with no history, for example, reaches super.
        if (id == R.id.internal_browser_back) {
            if (backItem.isEnabled()) {
                webView.goBack();
                return true;
            }
        }

        if (id == R.id.internal_browser_forward) {
            if (forwardItem.isEnabled()) {
                webView.goForward();
                return true;
            }
        }

        if (id == R.id.internal_browser_update) {

            if (updateItem.isEnabled()) {

                reload();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void reload() {
        syncCookies();
        webView.reload();
    }


    /**
     * Copies cookies in three passes: entries stored under the url key, then under the all-origins
     * key (both set for url), then every entry under its own key. Entries under url and
     * all-origins are therefore set twice. Values are copied to a new list before iterating.
     * Nothing happens when the manager returns no cookie map. sync() then flushes the cookie
     * store.
     */
    private void syncCookies() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");

        HttpRequestManager httpRequestManager = (HttpRequestManager) AppContext.getInstance()
                .getComponentRegistry().getComponent("belnoDexPlatformNetworkManager");

        Map<String, Map<String, String>> cookies = httpRequestManager.getCookies();

        if (cookies != null) {

            CookieSyncManager syncManager = CookieSyncManager.createInstance(webView.getContext());
            CookieManager cookieManager = CookieManager.getInstance();

            Map<String, String> urlCookies = cookies.get(url);
            if (urlCookies != null) {
                for (String cookie : new ArrayList<>(urlCookies.values())) {
                    cookieManager.setCookie(url, cookie);
                }
            }

            Map<String, String> allOriginsCookies = cookies.get(AppConstants.CookieHeaders.ALL_ORIGINS);
            if (allOriginsCookies != null) {
                for (String cookie : new ArrayList<>(allOriginsCookies.values())) {
                    cookieManager.setCookie(url, cookie);
                }
            }


            for (String key : cookies.keySet()) {

                Map<String, String> hostCookies = cookies.get(key);
                if (hostCookies != null) {
                    for (String cookie : new ArrayList<>(hostCookies.values())) {
                        cookieManager.setCookie(key, cookie);
                    }
                }
            }

            syncManager.sync();
        }
    }
}
