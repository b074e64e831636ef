package com.belnodex.platform.webview;

import android.webkit.JavascriptInterface;

/**
 * Bridge tra JavaScript e WebView.
 * Permette le interazioni con la pagina ospitata e lo scambio di
 * informazioni tra il mondo Java e il mondo JavaScript.
 * Implementato dalla classe {@link JsBridgeImpl}.
 * {@link #getJSInjectionName()} restituisce il nome con cui il bridge
 * viene richiamato dalla pagina.
 */
public interface JsBridge {

    void runScript(String code);

    void evaluateLoginResult(String s);
    void evaluateRegistrationResult(String s);

    @JavascriptInterface
    void JSsetUDID(String to);

    @JavascriptInterface
    void JSsendSelfcareMail(String to);

    @JavascriptInterface
    void JSretrieveVideoUrl(boolean sd, VideoUrlListener listener);

    @JavascriptInterface
    void JSsendMailSharing(String to, String subject, String body);

    /**
     * Scripts must use this name as the object, as in "Android.JSplayVideo(...)".
     */
    String getJSInjectionName();


    @JavascriptInterface
    void JSgetLoginResult(String dto);

    @JavascriptInterface
    void JSgetRegistrationDoneResult(String dto);

    @JavascriptInterface
    void JSplayVideo(String path);

    /**
     * Declares no callbacks. The video path returns through JSplayVideo instead.
     */
    interface VideoUrlListener{
    }
}
