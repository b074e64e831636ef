/*
 * Fetches a URL with a conditional HTTP GET and streams a fresh body into a temp file in the app
 * cache folder. process reads the URL and cached validators from the state's request, calls
 * download, and passes a new state holding only the DownloadResult to the next step. A 200 yields
 * the file path plus the new ETag and Last-Modified, and a 304 yields just the URL and status.
 * Other codes and I/O errors become exceptions that are logged and end the chain.
 */
package com.belnodex.platform.cor.net.download;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.ConfigException;
import com.belnodex.platform.errors.ErrorCodeException;
import com.belnodex.platform.logging.Logger;
import com.belnodex.platform.net.http.NetworkUtils;
import com.belnodex.platform.net.request.BaseRequest.DownloadResult;
import com.belnodex.platform.storage2.AppStorage;
import com.belnodex.platform.i.file.FsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FileDownloadHandler extends ProcessingStep<ProcessingState, ProcessingState> {

    public static final String logTag = "TAG_COR_PROCESSING" + FileDownloadHandler.class.getSimpleName();

    /**
     * The count drops by one per successful download on this instance, and a failed download
     * leaves it unchanged. With a start of 1, the first successful call runs and any later call on
     * the same instance only logs.
     */
    private int retriesLeft;

    public FileDownloadHandler(int retriesLeft) {
        this.retriesLeft = retriesLeft;
    }

    @Override
    public void process(ProcessingState state, RequestContext ctx) {
        if (retriesLeft == 0) {
            // Nothing is downloaded and passToNext is not called, so the chain ends here.
            ctx.getErrorHandler().logError(getClassName(), "MAX DOWNLOAD ATTEMPTS NUMBER REACHED", null);
        } else {
            try {
                DownloadResult dwResult = download(state.getRequest().getUrl(), state.getRequest().getTag(), state.getRequest().getPath());
                retriesLeft--;
                // A fresh state replaces the incoming one, so only the download result reaches
                // later steps and anything set on the old state by earlier steps is dropped.
                state = new ProcessingState();
                state.setRequest(dwResult);
                passToNext(state, ctx);
            } catch (ConfigException cx) {
                ctx.getErrorHandler().logError(getClassName(), cx.getMessage(), cx);
            } catch (ErrorCodeException cx) {
                ctx.getErrorHandler().logError(getClassName(), cx.getMessage(), cx);
            }
        }

    }

    public DownloadResult download(String url, String tag, String date) throws ConfigException, ErrorCodeException {
        Logger.log(logTag, "downloadFile: " + url);
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = null;

        try {
            int statusCode;
            URL src = new URL(url);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(src.openConnection());
            NetworkUtils.configure(connection);
            connection.setRequestMethod("GET");
            // Conditional request using the previously cached validators
            if (date != null) {
                connection.setRequestProperty("If-Modified-Since", date);
            }
            if (tag != null) {
                connection.setRequestProperty("If-None-Match", tag);
            }

            // Both timeouts are 30000 ms, or 30 s, and they are set after NetworkUtils.configure,
            // so these values win over any set there.
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            statusCode = connection.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                String encoding = connection.getContentEncoding();

                // The stream is decompressed only when the server labels the body gzip, and any
                // other encoding is copied as received.
                if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(connection.getInputStream());
                } else {
                    in = connection.getInputStream();
                }
                AppStorage store = new AppStorage(AppContext.getInstance().getApplicationContext());
                File temp = null;
                // The current millisecond time serves as both prefix and suffix, and
                // createTempFile adds its own unique part, so two calls in the same millisecond
                // still get distinct files.
                long fName = System.currentTimeMillis();
                String fNameString = String.valueOf(fName);

                temp = File.createTempFile(fNameString, fNameString, store.getCacheDir());

                out = new FileOutputStream(temp);

                byte[] buffer = new byte[4096];
                int readBytes;

                // Bytes are copied in 4096-byte chunks until read returns -1 at end of stream, and
                // the file is left for later steps rather than deleted here.
                while ((readBytes = in.read(buffer)) != -1) {
                    out.write(buffer, 0, readBytes);
                }

                DownloadResult result = new DownloadResult();
                result.setFilePath(temp.getAbsolutePath());
                // These headers become the validators for the next conditional request, and either
                // one is null when the server omitted it.
                result.setTag(connection.getHeaderField("ETag"));
                result.setPath(connection.getHeaderField("Last-Modified"));
                result.setUrl(url);
                result.setStatusCode(statusCode);
                Logger.log("TAG_COR_PROCESSING", "downloadFile uri (SUCCESS): " + url);

                return result;
            } else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Nothing was downloaded, so file path, tag and path stay unset, and later steps
                // can tell this case by its status code.
                DownloadResult result = new DownloadResult();
                result.setUrl(url);
                result.setStatusCode(statusCode);
                Logger.log("SmartFileDownloaderCommand", "downloadFile uri (SUCCESS): " + url);

                return result;
            } else {
                Logger.log("SmartFileDownloaderCommand", "downloadFile uri (FAILED): " + url);
                // Any other status, including 2xx codes other than 200, is raised with its code.
                throw new ErrorCodeException(statusCode);
            }
        } catch (MalformedURLException mfx) {
            Logger.log("SmartFileDownloaderCommand", "downloadFile uri (FAILED): " + url);
            throw new ConfigException(mfx);
        } catch (IOException ioex) {
            Logger.log("SmartFileDownloaderCommand", "downloadFile uri (FAILED): " + url);
            // Network and file errors are reported as ConfigException, the same type used for a
            // malformed URL.
            throw new ConfigException(ioex);
        } finally {
            // This runs on every exit, including both return paths, so the streams and connection
            // are released; in and out are still null whenever no body was read.
            FsUtils.closeInputStream(in);
            FsUtils.closeOutputStream(out);
            FsUtils.disconnect(connection);
        }

    }

}
