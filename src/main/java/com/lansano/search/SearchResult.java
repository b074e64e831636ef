package com.lansano.search;

/**
 * One hit of a search in the issue: where it is (date, section, page) and what (title, signature).
 */
public class SearchResult {
    /**
     * Built by SearchManager.search, each field holds an attribute of a result element as read,
     * and is null when that attribute is absent.
     */
    private final String date, dateString, section, page, pageString, title, signature;

    /**
     * The arguments come in the order SearchManager.search reads the attributes.
     */
    public SearchResult(String date, String dateString, String section, String page, String pageString,
                        String title, String signature) {
        this.date = date;
        this.dateString = dateString;
        this.section = section;
        this.page = page;
        this.pageString = pageString;
        this.title = title;
        this.signature = signature;
    }

    public String getDate() { return date; }
    public String getDateString() { return dateString; }
    public String getSection() { return section; }
    public String getPage() { return page; }
    public String getPageString() { return pageString; }
    public String getTitle() { return title; }
    /** null when the article has no signature. */
    public String getSignature() { return signature; }
}
