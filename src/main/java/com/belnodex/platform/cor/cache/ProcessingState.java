/*
 * Mutable state handed from step to step: a download result carrying url, tag and last-modified
 * text, an updated flag, and the file a step writes its output to.
 */
package com.belnodex.platform.cor.cache;

import com.belnodex.platform.net.request.BaseRequest;

import java.io.File;

public class ProcessingState {

    private BaseRequest.DownloadResult request;

    private boolean updated;

    private File file;

    public BaseRequest.DownloadResult getRequest() {
        return request;
    }

    public void setRequest(BaseRequest.DownloadResult request) {
        this.request = request;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
