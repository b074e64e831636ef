/*
 * Downloads one file over OkHttp and reports the outcome to a RequestCallback, with an optional
 * ProgressListener for byte counts. run builds the request through NetworkUtils and enqueues it on
 * the secure client, with this object as the OkHttp callback, so onFailure or onResponse runs
 * later on OkHttp's thread. A 200 that NetworkUtils.isCacheValid accepts becomes a DownloadResult
 * passed to onResponse. A 200 it rejects and a 304 are both reported to onSuccess as status 304
 * without reading the body. Any other code goes to onProgress.
 */
package com.belnodex.platform.net.download;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.net.Prioritized;
import com.belnodex.platform.net.RequestCallback;
import com.belnodex.platform.net.request.BaseRequest;
import com.belnodex.platform.net.http.NetworkUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader extends BaseRequest implements Prioritized, Callback {

    public static final String TAG = FileDownloader.class.getSimpleName();

    private String tag;
    private String filePath;
    /**
     * Fixed at 2 by the constructor and returned by getPriority; the inherited priority field is
     * not read here.
     */
    private int priority2;
    protected RequestCallback listener;
    private ProgressListener progressListener;

    public FileDownloader(String url, String tag, String filePath,
                          RequestCallback callback, ProgressListener listener) {
        super(url);

        this.tag = tag;
        this.filePath = filePath;
        this.priority2 = 2;
        this.listener = callback;
        this.progressListener = listener;
    }

    /**
     * Reads the result's body, from memory or from its filePath, and logs it. Any exception is
     * caught and dropped, so listener.onResponse still runs afterwards.
     */
    private void saveResponse(DownloadResult result) {
        try {
            byte[] rawData = result.readBody();
            FsUtils.noOp(result.getFilePath());
            Logger.logBytes("TAG_GENERIC", rawData);
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {

        Logger.debug(TAG, "downloadFile: " + this.url);

        // Any Throwable while building or enqueuing is reported through listener.onError, since no
        // OkHttp callback will fire for a call that was never enqueued.
        try {
            Request httpRequest = NetworkUtils.buildRequest(url, filePath, tag);
            FirebasePerfOkHttpClient.enqueue(NetworkUtils.getSecureClient().newCall(httpRequest), this);
        } catch (Throwable ex) {
            listener.onError(ex);
        }

    }

    @Override
    public int getPriority() {
        return priority2;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        listener.onError(exception);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        if (response.code() == 200) {

            boolean cacheValid = NetworkUtils.isCacheValid(tag, filePath, response);
            if (cacheValid) {

                DownloadResult result = NetworkUtils.buildDownloadResult(response, progressListener, url);
                result.setUrl(url);
                result.setStatusCode(response.code());
                saveResponse(result);
                listener.onResponse(result);

            } else {

                // The body is not read on this path, so the response is closed at once; the
                // headers read next are already held in memory.
                response.close();
                if (progressListener != null) {
                    List<String> values = response.headers("Content-Length");
                    if (values != null && values.size() > 0) {
                        // A non-numeric Content-Length makes parseInt throw NumberFormatException
                        // out of onResponse. For a header of 2048 the listener receives its key,
                        // this tag, 2048 and 100.0f, marking the file as complete.
                        int fileSize = Integer.parseInt(values.get(0));
                        if (fileSize > -1) {
                            progressListener.onProgress(progressListener.getKey(),  this.tag, fileSize, 100.0f);
                        }
                    }
                }
                DownloadResult result = new DownloadResult();
                result.setTag(tag);
                result.setPath(this.filePath);
                result.setUrl(this.url);
                result.setStatusCode(304);

                listener.onSuccess(result);
            }
        } else if (response.code() == 304) {
            response.close();

            if (progressListener != null) {
                List<String> values = response.headers("Content-Length");
                if (values != null && values.size() > 0) {
                    int fileSize = Integer.parseInt(values.get(0));
                    if (fileSize > -1) {
                        progressListener.onProgress(progressListener.getKey(),  this.tag, fileSize, 100.0f);
                    }
                }
            }
            DownloadResult result = new DownloadResult();
            result.setTag(tag);
            result.setPath(this.filePath);
            result.setUrl(this.url);
            result.setStatusCode(304);

            listener.onSuccess(result);
        } else {

            response.close();
            // The HTTP status code, for example 404, is passed to listener.onProgress rather than
            // to onError.
            listener.onProgress(response.code());

        }
    }

    /**
     * Base for progress observers identified by a key fixed at construction. Within FileDownloader
     * only onProgress is called, with the key and the tag as its first two arguments.
     */
    public static abstract class ProgressListener {
        private final String key;

        public ProgressListener(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public abstract void onStarted(String tag, String targetPath, int fileSize);

        public abstract void onProgress(String tag, String targetPath, int progressInBytes, float completionPercentage);

        public abstract void onFinished(String tag, String targetPath);

        public abstract void onError(String tag, String targetPath, Exception ex);

    }
}
