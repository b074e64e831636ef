package com.lansano.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.lansano.config.PublicationManager;
import com.lansano.net.DebugLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

    /**
     * A copy of the list is kept, so later changes to the caller's list do not reach the results;
     * a null query or list becomes empty.
     */
    public synchronized void setResults(String query, List<SearchResult> results) {
        this.query = query == null ? "" : query;
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
    }

    /**
     * Asks the search address (global.xml's iPadUrlSearch) for the text in the product's issue (its
     * name, yyyyMMdd), as GET ?text=&product=&issue=. Each {@code <result>} of the answer, with SearchResult's fields as its
     * attributes, is a hit. The hits become the results, and done then runs on the main thread; a
     * failed search leaves no hits. The search is reported to the reader's host (onSearch).
     */
    public void search(final String text, final String product, final String issue, final Runnable done) {
        // Tracked before the request, so a search that fails is still reported.
        PublicationManager.getInstance().trackSearch(text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SearchResult> hits = new ArrayList<>();
                try {
                    // Each value is URL-encoded as UTF-8 before it joins the query string.
                    HttpURLConnection connection = (HttpURLConnection) new URL(PublicationManager.getBasePathStatic()
                            + "?text=" + URLEncoder.encode(text, "UTF-8") + "&product=" + URLEncoder.encode(product, "UTF-8")
                            + "&issue=" + URLEncoder.encode(issue, "UTF-8")).openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        XmlPullParser parser = Xml.newPullParser();
                        // A null encoding lets the parser take it from the answer itself.
                        parser.setInput(in, null);
                        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                            if (event == XmlPullParser.START_TAG && parser.getName().equals("result")) {
                                // An attribute missing from a result gives null for that field.
                                hits.add(new SearchResult(parser.getAttributeValue(null, "date"), parser.getAttributeValue(null, "dateString"),
                                        parser.getAttributeValue(null, "section"), parser.getAttributeValue(null, "page"),
                                        parser.getAttributeValue(null, "pageString"), parser.getAttributeValue(null, "title"),
                                        parser.getAttributeValue(null, "signature")));
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    DebugLog.logError("SearchManager.search", 64, e);
                    // A failure midway drops the hits read before it, so the results are never
                    // partial.
                    hits.clear();
                }
                // The results are set and done then runs, both on the main thread, so done always
                // sees this search's results.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setResults(text, hits);
                        done.run();
                    }
                });
            }
        }).start();
    }

    public synchronized String getQuery() {
        return query;
    }

    /**
     * The stored list itself is returned; it stays the same object until the next setResults
     * replaces it.
     */
    public synchronized List<SearchResult> getResults() {
        return results;
    }
}
