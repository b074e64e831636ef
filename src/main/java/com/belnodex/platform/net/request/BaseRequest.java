/*
 * Gives runnable network requests a URL and a priority for the Prioritized contract, defaulting
 * the priority to 2. The nested DownloadResult carries a finished download's tag, status code,
 * URL, paths and, optionally, its bytes. Its readBody returns the in-memory bytes when they are
 * set and otherwise reads the file at filePath.
 */
package com.belnodex.platform.net.request;

import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.net.Prioritized;

import java.io.File;
import java.io.IOException;

public abstract class BaseRequest implements Prioritized, Runnable {

    protected String url;
    protected int priority;

    public BaseRequest(String url) {
        // Requests built with only a URL get priority 2.
        this(url, 2);
    }

    public BaseRequest(String url, int priority) {
        this.url = url;
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * path and filePath are separate fields. readBody uses only filePath, so setting path alone
     * does not let readBody find the file.
     */
    public static class DownloadResult {

        /**
         * File path
         */
        private String path;

        /**
         * File body raw data
         */
        private byte[] body;

        private String tag;

        private int statusCode;
        private String url;
        private String filePath;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public byte[] readBody() throws IOException {

            if(body != null) {
                return this.body;
            } else {
                // With neither body nor filePath set, new File(null) throws NullPointerException.
                File file = new File(filePath);
                return FsUtils.readFileBytes(file);
            }

        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public void setStatusCode(int code) {
            this.statusCode = code;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }

}
