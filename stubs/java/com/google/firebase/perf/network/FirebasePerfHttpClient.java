/*
 * Stand-in for the Firebase Performance Monitoring SDK class
 * com.google.firebase.perf.network.FirebasePerfHttpClient, written for this project (it is not the
 * vendor's code). It measures nothing: execute() hands the request straight to the Apache client.
 */
package com.google.firebase.perf.network;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public class FirebasePerfHttpClient {

    private FirebasePerfHttpClient() {
    }

    /** Same as {@code client.execute(request)}. */
    public static HttpResponse execute(HttpClient client, HttpUriRequest request)
            throws IOException, ClientProtocolException {
        return client.execute(request);
    }
}
