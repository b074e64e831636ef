/*
 * Maps WebView requests for file URLs under a themes path onto the app's staging template folder.
 * It serves them as a WebResourceResponse with a MIME type picked from the extension. Any other
 * URL yields null, leaving the request to the caller. isInsideFolder keeps served files within
 * that folder.
 */
package com.belnodex.platform.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.belnodex.platform.conf.AppConstants.Folders.Folder;
import com.belnodex.platform.conf.AppConstants.MimeTypes;
import com.belnodex.platform.storage2.AppStorage;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThemeResourceLoader {

    private static final AtomicInteger requestCounter = new AtomicInteger(1);

    public static WebResourceResponse loadThemeResource(Context context, String resourceUrl) throws IOException {
        if(resourceUrl.startsWith("file://") && resourceUrl.contains("/themes/")) {

            String themePath = resourceUrl.substring(resourceUrl.indexOf("/themes/"));

            AppStorage appStorage = new AppStorage(context);
            File themeDir = appStorage.getFolder(Folder.FOLDER_STAGING_TEMPLATE);
            String fileName = themeDir.getAbsolutePath() + themePath;

            // Both the raw and the percent-decoded path are checked, so a dot-dot segment written
            // either way cannot resolve outside the folder.
            if(!isInsideFolder(themeDir, fileName) || !isInsideFolder(themeDir, Uri.decode(fileName))) {
                throw new IOException("Resource outside theme folder: " + resourceUrl);
            }

            String ext;
            String mimeType;
            int index;
            String newUrl = "file://" + fileName;
            if((index = newUrl.lastIndexOf('.')) > 0) {
                ext = newUrl.substring(index + 1);
                mimeType = MimeTypes.getMimeType(ext);
            } else {
                // estensione nulla, per cui setto default mimetype
                mimeType = "text/html";
            }

            Logger.log("TAG_FRONT_END", String.valueOf(new File(themeDir.getAbsolutePath() + themePath).exists()));

            Logger.log("TAG_FRONT_END", "WebView to load NEW resource: " + newUrl);

            InputStream inputStream = null;

            try {

                URL url = new URL(newUrl);
                inputStream = FirebasePerfUrlConnection.openStream(url);

                return new WebResourceResponse(mimeType, "UTF-8", inputStream);
            } catch (IOException e) {
                // On failure the stream is closed here; on success it is handed to the response
                // and is not closed in this method.
                FsUtils.closeInputStream(inputStream);
                throw e;
            }

        }

        return null;
    }

    private static boolean isInsideFolder(File folder, String path) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator is appended so a sibling such as /a/themes2 does not count as inside
        // /a/themes.
        return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

}
