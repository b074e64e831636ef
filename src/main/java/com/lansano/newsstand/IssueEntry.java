/*
 * Holds one catalog issue as IssueCatalog builds it: the issue's own attributes, all of its
 * product items in document order, and the same items split by type into customAttributes (daily),
 * localItems and magazineItems. It also keeps an index of each item's position by name. The static
 * strings are the attribute keys and type values shared with the catalog code. Item lookup is
 * either by index or by a linear scan for the first matching name.
 */
package com.lansano.newsstand;

import java.util.ArrayList;
import java.util.Hashtable;

public class IssueEntry {
        /**
         * Index of the issue in the catalog list at the time it was created.
         */
        int position;
        public Hashtable attributes;
        /**
         * The attributes of the issue's first daily item. Its presence makes later daily items
         * count as local.
         */
        public Hashtable customAttributes;
        /**
         * Every product item of the issue, of any type, in the order added.
         */
        public ArrayList <Hashtable> items = new ArrayList();
        public ArrayList <Hashtable> localItems = new ArrayList();
        public ArrayList <Hashtable> magazineItems = new ArrayList();
        /**
         * Maps an item name to its index in items.
         */
        public Hashtable itemCounts = new Hashtable();
        /**
         * nextIssue is true when the element was nextissue, not issue. duplicate is set when the
         * name was already taken, and such an entry is dropped at its end tag.
         */
        boolean nextIssue = false;
        boolean duplicate = false;
        public static String VALUE_TWO = "2";
        public static String VALUE_ZERO = "0";
        public static String VALUE_ONE = "1";
        /**
         * The flags reuse the plain value strings, so FLAG_ON is "1" and FLAG_OFF is "0".
         */
        public static String FLAG_ON = VALUE_ONE;
        public static String FLAG_OFF = VALUE_ZERO;
        public static String NAME_KEY = "name";
        public static String ISSUE_NAME_KEY = "issueName";
        public static String NAME_ATTR = "name";
        public static String TITLE_KEY = "title";
        public static String DATE_KEY = "date";
        public static String TIMESTAMP_KEY = "timestamp";
        public static String TYPE_KEY = "type";
        public static String DAYS_PUBB_KEY = "days_pubb";
        public static String INDEX_KEY = "index";
        public static String STATE_KEY = "state";
        public static String PRIORITY_KEY = "priority";
        public static String NO_PUBL_KEY = "no_pubbl";
        public static String MODE_KEY = "mode";
        public static String EDITION_TYPE_KEY = "tipoedic";
        /** Issue attribute naming the issue's cover image. */
        public static String ATTRIBUTE_KEY = "cover";

        public static String INSERTED_FROM_ARCHIVE_KEY = "insertedFromArchive";
        /** Keys of a product registered from the archive. */
        public static String PUBLICATION_KEY = "publication";
        public static String ENABLED_KEY = "enabled";
        public static String PRICE_KEY = "price";
        public static String TEST_MODE_KEY = "testMode";
        public static String DOWNLOADABLE_KEY = "downloadable";
        public static String POSITION_KEY = "position";
        public static String SIZE_KEY = "size";
        public static String COMPRESSION_KEY = "compress";
        public static String WIDTH_KEY = "width";
        public static String PREVIEW_KEY = "preview";
        public static String TYPE_ONE_PAGE_KEY = "typeOnePage";
        public static String TYPE_DAILY = "daily";
        public static String TYPE_LOCAL = "local";
        public static String TYPE_MAGAZINE = "magazine";
        public static String MODE_DAILY = "daily";
        public static String MODE_LOCAL = "local";
        public static String TYPE_SPECIAL = "speciale";

        /**
         * Returns null when the attributes table is unset or lacks the key.
         */
        public String getField(String key) {
            String value = null;
            if (attributes != null) {
                value = (String) attributes.get(key);
            }
            return value;

        }

        public Hashtable getItem(int n) {
            int count = itemCount();
            if (n >= 0 && n < count) {
                return items.get(n);
            }
            return null;
        }

        /**
         * Returns the first item whose name attribute equals name, or null. Every item scanned
         * before a match needs a name attribute, since key.equals is called on it.
         */
        public Hashtable findItem(String name) {
            int count = itemCount();
            for (int i = 0; i < count; i++) {
                Hashtable item = (Hashtable) getItem(i);
                String key = (String) item.get(IssueEntry.NAME_ATTR);
                if (key.equals(name)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Behaves like getItem: null outside 0..itemCount()-1.
         */
        public Hashtable getItemByIndex(int n) {
            int count = itemCount();
            if (n >= 0 && n < count) {
                return items.get(n);
            }
            return null;
        }

        /**
         * Same linear scan as findItem, returning the first match by name, or null.
         */
        public Hashtable findItemByName(String name) {
            int count = itemCount();
            for (int i = 0; i < count; i++) {
                Hashtable item = (Hashtable) getItemByIndex(i);
                String key = (String) item.get(IssueEntry.NAME_ATTR);
                if (key.equals(name)) {
                    return item;
                }
            }
            return null;
        }

        public int itemCount() {
            return (items != null) ? items.size() : 0;
        }



}
