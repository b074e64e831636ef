package com.belnodex.platform.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belnodex.platform.broadcastreceiver.PlatformBroadcaster;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.util.ThemeResourceLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Gestore WebViews.
 * Utilizzato per la definizione del client della web view.
 */
public class CustomWebViewClient extends WebViewClient {
    private Context context;
    private UrlHandler urlHandler;
    private PageListener pageListener;
    /**
     * Window in which a repeated request for the same URL is ignored by shouldOverrideUrlLoading.
     */
    private final long timeoutMillis = 1 * 1000;

    /**
     * Keyed by the normalized URL. Entries are only overwritten, never removed, so there is one
     * per distinct URL for the client's lifetime.
     */
    private Map<String, Long> lastLoadTimes = new HashMap<>();

    private boolean loggingEnabled;

    /**
     * Costruttore per l'utilizzo di UrlHandler.
     * URL dei quali la visualizzazione viene gestita sull'applicazione al posto
     * che all'interno del browser
     *
     * @param urlHandler oggetto per la gestione degli URL all'interno dell'applicazione
     * @param context    il contesto applicativo
     */
    public CustomWebViewClient(UrlHandler urlHandler, Context context, boolean loggingEnabled) {
        this.context = context;
        this.urlHandler = urlHandler;
        this.loggingEnabled = loggingEnabled;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Logger.logDebug("TAG_FRONT_END", "WebView to load resource: " + url);

        // Returning null lets the WebView load the resource itself. A loader exception is logged
        // and falls back the same way.
        try {
            return ThemeResourceLoader.loadThemeResource(context, url);
        } catch (Exception e) {
            Logger.logError("TAG_FRONT_END", e);
        }
        return null;

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.logDebug("TAG_FRONT_END", "onReceivedError " + errorCode + " " + description + " on " + failingUrl);
        if (this.pageListener != null) {
            this.pageListener.onReceivedError2(view, errorCode, description, failingUrl);
        }
        // The error path sends the same toggle(false) as onPageFinished, so both ways a load can
        // end close it.
        new PlatformBroadcaster(context).broadcastToggle(false);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Decide la gestione dell'URL passato come parametro.
     * Richieste dello stesso URL entro un secondo dalla precedente vengono ignorate.
     *
     * @param view il riferimento alla web view sul quale viene invocato il metodo di suddetta classe
     * @param url  l'URL richiesto
     * @return true se la richiesta è ignorata, altrimenti il risultato di {@link UrlHandler#handleUrl(String)}
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.logDebug("TAG_FRONT_END", "shouldOverrideUrlLoading " + url);
        String trimmedUrl = url.trim();
        if (trimmedUrl.contains("platformde://") && !trimmedUrl.startsWith("platformde://")) {
            trimmedUrl = trimmedUrl.substring(trimmedUrl.indexOf("platformde://"));
        }
        Long lastLoadTime = lastLoadTimes.get(trimmedUrl);
        long currentTime = System.currentTimeMillis();
        // The timestamp is updated only when the URL is handled. With clicks at 0, 500 and 1000
        // ms, the URL is handled at 0 and at 1000 (1000 >= 1000), and ignored at 500.
        if (lastLoadTime == null || currentTime - lastLoadTime >= timeoutMillis) {
            lastLoadTimes.put(trimmedUrl, currentTime);
            // true means the app consumed the URL and the WebView does not load it. false lets the
            // WebView load it.
            return this.urlHandler.handleUrl(trimmedUrl);
        } else {
            // Ignored repeats return true, so the WebView does not load them either.
            return true;
        }
    }

    /**
     * Evento lanciato all'inizio del caricamento dell'URL.
     *
     * @param view il riferimento alla {@link android.webkit.WebView} al quale ad inizio caricamento si va ad agganciare
     * @param url  URL che punta alla risorsa remota
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (this.pageListener != null) {
            this.pageListener.onPageStart(view, url, favicon);
        }
        Logger.logDebug("TAG_FRONT_END", "onPageStarted " + url);
    }

    /**
     * Evento lanciato al termine del caricamento dell'URL.
     * {@inheritDoc}
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Order is superclass, then listener, then toggle broadcast, so the listener runs before
        // the toggle is sent.
        super.onPageFinished(view, url);
        if (this.pageListener != null) {
            this.pageListener.onPageFinish(view, url);
        }
        Logger.logDebug("TAG_FRONT_END", "onPageFinished " + url);
        new PlatformBroadcaster(context).broadcastToggle(false);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (this.pageListener != null) {
            this.pageListener.onResourceLoad(view, url);
        }
        Logger.logDebug("TAG_FRONT_END", "onLoadResource " + url);
        // onLoadResource runs for every resource, so these settings are reapplied on each load.
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        view.setLongClickable(false);
        view.setHapticFeedbackEnabled(false);
        // Saving form data is turned off and anything already saved is cleared.
        view.getSettings().setSaveFormData(false);
        view.clearFormData();
        super.onLoadResource(view, url);
    }

    /**
     * Listener per gli eventi di caricamento della pagina ospitata nella web view.
     */
    public interface PageListener {
        /**
         * This client never calls onReset.
         */
        void onReset();

        /**
         * Called before the toggle broadcast and the superclass call.
         */
        void onReceivedError2(WebView view, int errorCode, String description, String failingUrl);

        void onResourceLoad(WebView view, String url);

        void onPageStart(WebView view, String url, Bitmap favicon);

        void onPageFinish(WebView view, String url);
    }
}
