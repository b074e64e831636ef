/*
 * Holds a resource's etag and last-modified strings as plain fields with no checks; subclasses can
 * read and write them directly.
 */
package com.belnodex.platform.db.model;

public abstract class CacheInfoBase {

    protected String etag;
    protected String lastModified;

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return this.etag;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModified() {
        return this.lastModified;
    }

}
