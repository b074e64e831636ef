/*
 * Lazily creates one shared OkHttpClient, and on request builds further clients with the same
 * setup. Each client from buildClient gets 60-second connect, read and write timeouts, the
 * RequestInterceptor, and a listener that reports connection and call failures to Answers and
 * Crashlytics. It also follows redirects or not as asked, and has its own cookie jar that accepts
 * all cookies. getInstance builds the shared client with redirects on. createClient returns a new
 * client whose cookies are separate from the shared one.
 */
package com.belnodex.platform.net.http;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.belnodex.platform.net.interceptor.RequestInterceptor;
import com.belnodex.platform.util.UrlStringUtils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class HttpClientHolder {

    private static HttpClientHolder instance;

    private OkHttpClient client;

    private HttpClientHolder() {

    }

    /**
     * The first call creates the holder and its client; later calls return the same holder.
     */
    public static HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
            instance.initClient(true);
        }
        return instance;
    }

    public OkHttpClient createClient(boolean allowRedirect) {
        return buildClient(allowRedirect);
    }

    private void configureBuilder(OkHttpClient.Builder builder) {
        // Hook for extra builder configuration; nothing is applied at the moment.
    }

    private OkHttpClient buildClient(boolean allowRedirect) {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // This runs before the fixed settings below, so any timeout, redirect or cookie option set
        // here would be overwritten by them.
        configureBuilder(builder);

        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);

        builder.addInterceptor(new RequestInterceptor());

        builder.eventListener(new EventListener() {

            @Override
            public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
                String operation = call.request().url().toString();
                operation = operation.replace("https://", "");
                operation = operation.replace("http://", "");
                operation = UrlStringUtils.safeSubstring(operation, 0, 100);

                CustomEvent event = new CustomEvent("app_http_failure");
                event.putCustomAttribute("operation", operation);
                event.putCustomAttribute("error", ioe.getMessage());
                Answers.getInstance().logCustom(event);

                // The exception itself is also recorded, alongside the event that carries the
                // label and message.
                Crashlytics.logException(ioe);
            }


            @Override
            public void callFailed(Call call, IOException ioe) {
                String operation = call.request().url().toString();
                operation = operation.replace("https://", "");
                operation = operation.replace("http://", "");
                operation = UrlStringUtils.safeSubstring(operation, 0, 100);

                CustomEvent event = new CustomEvent("app_http_failure");
                event.putCustomAttribute("operation", operation);
                event.putCustomAttribute("error", ioe.getMessage());
                Answers.getInstance().logCustom(event);

                Crashlytics.logException(ioe);
            }

		});

        // Both flags take the same value. With false, 3xx responses are returned to the caller as
        // they are.
        builder.followSslRedirects(allowRedirect);
        builder.followRedirects(allowRedirect);

        // Each built client gets a new CookieManager, so cookies set through one client are not
        // seen by another.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        builder.cookieJar(new JavaNetCookieJar(cookieManager));

        return builder.build();
    }

    private void initClient(boolean allowRedirect) {
        client = buildClient(allowRedirect);
    }

    public OkHttpClient getClient() {
        return client;
    }
}
