/*
 * Keeps an in-memory cookie table per app id and hands HTTP requests to the shared RequestQueue. A
 * request is routed by its method: GET is wrapped in a GetRequest and passed to enqueue, POST in a
 * PostRequest and passed to enqueueTask, and any other method is dropped without queuing anything.
 * The outcome reaches the caller through its RequestCallback, with the optional Handler passed
 * along to the request object.
 */
package com.belnodex.platform.callback3;

import android.content.Context;
import android.os.Handler;

import com.belnodex.platform.net.HttpRequest;
import com.belnodex.platform.net.HttpResult;
import com.belnodex.platform.net.RequestQueue;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestManager {
    /**
     * Outer key is the app id, inner key the cookie name, value the whole cookie string; setting a
     * cookie with the same name for the same app replaces the earlier one.
     */
    private Map<String, Map<String, String>> cookies;

    protected HttpRequestManager(Context context) {
        cookies = new HashMap<>();
    }

    public void setCookie(String appId, String name, String value, String domain, String path) {
        // Delegates with an empty expiry, so the stored string ends in "expires=" with nothing
        // after it.
        setCookieWithExpiry(appId, name, value, domain, path, "");
    }

    public void setCookieWithExpiry(String appId, String name, String value, String domain, String path, String expiry) {
        // Example: name "sid", value "42", domain "example.org", path "/", expiry "" give "sid=42;
        // domain=example.org; path=/; expires="; a null argument becomes the text "null" through
        // string concatenation.
        String cookie = name + "=" + value + "; "
                + "domain=" + domain + "; "
                + "path=" + path + "; "
                + "expires=" + expiry;

        // Creates the app's inner map on first use, so the put below never reaches a null map.
        if (!cookies.containsKey(appId)) {
            Map<String, String> cookiesPerApp = new HashMap<>();
            cookies.put(appId, cookiesPerApp);
        }

        cookies.get(appId).put(name, cookie);
    }

    public Map<String, Map<String, String>> getCookies() {
        // Returns the live map, not a copy, so changes made by callers alter the stored cookies.
        return cookies;
    }

    public void sendRequest(HttpRequest httpRequest, RequestCallback callback) {
        sendRequest(httpRequest, callback, null);
    }

    public void sendRequest(HttpRequest httpRequest, RequestCallback callback, Handler handler) {
        // Only GET and POST queue a request; any other method falls to default, nothing is queued
        // and the callback never fires. A null method throws NullPointerException from the enum
        // switch.
        switch (httpRequest.getMethod()) {
            case GET:
                sendGetRequest(httpRequest, callback, handler);
                break;
            case POST:
                sendPostRequest(httpRequest, callback, handler);
                break;
            default:
                break;
        }
    }

    private void sendGetRequest(HttpRequest httpRequest, RequestCallback callback,
                                Handler handler) {
        com.belnodex.platform.net.request.GetRequest getRequest =
                new com.belnodex.platform.net.request.GetRequest(httpRequest, callback, handler);

        RequestQueue.getInstance().enqueue(getRequest);
    }

    private void sendPostRequest(HttpRequest httpRequest, RequestCallback callback,
                                 Handler handler) {
        com.belnodex.platform.net.request.PostRequest postRequest =
                new com.belnodex.platform.net.request.PostRequest(httpRequest, callback, handler);

        RequestQueue.getInstance().enqueueTask(postRequest);
    }

    /**
     * The request callback used to return the result of an HTTP request.
     */
    public interface RequestCallback {
        void onSuccess(HttpResult httpResult);

        void onFailure(HttpResult httpResult);
    }
}
