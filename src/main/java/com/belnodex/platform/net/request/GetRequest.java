/*
 * Performs an HTTP GET described by an HttpRequest and hands the result to a
 * HttpRequestManager.RequestCallback. run builds the URL and headers, then enqueues the call with
 * this object as the OkHttp callback. onResponse and onFailure wrap the outcome in an HttpResult
 * and route it through notifyResponse, which posts to the Handler when one is given and otherwise
 * delivers on the calling thread.
 */
package com.belnodex.platform.net.request;

import android.os.Handler;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.net.HttpRequest;
import com.belnodex.platform.net.HttpResult;
import com.belnodex.platform.net.Prioritized;
import com.belnodex.platform.net.http.NetworkUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest implements Prioritized, Runnable, Callback {

    private HttpRequest config;
    private HttpRequestManager.RequestCallback listener;
    private Handler handler;

    private final OkHttpClient client;

    public GetRequest(HttpRequest config, HttpRequestManager.RequestCallback listener, Handler handler) {
        this.config = config;
        this.listener = listener;
        this.handler = handler;

        // The client is chosen once per request: config.isEnabled() selects
        // NetworkUtils.getSecureClient(), and otherwise getClient() is used.
        if (config.isEnabled()) {
            client = NetworkUtils.getSecureClient();
        } else {
            client = NetworkUtils.getClient();
        }
    }

    /**
     * Building URL endpoint with query parameters for a GET call
     *
     * @return total endpoint URL
     */
    private String buildUrl() {
        String endpointUrl = config.getUrl();
        if (endpointUrl == null) return null;

        StringBuilder url = new StringBuilder(endpointUrl);
        Map<String, String> params = config.getHeaders();
        if (params != null) {
            url.append("?");
            Iterator<String> keys = params.keySet().iterator();
            int counter = 0;
            int size = params.size();
            while (keys.hasNext()) {
                String key = keys.next();
                url.append(key);
                url.append("=");
                url.append(params.get(key));
                counter++;
                if (counter < size) {
                    url.append("&");
                }
            }
        }

        return url.toString();
    }

    private void notifyError(final Exception ex) {

        final HttpResult result = new HttpResult();
        result.setUrl(this.config.getUrl());
        result.setError(ex);

        if (listener != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(result);
                    }
                });
            } else {
                listener.onFailure(result);
            }
        }
    }

    private void notifyResponse(final HttpResult result) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(result);
                }
            });
        } else {
            deliver(result);
        }
    }

    /**
     * Only status 200 reaches onSuccess; every other code, such as 304 or 500, goes to onFailure.
     */
    private void deliver(HttpResult result) {
        if (listener != null) {
            if (result.getStatusCode() == 200) {
                listener.onSuccess(result);
            } else {
                listener.onFailure(result);
            }
        }
    }

    @Override
    public void run() {

        String endpoint = buildUrl();
        if (endpoint != null) {

            Request.Builder requestBuilder = new Request.Builder()
                    .url(endpoint)
                    .header("Connection", "close");

            if (config.getHandler().getRegion() != null) {
                // The value of config.getHandler().getRegion() is sent as the Content-Type header
                // when it is not null.
                requestBuilder.header("Content-Type", config.getHandler().getRegion());
            }

            // Basic credentials join getServerUrl() and getApiKey() with a colon and are
            // Base64-encoded with getTimeout() as the Android Base64 flags. For u and p, the text
            // u:p encodes to dTpw, with a trailing newline unless the flags include NO_WRAP.
            if (config.getHandler().isEnabled()) {
                String user = config.getHandler().getServerUrl();
                String pass = config.getHandler().getApiKey();
                int flags = config.getHandler().getTimeout();
                String base64 = new String(Base64.encode(new String(user + ":" + pass).getBytes(), flags));
                requestBuilder.header("Authorization", "Basic " + base64);
            }

            // Each cookie entry is set as a header named by its key. header() replaces an earlier
            // value of the same name, so a cookie key can override Content-Type or Authorization.
            if (config.getCookies() != null && config.getCookies().size() > 0) {
                for (String key : config.getCookies().keySet()) {
                    requestBuilder.header(key, config.getCookies().get(key));
                }
            }


            Request request = requestBuilder.build();
            FirebasePerfOkHttpClient.enqueue(this.client.newCall(request), this);

        } else {
            // Without a URL nothing is enqueued, and the failure goes straight to the callback,
            // posted through the handler if there is one.
            notifyError(new IllegalStateException("Missing URL"));
        }

    }

    @Override
    public int getPriority() {
        return config.getPriority();
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        // Only the error is set: this result has neither a URL nor a status code, unlike the one
        // built by notifyError.
        HttpResult result = new HttpResult();
        result.setError(exception);
        notifyResponse(result);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        HttpResult result = new HttpResult();
        result.setMessage(NetworkUtils.getMessage(response));
        result.setContentType(NetworkUtils.getContentType(response));
        result.setStatusCode(response.code());
        result.setUrl(this.config.getUrl());
        // The Response object itself is kept on the result. For status 200 its body is read into
        // bytes, and any other status closes it immediately.
        result.setResponse(response);

        if (response.code() == 200) {
            byte[] rawData = NetworkUtils.readBody(response);
            result.setBody(rawData);
        } else {
            response.close();
        }

        notifyResponse(result);
    }
}
