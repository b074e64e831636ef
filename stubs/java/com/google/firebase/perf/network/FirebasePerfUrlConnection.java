/*
 * Stand-in for the Firebase Performance Monitoring SDK class
 * com.google.firebase.perf.network.FirebasePerfUrlConnection, written for this project (it is not
 * the vendor's code). It measures nothing: instrument() returns the connection it is given and
 * openStream() simply opens the URL's stream.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Returns the given connection unchanged. */
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }

    /** Same as {@code url.openStream()}. */
    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
