/*
 * Callbacks for one request: onStream gets the body to read, and onResponse gets the final result,
 * which may be null.
 */
package com.lansano.remote;

import java.io.InputStream;

import com.lansano.net.ConnectionProperties;

public interface ResponseListener  {
    public void onResponse(ConnectionProperties request, HttpResult result);
    public void onStream(InputStream responseContent, ConnectionProperties request, HttpResult result);
}
