/*
 * Stand-in for the Firebase Performance Monitoring SDK class
 * com.google.firebase.perf.network.FirebasePerfOkHttpClient, written for this project (it is not
 * the vendor's code). It measures nothing: enqueue() hands the call straight to OkHttp.
 */
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {

    private FirebasePerfOkHttpClient() {
    }

    /** Same as {@code call.enqueue(callback)}. */
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
