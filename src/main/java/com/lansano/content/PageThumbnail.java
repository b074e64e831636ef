/*
 * Locates the thumbnail image for one page, derived from the page's file name, both on disk under
 * the configured folder and at a remote base URL. load either queues a background download or,
 * when offline or when no download is needed, checks the existing local file. A successful
 * download reports the server's content length, and the local check reports the file's length.
 * Both paths report through the SizeListener passed to the latest load call.
 */
package com.lansano.content;

import android.content.Context;

import com.lansano.config.PublicationManager;
import com.lansano.net.ConnectionProperties;
import com.lansano.net.DebugLog;
import com.lansano.net.NetworkUtilities;
import com.lansano.remote.HttpResult;
import com.lansano.remote.RemoteCallTask;
import com.lansano.remote.ResponseListener;

import java.io.File;
import java.io.InputStream;

/**
 * Thumbnail image for a single page, downloaded next to its local folder and reporting its size to
 * a SizeListener.
 */
public class PageThumbnail implements ResponseListener {
    private String pageKey;
    private String fileName;
    private String folderName, baseName;
    private boolean enabled;
    private int pageIndex;
    private long timestamp;
    private String localFolder;
    private String baseUrl;
    private String remoteUrl;
    private String absolutePath;
    private Context context;
    private boolean jpgOnly = false;
    private boolean disabled = false;

    /**
     * timestamp becomes 0 for a null or non-numeric tm. The absolute path is computed last, after
     * jpgOnly is set, because the thumbnail name depends on it.
     */
    public PageThumbnail(Context ctx, String pKey, String fName,
                         int pIndex, String fullName, String complexFolder, String tm,
                         String repositoryFolder, String repositoryUrl, boolean onlyJPEG, boolean dis) {
        context = ctx;
        pageKey = pKey;
        fileName = fName;
        folderName = complexFolder;
        baseName = fullName;
        pageIndex = pIndex;
        localFolder = repositoryFolder;
        baseUrl = repositoryUrl;
        remoteUrl = buildUrl();
        timestamp = parseLong(tm);
        enabled = false;
        jpgOnly = onlyJPEG;
        disabled = dis;
        updateAbsolutePath();

    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * Joins the config URL, the local folder and the resolved thumbnail name with slashes. It
     * reads PublicationManager.highDensity and the config URL when it runs, so it must run again
     * if either changes. Any failure leaves an empty path rather than a stale one.
     */
    public void updateAbsolutePath() {
        try {
            absolutePath = PublicationManager.getConfigUrl() + "/" + localFolder + "/" + resolveThumbName(fileName);

        } catch (Throwable tr) {
            absolutePath = "";
            DebugLog.logError("setAbsoluteLocalPath", 4, tr);
        }
    }

    public Long getTimestamp(){
        return timestamp;
    }

    private long parseLong(String s) {
        long val = 0;
        if (s != null) {
            try {
                val = Long.parseLong(s);
            } catch (Throwable tr) {
            }
        }
        return val;
    }

    private String resolveThumbName(String fName) {
        String retPath = fName;
        int index = retPath.toLowerCase().indexOf(".pdf");
        if (index != -1) {
            if (jpgOnly)
                return retPath.substring(0, index) + ".jpg";
            else {
                if (PublicationManager.highDensity)
                    retPath = retPath.substring(0, index) + "@2x.jpg";
                else
                    retPath = retPath.substring(0, index) + ".jpg";
            }
        }
        return retPath;
    }

    /**
     * The base URL is joined with no separator, so it must end with its own slash.
     */
    public String buildUrl(){
        StringBuffer buf = new StringBuffer().append(baseUrl);
        buf.append(resolveThumbName(fileName)); // build file name

        return buf.toString();
    }


    public void disable() {
        enabled = false;
    }

    /**
     * Only clears the enabled flag; this method does not touch a request that is already queued.
     */
    public void cancel() {
        disable();
    }

    private ConnectionProperties buildRequest() {
        ConnectionProperties properties = new ConnectionProperties();
        properties.addProperty("mainURL", buildUrl());
        properties.addProperty("fileName", resolveThumbName(fileName));
        properties.addProperty("localFolder", localFolder);

        properties.addProperty("timeout", Integer.valueOf(15000));
        properties.addProperty("absolute_local_folder", PublicationManager.getConfigUrl());
        properties.addProperty("listener", this);
        properties.addProperty("callParse", Boolean.valueOf(false));

        // maxConnections must be numeric text when set, because Integer.parseInt would otherwise
        // throw out of buildRequest and load.
        if (AppConfiguration.enabled) {
            properties.clearCookies();
            properties.addCookie(AppConfiguration.appName,
                    AppConfiguration.appPrefix,
                    AppConfiguration.domain,
                    AppConfiguration.pathSeparator,
                    AppConfiguration.maxConnections == null ? null : Integer.valueOf(Integer.parseInt(AppConfiguration.maxConnections)),
                    AppConfiguration.secureFlag == null ? null : Boolean.valueOf(Boolean.parseBoolean(AppConfiguration.secureFlag)));

        }

        // getTimestamp boxes the primitive field, so timeStamp is always added, as 0 when no
        // usable timestamp was given.
        if (getTimestamp() != null) {
            properties.addProperty("timeStamp", getTimestamp());
        }

        if (AppConfiguration.timeToLive != null) {
            properties.addProperty("timeToLive", Integer.valueOf(AppConfiguration.timeToLive));
        }
        return properties;
    }

    private void checkLocalThumb() {
        try {
            String path = PublicationManager.getConfigUrl() + "/" + localFolder + "/" + resolveThumbName(fileName);
            File file = new File(path);
            if (file.exists() && listener!= null) {
                listener.onSize (file.length());
            }
        } catch (Throwable tr) {
            DebugLog.logError("checkLocalThumb", 4, tr);
        }
    }

    SizeListener listener;
    /**
     * A disabled thumbnail returns before storing the listener, so it never reports. When online
     * and NetworkUtilities.needToLoad accepts the built properties, the request goes to the
     * background manager with type 0.
     */
    public void load(SizeListener tl) {
        if (disabled) return;
        listener = tl;
        ConnectionProperties prop = buildRequest();

        // if online and a download is needed
        if (NetworkUtilities.isOnline(context) &&
                NetworkUtilities.needToLoad(prop)) {
            DebugLog.logDebug("AnnotationPage-loadAnnotationPage remote file: " +
                    resolveThumbName(fileName), 4);
            RemoteCallTask.backgroundManager.
                    enqueueWithType(prop, 0);

        } else {
            // When offline, or when there is nothing to fetch, the size comes from the local file
            // at the same path as getAbsolutePath. A missing file reports nothing.
            checkLocalThumb();
        }
    }

    @Override
    public void onResponse(ConnectionProperties properties, HttpResult result) {
        // Only a 200 status reports a size. Any other result, including a failed download, reports
        // nothing and does not fall back to the local file.
        if (result != null && result.statusCode == 200) {
            if (listener != null) {
                listener.onSize(result.contentLength);
            }
        }
    }

    @Override
    public void onStream(InputStream istream, ConnectionProperties properties, HttpResult result) {
        //not implemented
    }

}
