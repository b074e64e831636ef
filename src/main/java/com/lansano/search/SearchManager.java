package com.lansano.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last search: its query and its results, read by the search list.
 */
public class SearchManager {
    private static final SearchManager instance = new SearchManager();
    private String query = "";
    private List<SearchResult> results = new ArrayList<>();

    public static SearchManager getInstance() {
        return instance;
    }

    public synchronized void setResults(String query, List<SearchResult> results) {
        this.query = query == null ? "" : query;
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
    }

    public synchronized String getQuery() {
        return query;
    }

    public synchronized List<SearchResult> getResults() {
        return results;
    }
}
