/*
 * Sends an HTTP POST described by an HttpRequest and reports to a
 * HttpRequestManager.RequestCallback. run sets the Connection, Content-Type, Basic authorization
 * and cookie headers, attaches either a form body or a raw body, and enqueues the call with this
 * object as the OkHttp callback. Results are posted through the Handler when one is given, and
 * only status 200 is delivered as success.
 */
package com.belnodex.platform.net.request;

import android.os.Handler;
import android.support.v4.util.Pair;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.belnodex.platform.callback3.HttpRequestManager;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.net.HttpRequest;
import com.belnodex.platform.net.HttpResult;
import com.belnodex.platform.net.Prioritized;
import com.belnodex.platform.net.http.NetworkUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRequest implements Prioritized, Runnable, Callback {

    private HttpRequest config;
    private HttpRequestManager.RequestCallback listener;
    private Handler handler;
    private final OkHttpClient client;

    public PostRequest(HttpRequest config, HttpRequestManager.RequestCallback listener, Handler handler) {
        this.config = config;
        this.listener = listener;
        this.handler = handler;

        // config.isEnabled() picks the secure client from NetworkUtils; otherwise the plain client
        // is used.
        if (config.isEnabled()) {
            client = NetworkUtils.getSecureClient();
        } else {
            client = NetworkUtils.getClient();
        }
    }

    /**
     * Builds a failure result carrying the URL and the exception and sends it straight to
     * listener.onFailure, skipping the status check in deliver.
     */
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
        Logger.debug("TAG_GENERIC", "REQUESTING URL " + config.getUrl());
        Request.Builder requestBuilder = new Request.Builder()
                .url(config.getUrl());

        // Connection: close asks the server to drop the connection after this exchange rather than
        // keep it for reuse.
        requestBuilder.header("Connection", "close");

        if (config.getHandler().getRegion() != null) {
            requestBuilder.header("Content-Type", config.getHandler().getRegion());
        }

        if (config.getHandler().isEnabled()) {
            String user = config.getHandler().getServerUrl();
            String pass = config.getHandler().getApiKey();
            int flags = config.getHandler().getTimeout();
            // For server URL u and API key p, the string u:p is encoded to dTpw, with getTimeout()
            // passed as the Base64 flags.
            String base64 = new String(Base64.encode(new String(user + ":" + pass).getBytes(), flags));
            requestBuilder.header("Authorization", "Basic " + base64);
        }

        if (config.getCookies() != null && config.getCookies().size() > 0) {
            for (String key : config.getCookies().keySet()) {
                requestBuilder.header(key, config.getCookies().get(key));
            }
        }

        // A form body is built only when form fields exist and the Content-Type from getRegion()
        // equals application/x-www-form-urlencoded, ignoring case. Each Pair adds its first as the
        // name and its second as the value.
        if (config.getFormFields() != null && "application/x-www-form-urlencoded".equalsIgnoreCase(config.getHandler().getRegion())) {

            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Pair<String, String> p : config.getFormFields()) {
                formBuilder.add(p.first, p.second);
            }
            requestBuilder.post(formBuilder.build());
        } else {
            // With no form and no raw body, post() is never called and OkHttp sends the request as
            // a GET.
            if (config.getBody() != null) {
                // The raw body is sent with the media type parsed from the same getRegion() value
                // used for the Content-Type header.
                requestBuilder.post(RequestBody.create(MediaType.parse(config.getHandler().getRegion()), config.getBody()));
            }
        }

        Request request = requestBuilder.build();
        FirebasePerfOkHttpClient.enqueue(this.client.newCall(request), this);
    }

    @Override
    public int getPriority() {
        return config.getPriority();
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        // Only the exception is recorded; no URL or status code is set on this result before it
        // goes through notifyResponse.
        HttpResult result = new HttpResult();
        result.setError(exception);
        notifyResponse(result);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final HttpResult result = new HttpResult();
        result.setMessage(NetworkUtils.getMessage(response));
        result.setContentType(NetworkUtils.getContentType(response));
        result.setStatusCode(response.code());
        result.setUrl(this.config.getUrl());

        if (response == null) {
            notifyError(new NullPointerException("HTTP RESPONSE IS NULL FOR ENDPOINT " + this.config.getUrl()));
        } else {
            // A 200 body is read into bytes on the OkHttp thread before delivery. Other statuses
            // close the response, so its connection is released.
            if (response.code() == 200) {
                byte[] rawData = NetworkUtils.readBody(response);
                result.setBody(rawData);
            } else {
                response.close();
            }
        }
        notifyResponse(result);
    }

}
