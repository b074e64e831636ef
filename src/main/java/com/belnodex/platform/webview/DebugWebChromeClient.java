/*
 * WebChromeClient whose console handling depends on a flag; the other overrides pass straight
 * through to the superclass.
 */
package com.belnodex.platform.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belnodex.platform.conf.AppConstants;

/**
 * Gestore WebViews.
 * Utilizzato per la definizione del chrome client della web view.
 */
public class DebugWebChromeClient extends WebChromeClient {

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Returning true marks the message as handled, so WebView does not log it. With the flag
		// enabled it returns false and the messages reach the log.
		return !AppConstants.Flags.enabled;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return super.onJsAlert(view, url, message, result);
	}

}
