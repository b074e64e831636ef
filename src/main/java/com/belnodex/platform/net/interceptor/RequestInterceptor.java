package com.belnodex.platform.net.interceptor;

import com.belnodex.platform.logging.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request the shared client sends and the status it gets back.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Logged only after a response arrives. When proceed throws, nothing is logged and the
        // exception goes to the caller.
        Response response = chain.proceed(request);
        Logger.debug("TAG_NETWORK", request.method() + " " + request.url() + " -> " + response.code());
        return response;
    }
}
