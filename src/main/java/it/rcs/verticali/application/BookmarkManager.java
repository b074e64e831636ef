/*
 * Holds an in-memory index of bookmarked page numbers, nested by journal identifier, then issue
 * identifier, with a set of integer page ids per issue. loadBookmarks fills it from a JSON string
 * kept in LocalStorage under "allBookmarkIdentifier". toJson writes the same nested shape back as
 * a JSONObject, and isBookmarked and getFirstBookmarkId answer queries from the map. Instances
 * come from the protected constructor, which ManagerRegistry calls once per application.
 */
package it.rcs.verticali.application;

import android.content.Context;

import com.belnodex.platform.callback3.AppContext;
import com.belnodex.platform.callback3.LogManager;
import com.belnodex.platform.errors.NetworkException;
import com.belnodex.platform.storage.LocalStorage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkManager {

        //region members

    private Map<String, Map<String, Set<Integer>>> bookmarks;
    private LogManager logManager;
        private Context context;

    //endregion

    //region lifecycle

        protected BookmarkManager(Context context) {
        bookmarks = new HashMap<String, Map<String, Set<Integer>>>();

        // Taken from the platform component registry when the manager is built.
        logManager = (LogManager) AppContext.getInstance().getComponentRegistry().getComponent("belnoDexPlatformLogManager");
        this.context = context;
    }

    //endregion

    //region public methods

    public JSONObject toJson() throws JSONException {
        // With no bookmarks the result is an empty object, "{}".
        JSONObject result = new JSONObject();

        if (bookmarks.size() != 0) {
            Iterator<String> myJournalIdentifiers = bookmarks.keySet().iterator();
            while (myJournalIdentifiers.hasNext()) {
                String journalIdentifier = myJournalIdentifiers.next();
                Map<String, Set<Integer>> myIssueIdentifiers = bookmarks.get(journalIdentifier);

                JSONObject issuePage = new JSONObject();
                Iterator<String> issueIdentifiers = myIssueIdentifiers.keySet().iterator();
                while (issueIdentifiers.hasNext()) {
                    String issueIdentifier = issueIdentifiers.next();

                    JSONArray pageIds = new JSONArray();

                    Set<Integer> pageIdsSet = myIssueIdentifiers.get(issueIdentifier);
                    // The set is copied to an array and each page id is appended in HashSet order,
                    // so the order of the JSON array is unspecified.
                    Integer[] pageIdsInt = pageIdsSet.toArray(new Integer[pageIdsSet.size()]);

                    for (int i = 0; i < pageIdsInt.length; i++) {
                        pageIds.put(pageIdsInt[i]);
                    }

                    // Produces the same nested shape loadBookmarks reads, for example {"j1":
                    // {"i7": [3, 12]}}.
                    issuePage.put(issueIdentifier, pageIds);
                    result.put(journalIdentifier, issuePage);
                }
            }
        }

        return result;
    }

    /**
     * True only when the issue has at least one page; an issue stored with an empty set, such as
     * one loaded from an empty JSON array, reads as false.
     */
    public boolean isBookmarked(String journalIdentifier, String issueIdentifier) {

        boolean result = false;

        Map<String, Set<Integer>> myIssueIdentifiers = bookmarks.get(journalIdentifier);

        if (myIssueIdentifiers != null) {
            Set<Integer> pageIdsSet = myIssueIdentifiers.get(issueIdentifier);
            if (pageIdsSet != null && !pageIdsSet.isEmpty()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns -1 when the journal or issue is unknown or has no pages; otherwise the first page in
     * HashSet iteration order, which is not guaranteed to be the lowest page number.
     */
    public int getFirstBookmarkId(String journalIdentifier, String issueIdentifier) {
        int firstBookmarkId = -1;

        Map<String, Set<Integer>> myIssueIdentifiers = bookmarks.get(journalIdentifier);

        if (myIssueIdentifiers != null) {
            Set<Integer> pageIdsSet = myIssueIdentifiers.get(issueIdentifier);
            if (pageIdsSet != null && !pageIdsSet.isEmpty()) {
                firstBookmarkId = pageIdsSet.iterator().next();
            }
        }

        return firstBookmarkId;
    }

    public void loadBookmarks() throws NetworkException, JSONException {
        // A null result means nothing is stored, and the method then leaves the map unchanged.
        String result = LocalStorage.read(context, "allBookmarkIdentifier", String.class);
        if (result != null) {
            // Malformed JSON throws JSONException here, before the map is touched; a failure
            // further down can leave earlier journals already merged.
            JSONObject myBookmarks = new JSONObject(result);

            //Per journal identifier
            JSONArray journalIdentifiers = myBookmarks.names();
            if (journalIdentifiers != null) {
                for (int i = 0; i < journalIdentifiers.length(); i++) {

                    //dettaglio journal
                    String journalIdentifier = journalIdentifiers.getString(i);
                    // Each journal value must be a JSON object, or getJSONObject throws.
                    JSONObject myIssuesIdentifiers = myBookmarks.getJSONObject(journalIdentifier);

                    //Per issue identifier
                    JSONArray issueIdentifiers = myIssuesIdentifiers.names();
                    if (issueIdentifiers != null) {
                        for (int j = 0; j < issueIdentifiers.length(); j++) {

                            //dettaglio issue
                            String issueIdentifier = issueIdentifiers.getString(j);
                            JSONArray pagesIdentifiers = myIssuesIdentifiers.getJSONArray(issueIdentifier);
                            if (pagesIdentifiers != null) {

                                // Sized to the array length; duplicate page ids in the JSON
                                // collapse to one entry.
                                Set<Integer> pageIdentifierSet = new HashSet<Integer>(pagesIdentifiers.length());

                                //Per page identifier
                                for (int k = 0; k < pagesIdentifiers.length(); k++) {
                                    // getInt accepts numbers and numeric strings, so "5" becomes
                                    // 5, and throws for anything else.
                                    int pageIdentifier = pagesIdentifiers.getInt(k);
                                    pageIdentifierSet.add(pageIdentifier);
                                }

                                // Merges into the existing map: journals and issues not present in
                                // storage are kept, and the journal map is created on first use.
                                Map<String, Set<Integer>> journalIssueIds = bookmarks.get(journalIdentifier);
                                if (journalIssueIds == null) {
                                    journalIssueIds = new HashMap<String, Set<Integer>>();
                                    bookmarks.put(journalIdentifier, journalIssueIds);
                                }
                                // Replaces any set already held for this issue instead of merging
                                // pages, so loading twice gives the same result.
                                journalIssueIds.put(issueIdentifier, pageIdentifierSet);
                            }
                        }
                    }
                }
            }
        }
    }

    //endregion

}
