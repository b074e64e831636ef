/*
 * Describes one issue of a product, built from string attributes that are parsed leniently into
 * numbers, and owns the ConfigLoader created for it. The callback and download methods only
 * forward to that loader. They therefore need the full constructor, because the no-argument one
 * leaves the loader null.
 */
package com.lansano.content;

import android.content.Context;

public class Edition {

    private String productName;
    private String issueDate;
    private String folder;
    private int sizeBytes;
    private long timestamp;
    private int pageCount;
    private int width, height;
    private String compression;
    private ConfigLoader downloader;
    private long lastUpdate;
    private boolean isFree;
    private boolean isPreview;
    private String prefix;

    public String getPrefix() {
        return prefix;
    }

    public boolean isPreview() {
        return isPreview;
    }

    public boolean isFree() {
        return isFree;
    }

    // definizione tipi di edizioni
    public static String TYPE_MAGAZINE = "magazine";
    public static String TYPE_DAILY = "daily";
    public static String TYPE_LOCAL = "local";
    public static String NAZIONALE_EDITION_CODE = "CORRIEREFC_NAZIONALE_WEB";


    public Edition() {
        productName = null;
        issueDate = null;
        folder = null;
        sizeBytes = 0;
        timestamp = 0;
        width = 0;
        height = 0;
        compression = "";
        downloader = null;
        lastUpdate = 0;
        pageCount = 0;
        isFree = false;
        isPreview = false;
        prefix="";
    }

    /**
     * Numeric strings that are null or malformed become 0, so a size of "12kb" stores 0. The
     * loader receives this edition, the product name, the date and the parsed timestamp, which is
     * why those fields are assigned before it.
     */
    public Edition(Context context, String productTitle, String date, String issueFolder, String len, String tm,
                   String w, String h, String cm, String repositoryUrl, String pCnt, boolean isPreview, boolean isFree, String pref) {

        this.productName = productTitle;
        this.issueDate = date;
        this.folder = issueFolder;
        sizeBytes = parseInt(len);
        timestamp = parseLong(tm);
        width = parseInt(w);
        height = parseInt(h);
        compression = cm;
        downloader = new ConfigLoader(context, this, repositoryUrl, this.productName, this.issueDate, timestamp);
        lastUpdate = 0;
        pageCount = parseInt(pCnt);
        this.isPreview = isPreview;
        this.isFree = isFree;
        this.prefix=pref;

    }


    public ConfigLoader getDownloader() {
        return downloader;
    }

    public int getPageCount() {
        return pageCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A null or non-numeric value sets lastUpdate back to 0.
     */
    public void setLastUpdate(String lastUpd) {
        this.lastUpdate = parseLong(lastUpd);
    }

    public String getProductName() {
        return productName;
    }

    public String getIssueDate() {
        return issueDate;
    }

    /**
     * Integer.parseInt throws on null as well as on bad text, and both are swallowed, so no
     * separate null check is needed.
     */
    private int parseInt(String v) {
        int ret = 0;
        try {
            ret = Integer.parseInt(v);
        } catch (Throwable tr) {
        }

        return ret;
    }

    private long parseLong(String v) {
        if (v == null)
            return 0;

        long ret = 0;
        try {
            ret = Long.parseLong(v);
        } catch (Throwable tr) {
        }

        return ret;
    }

    /**
     * Hands the listener to the loader's start method rather than only storing it.
     */
    public void setCallback(ConfigListener cb) {
        downloader.start(cb);
    }

    public void startDownload() {
        downloader.load();
    }

    public void stopDownload() {
        downloader.startFilesIndexDownload();
    }

}
