package com.belnodex.platform.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnodex.platform.net.download.FileDownloader;
import com.belnodex.platform.net.request.BaseRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Connectivity checks and the helpers the requests and downloads share.
 */
public final class NetworkUtils {

    /**
     * 60 * 1000 = 60 000 ms, one minute, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 60 * 1000;

    private static OkHttpClient client;

    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like having no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Gives the same answer as isConnected.
     */
    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    /**
     * Gives the same answer as isConnected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /**
     * Updates are downloaded on wifi only.
     */
    public static boolean isUpdateNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A connected mobile network gives false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The active network's type, for the selfcare report.
     */
    public static String getNetworkInfo(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // For example "network: WIFI", or "network: none" with no active network.
        return "network: " + (info == null ? "none" : info.getTypeName());
    }

    /**
     * The shared client: redirects followed, cookies kept.
     */
    public static OkHttpClient getSecureClient() {
        return HttpClientHolder.getInstance().getClient();
    }

    /**
     * A plain default client, separate from the one getSecureClient returns. It is synchronized so
     * concurrent first calls build only one.
     */
    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static void configure(HttpURLConnection connection) {
        // Each timeout is one minute, so a stalled read fails after one minute without data, not
        // one minute in total.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
    }

    public static String getMessage(Response response) {
        return response.message();
    }

    public static String getContentType(Response response) {
        return response.header("Content-Type");
    }

    public static byte[] readBody(Response response) throws IOException {
        // Reads the whole body into memory; the body can be read only once.
        return response.body().bytes();
    }

    /**
     * A GET that sends the stored validators, so an unchanged file comes back as 304.
     */
    public static Request buildRequest(String url, String lastModified, String etag) {
        Request.Builder builder = new Request.Builder().url(url);
        // A null validator sends no header, so the server answers with the full file.
        if (etag != null) {
            builder.header("If-None-Match", etag);
        }
        if (lastModified != null) {
            builder.header("If-Modified-Since", lastModified);
        }
        return builder.build();
    }

    /**
     * True when the response is newer than the stored validators, or when there are none.
     */
    public static boolean isCacheValid(String etag, String lastModified, Response response) {
        // With no stored validators, the response always counts as new.
        if (etag == null && lastModified == null) {
            return true;
        }
        // A change in either validator is enough. A response that lacks the header counts as
        // changed: stored ETag "a" against no ETag gives true.
        return (etag != null && !etag.equals(response.header("ETag")))
                || (lastModified != null && !lastModified.equals(response.header("Last-Modified")));
    }

    /**
     * Reads the body, reporting its progress; the result's tag is the ETag and its path the
     * Last-Modified of the response.
     */
    public static BaseRequest.DownloadResult buildDownloadResult(Response response,
                                                                 FileDownloader.ProgressListener listener,
                                                                 String url) throws IOException {
        // contentLength is -1 when the length is unknown. Progress is then not reported, but start
        // and finish still are.
        int size = (int) response.body().contentLength();
        if (listener != null) {
            listener.onStarted(listener.getKey(), url, size);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The stream is closed even on failure. An exception skips onFinished and reaches the
        // caller.
        try (InputStream in = response.body().byteStream()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (listener != null && size > 0) {
                    // Example: 4096 of 8192 bytes read gives 50.0.
                    listener.onProgress(listener.getKey(), url, out.size(), 100.0f * out.size() / size);
                }
            }
        }
        if (listener != null) {
            listener.onFinished(listener.getKey(), url);
        }
        BaseRequest.DownloadResult result = new BaseRequest.DownloadResult();
        result.setBody(out.toByteArray());
        result.setTag(response.header("ETag"));
        result.setPath(response.header("Last-Modified"));
        return result;
    }

    /**
     * URL-encodes a value to hand to a page's script.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM has, so this branch only exists to satisfy the checked
            // exception.
            return value;
        }
    }
}
