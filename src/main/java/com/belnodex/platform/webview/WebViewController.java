/*
 * Sets up a TouchableMyWebView: installs a CustomWebViewClient whose page callbacks return here,
 * enables JavaScript, file access, DOM storage and cookies, and exposes this object to page
 * scripts under the JsBridge's name. loadUrl installs stored cookies, appends query parameters and
 * posts the load. Scripts passed to runScript before the first onPageFinish of a load are queued
 * and run then. Page events go to the listener from setListener, and every JavaScript-facing call
 * is forwarded to the JsBridge.
 */
package com.belnodex.platform.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.model.dto.IBelnoDexUrl;
import com.belnodex.platform.model.dto.BelnoDexRemoteUrlDto;
import com.belnodex.platform.ui.TouchableMyWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class WebViewController implements CustomWebViewClient.PageListener, JsBridge {
	private Context context;
	private TouchableMyWebView webView;
	private CustomWebViewClient webClient;
	private boolean enabled;
	private UrlHandler settings;
	private CustomWebViewClient.PageListener listener;

	/**
	 * Holds scripts until the current page finishes. The list is cleared after the scripts run, or
	 * on a load error, which drops them.
	 */
	private List<String> pendingScripts = new ArrayList<String>();
	/**
	 * Reset by each loadUrl and set by the first onPageFinish after it. While false, runScript
	 * queues, and onPageFinish ignores repeat calls once it is true.
	 */
	private boolean pageFinished;

	private IBelnoDexUrl currentUrl;
	private JsBridge jsBridge;

	/**
	 * Constructor.
	 */
	public WebViewController(Context context, TouchableMyWebView webView, UrlHandler settings, JsBridge jsBridge, boolean enabled) {
		this.context = context;
		this.webView = webView;
		this.enabled = enabled;
		this.settings = settings;
		this.jsBridge = jsBridge;
		init();
	}

	/**
	 * Setter for jsBridge.
	 */
	public void setJsBridge(JsBridge jsBridge) {
		this.jsBridge = jsBridge;
	}

	/**
	 * Method that configure initial settings.
	 */
	private void init() {
		initClient(context, settings, enabled);
		configureWebView(webView);

		CookieManager.setAcceptFileSchemeCookies(true);
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/**
	 * Method that init webclient.
	 */
	public void initClient(Context context, UrlHandler settings, boolean enabled) {
		webClient = new CustomWebViewClient(settings, context, enabled);
		webClient.setPageListener(this);
	}

	/**
	 * Method that configure webview.
	 */
	private void configureWebView(WebView webView) {
		webView.setWebViewClient(webClient);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.setWebChromeClient(new DebugWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Fires when loading reaches 100% for the current url but onPageFinish has not
				// come. The listener must already be set, since it is called directly here.
				if(progress == 100 && ! pageFinished && currentUrl!=null) {
					listener.onReset();
				}
			}
		});
		// The interface name comes from the JsBridge, so jsBridge must be non-null when the
		// constructor runs.
		webView.addJavascriptInterface(this, getJSInjectionName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Method that loads the given url.
	 */
	public void loadUrl(final IBelnoDexUrl urlHandler) {
		currentUrl = urlHandler;
		Map<String, String> headers = null;
		// Only remote urls carry extra headers, and the cast requires every remote IBelnoDexUrl to
		// be a BelnoDexRemoteUrlDto.
		if(urlHandler.isRemote()) {
			headers = ((BelnoDexRemoteUrlDto)urlHandler).getHeaders();
		}
		if(headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("Access-Control-Allow-Origin", "*");

		HttpRequestManager platformFrameworkNetworkManager = (HttpRequestManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformNetworkManager");
		Map <String, Map <String, String>> cookiesMap = platformFrameworkNetworkManager.getCookies();
		if (cookiesMap != null){
			CookieSyncManager syncManager = CookieSyncManager.createInstance(webView.getContext());
			android.webkit.CookieManager cookieManager = CookieManager.getInstance();
			//we set the specific root cookies of this url associated to cookie header
			Map <String, String> rootCookies = cookiesMap.get(urlHandler.getUrl());
			if (rootCookies != null){
				// The values are copied into a list before iterating, so the loop does not walk
				// the manager's map directly.
				ArrayList<String> valuesCopy = new ArrayList<String>(rootCookies.values());
				for(String rootCookie : valuesCopy){
					cookieManager.setCookie(urlHandler.getUrl(), rootCookie);
				}
			}

			//we add the cookies stored under the ALL_ORIGINS cookie header to the current url
			Map <String, String> allOriginsCookies = cookiesMap.get(AppConstants.CookieHeaders.ALL_ORIGINS);
			if (allOriginsCookies != null){
				ArrayList<String> valuesCopy = new ArrayList<String>(allOriginsCookies.values());
				for(String allOriginsCookie : valuesCopy){
					cookieManager.setCookie(urlHandler.getUrl(), allOriginsCookie);
				}
			}

			// Every stored entry, including the current url and the ALL_ORIGINS key, is also set
			// under its own key, so cookies for other urls are installed too.
			for (String rootUrl : cookiesMap.keySet()){
				Map <String, String> rootUrlCookies = cookiesMap.get(rootUrl);
				if (rootUrlCookies != null){
					ArrayList<String> valuesCopy = new ArrayList<String>(rootUrlCookies.values());
					for(String cookie : valuesCopy){
						cookieManager.setCookie(rootUrl, cookie);
					}
				}
			}
			syncManager.sync();
		}

		pageFinished = false;
		StringBuilder urlBuilder = new StringBuilder(urlHandler.getUrl());

		Map<String,String> parameters = urlHandler.getParameters();

		// Builds "url?k1=v1&k2=v2". The counter only advances when "&" is written: with {a=1, b=2}
		// it writes "a=1&", then "b=2", with no trailing "&". Keys and values are appended as is,
		// and an empty map leaves a bare "?".
		if(parameters!=null) {
			urlBuilder.append("?");
			int counter = 0;
			for (String key : parameters.keySet()) {
				String value = parameters.get(key);
				urlBuilder.append(key).append("=").append(value);
				if (counter < parameters.size()-1) {
					urlBuilder.append("&");
					counter++;
				}
			}
		}

		final String urlFinal = urlBuilder.toString();
		final Map<String,String> finalHeaders = headers;

		// new Handler() binds to the calling thread's Looper, which that thread must have. The
		// load runs after loadUrl returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(urlFinal, finalHeaders);
			}
		});
	}

	public void onResume() {
		webView.onResume();
	}

	public void onPause() {
		webView.onPause();
	}

	public void destroy() {
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void runScript(String js) {
		// Before the page finishes, the script is queued and later run by onPageFinish in the
		// order it was added.
		if (pageFinished) {
			if (!webView.isDestroyed()) {
				webView.getUrl();
			}
			jsBridge.runScript(js);
		} else {
			pendingScripts.add(js);
		}
	}

	@Override
	@JavascriptInterface
	public String getJSInjectionName() {
		return jsBridge.getJSInjectionName();
	}

	@Override
	@JavascriptInterface
	public void JSplayVideo(String url) {
		jsBridge.JSplayVideo(url);
	}

	@Override
	@JavascriptInterface
	public void JSsetUDID(String udid) {
		jsBridge.JSsetUDID(udid);
	}

	@Override
	@JavascriptInterface
	public void JSgetLoginResult(String result) {
		jsBridge.JSgetLoginResult(result);
	}

	@Override
	@JavascriptInterface
	public void JSgetRegistrationDoneResult(String result) {
		jsBridge.JSgetRegistrationDoneResult(result);
	}

	@Override
	@JavascriptInterface
	public void JSsendMailSharing(String uri, String subject, String body) {
		jsBridge.JSsendMailSharing(uri, subject, body);
	}

	@Override
	@JavascriptInterface
	public void JSsendSelfcareMail(String uri) {
		jsBridge.JSsendSelfcareMail(uri);
	}

	@Override
	@JavascriptInterface
	public void JSretrieveVideoUrl(final boolean success, final VideoUrlListener listener) {
		jsBridge.JSretrieveVideoUrl(success, listener);
	}

	@Override
	public void onResourceLoad(WebView view, String url) {
		if (listener != null) {
			listener.onResourceLoad(view, url);
		}
	}

	@Override
	public void onPageFinish(WebView view, String url) {
		// Only the first finish per load counts: queued scripts run in order, the queue empties,
		// then the listener is told.
		if (! pageFinished) {
			pageFinished = true;
			for (String script : pendingScripts) {
				jsBridge.runScript(script);
			}
			pendingScripts.clear();
			if (listener != null) {
				listener.onPageFinish(view, url);
			}
		}
	}

	@Override
	public void onPageStart(WebView view, String url, Bitmap favicon) {
		Logger.debug("WVC", "onPageStarted: " + url);
		if (listener != null) {
			listener.onPageStart(view, url, favicon);
		}
	}

	@Override
	public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
		Logger.debug("WVC", "onReceivedError: " + failingUrl);
		// Queued scripts are dropped so that a later onPageFinish does not run them.
		pendingScripts.clear();
		if (listener != null) {
			listener.onReceivedError2(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onReset() {
		listener.onReset();
	}

	public void setListener(CustomWebViewClient.PageListener listener) {
		this.listener = listener;
	}

	@Override
	public void evaluateLoginResult(final String result) {
		jsBridge.evaluateLoginResult(result);
	}

	@Override
	public void evaluateRegistrationResult(final String result) {
		jsBridge.evaluateRegistrationResult(result);
	}

	public Context getContext() {
		return context;
	}

	public JsBridge getJsBridge() {
		return jsBridge;
	}
}
