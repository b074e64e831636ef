package com.belnodex.platform.webview;

/**
 * Interfaccia del gestore URL.
 * Utilizzata da {@link CustomWebViewClient} per gestire gli URL
 * all'interno dell'applicazione.
 */
public interface UrlHandler {
    /**
     * Returns true when the app took the URL, so the WebView does not load it. Returns false to
     * let the WebView load it.
     */
    boolean handleUrl(String url);
}
