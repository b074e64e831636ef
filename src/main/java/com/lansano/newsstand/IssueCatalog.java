/*
 * Loads an issue catalog XML through XmlParser and builds the issues list in document order. Each
 * issue or nextissue element opens an IssueEntry, and the product elements that follow are filed
 * under the most recent entry by addItem. When a name repeats, the later issue is flagged as a
 * duplicate, gets no products, and is dropped at its end tag. Item elements keyed by Descr fill
 * the configuration fields, and repository attribute maps are collected. load() resets the state,
 * parses basePath, then records the newest item timestamp.
 */
package com.lansano.newsstand;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class IssueCatalog  implements XmlParser.XmlHandler {
        public ArrayList<IssueEntry> issues;
        public String path;
        public String lastTimestamp;
        public String fallback;
        public double wifiBitrate;
        public double wwanBitrate;
        /**
         * Maps an issue name to its index in issues. Only the first issue with a given name is
         * entered.
         */
        public Hashtable issueIndexByName;
        /**
         * Maps a magazine item name to the list of issue names that carry it, in parse order.
         */
        public Hashtable namesByGroup;
        // version keys
        public String basePath;
        /**
         * Keyed by the item's Value, with "iPadVersion" as the stored value.
         */
        public Hashtable<String, String> versionKeys;
        public String crashIdNightly;
        public String crashIdStage;
        public String crashIdStageNs;
        public String crashIdProd;
        public String errDownloadMessage;

        public String galleryXml;
        public boolean artsNative;
        /**
         * Used as a set: each disabled layer name is a key with an empty value.
         */
        public Hashtable disabledLayers;
        public boolean createLinkHomePage;

        public String archiveUrl;
        public String archiveParUrl;
        public String oldArchiveDateTrigger;
        public long productsCheckInterval;

        /**
         * Holds the raw attribute map of each repository element, in document order.
         */
        public ArrayList repositories;

        public String searchUrl;
        public String articlesUrl;

        public int pageViewedEvent;
        public ArrayList pageArticleStatusColors;

        public IssueCatalog(String s) {
            basePath = s;
            versionKeys = new Hashtable<String, String>();
            errDownloadMessage = "MsgErrDownProd";
            // Defaults to 5 * 60 = 300 until a ProductsCheckerTimeInterval item overrides it.
            productsCheckInterval = 5 * 60;
            pageArticleStatusColors = null;
        }

        /**
         * Resets bitrates, flags and every collection, so a fresh load never mixes with an earlier
         * one. Then it parses basePath. lastTimestamp is computed even when parsing fails, from
         * whatever issues were collected.
         */
        public boolean load() {
            wifiBitrate = 0.0;
            wwanBitrate = 0.0;
            pageArticleStatusColors = null;
            pageViewedEvent = 0;
            artsNative = false;
            issues = new ArrayList();
            issueIndexByName = new Hashtable();
            namesByGroup = new Hashtable();
            disabledLayers = new Hashtable();
            repositories = new ArrayList();
            createLinkHomePage = false;
            XmlParser parser = new XmlParser(basePath);
            parser.handler = this;
            boolean result = parser.parse();
            lastTimestamp = latestTimestamp();
            return result;
        }

        /**
         * Parses a second file into the existing collections without resetting them, so load()
         * must have created them first. lastTimestamp is not recomputed here. A null argument
         * reuses the previous path.
         */
        public boolean load(String s) {
            if (s != null) {
                path = new String(s);
            }
            XmlParser parser = new XmlParser(path);
            parser.handler = this;
            return parser.parse();
        }

        /**
         * Returns null for an index outside 0..count()-1 instead of throwing.
         */
        public IssueEntry getIssue(int n) {
            int count = count();
            if (n >= 0 && n < count) {
                return issues.get(n);
            }
            return null;
        }

        public int count() {
            return (issues != null) ? issues.size() : 0;
        }

        /**
         * Scans every item of every issue and keeps the largest timestamp, compared as long
         * values, not as text. For example, "9" and "10" give "10". Each item must carry a numeric
         * timestamp attribute, or parseLong throws.
         */
        public String latestTimestamp() {
            String result = null;
            Hashtable itemAttributes;
            for (int i = 0, count=issues.size(); i < count; i++) {
                for (int k = 0, count2 = issues.get(i).items.size(); k < count2; k++) {
                    itemAttributes = issues.get(i).items.get(k);
                    if (result == null || Long.parseLong((String)itemAttributes.get("timestamp")) > Long.parseLong(result)) {
                        result = (String) (itemAttributes.get("timestamp"));
                    }
                }
            }

            return result;
        }

        @Override
        public void onElement(XmlParser parser, String name, String namespace, String qName, Map<String, String> attributes) {
            // The entry's position is its index at creation. Because only the trailing duplicate
            // is ever removed, indices stored in issueIndexByName stay valid.
            if (name.equals("issue") || name.equals("nextissue")) {
                IssueEntry entry = new IssueEntry();
                entry.attributes = new Hashtable<String, String>(attributes);
                entry.nextIssue = name.equals("nextissue");
                String issueName = (String) entry.attributes.get("name");
                entry.position = issues.size();
                issues.add(entry);
                // The first issue with a name wins. A later issue with the same name is marked
                // duplicate here and removed again in onEnd.
                if (issueIndexByName.get(issueName) == null) {
                    issueIndexByName.put(issueName, new Integer(issues.size() - 1));
                } else {
                    entry.duplicate = true;
                }
            } else if (name.equals("product") || name.equals("nextproduct")) {
                // Products attach to the last issue in the list. Those arriving under a duplicate
                // issue are discarded, because that issue is about to be removed.
                int count = issues.size();
                IssueEntry entry = issues.get(count - 1);
                if (entry != null && (entry.duplicate == false)) {
                    addItem(entry, attributes);

                }
            }
            // Item elements are matched by their Descr attribute and read whatever issue is open.
            // Items lacking Descr or Value are ignored.
            if (name.equals("item")) {
                String descr = (String)attributes.get("Descr");
                String value_ = (String)attributes.get("Value");
                if (descr != null && value_ != null) {
                    if (descr.equals("iPadVersion")) {
                        versionKeys.put(value_, descr);
                    } else if (descr.equals("iPadUrlSearch")) {
                        searchUrl = value_;
                    } else if (descr.equals("urlInfoArticlesPageService")) {
                        articlesUrl = value_;
                    } else if (descr.equals("bitrate_wifi")) {
                        // The value is parsed as float and widened to double, so "1.5" gives 1.5.
                        wifiBitrate = Float.parseFloat(value_);
                    } else if (descr.equals("bitrate_wwan")) {
                        wwanBitrate = Float.parseFloat(value_);
                    } else if (descr.equals("IdCrashNotturna")) {
                        crashIdNightly = value_;
                    } else if (descr.equals("IdCrashStage")) {
                        crashIdStage = value_;
                    } else if (descr.equals("IdCrashStageNs")) {
                        crashIdStageNs = value_;
                    } else if (descr.equals("IdCrashProd")) {
                        crashIdProd = value_;
                    } else if (descr.equals("MsgErrDownProd")) {
                        errDownloadMessage = value_;
                    } else if (descr.equals("ArtsNativi")) {
                        artsNative = Boolean.parseBoolean(value_);
                    } else if (descr.equals("xml_gallery")) {
                        galleryXml = value_;
                    } else if (descr.equals("createLinkHomePage")) {
                        createLinkHomePage = Boolean.parseBoolean(value_);
                    } else if (descr.equals("disabledLayerForDevice")) {
                        // A value of "a;b" adds the keys a and b. Keys from earlier items remain.
                        String[] disabledLayers_ = value_.split(";");
                        if (disabledLayers_ != null)
                            for (int i = 0; i < disabledLayers_.length; i++) {
                                String disLay = disabledLayers_[i];
                                disabledLayers.put(disLay, "");
                            }
                    } else if (NewsstandManager.environment != null && descr.equals("iPadUrlWebServiceArchiveProd")) {
                        if (NewsstandManager.environment.equals("PROD"))
                            archiveUrl = value_;
                    } else if (NewsstandManager.environment != null && descr.equals("iPadUrlWebServiceArchiveStage")) {
                        if (NewsstandManager.environment.equals("STAGE"))
                            archiveUrl = value_;
                    } else if (NewsstandManager.environment != null && descr.equals("iPadWebServiceArchiveProd_par")) {
                        if (NewsstandManager.environment.equals("PROD"))
                            archiveParUrl = value_;
                    } else if (NewsstandManager.environment != null && descr.equals("iPadWebServiceArchiveStage_par")) {
                        if (NewsstandManager.environment.equals("STAGE"))
                            archiveParUrl = value_;
                    } else if (descr.equals("iPadOldArchiveDateTrigger")) {
                        oldArchiveDateTrigger = value_;
                    } else if (descr.equals("ProductsCheckerTimeInterval")) {
                        productsCheckInterval = Long.parseLong(value_);
                    } else if (descr.equals("PageViewedEventAfterSS")) {
                        pageViewedEvent = Integer.parseInt(value_);
                    } else if (descr.equals("PageArticleStatusColor")) {
                        // A value of "red;green" gives the list [red, green], which replaces any
                        // earlier color list.
                        String[] colorArray = value_.split(";");
                        ArrayList aL = new ArrayList();
                        if (colorArray != null)
                            for (int i = 0; i < colorArray.length; i++) {
                                String color = colorArray[i];
                                aL.add(color);
                            }
                        pageArticleStatusColors = new ArrayList(aL);
                    }
                }
            }
            // The attribute map is stored directly, not copied.
            if (name.equals("repository")) {
                repositories.add(attributes);
            }
        }

        @Override
        public void onEnd(XmlParser parser, String name, String namespace, String qName) {
            // Runs at each issue end tag, when all of that issue's products have been seen.
            if (name.equals("issue") || name.equals("nextissue")) {
                removeDuplicateIssue();
            }
        }

        /**
         * Only the last entry is checked, since a duplicate is always the newest issue at its end
         * tag. The method always returns true.
         */
        public boolean removeDuplicateIssue() {
            if(issues!=null && (issues.size()-1)>=0)
            {
                IssueEntry entry = (IssueEntry) issues.get(issues.size() - 1);
                if (entry.duplicate == true) {
                    issues.remove(entry);
                }
            }
            return true;
        }

        /**
         * Returns a copy of the stored value, so the attribute must be present for the copy to
         * succeed. An index out of range gives null.
         */
        public String getIssueAttribute(int index, String attribute) {
            if (index >= 0 && index < issues.size()) {
                IssueEntry entry = (IssueEntry) issues.get(index);
                if (entry != null && entry.attributes != null) {
                    return new String((String) entry.attributes.get(attribute));
                }
            }
            return null;
        }

        /**
         * Reads from the daily item's attributes, which addItem stores as customAttributes. The
         * result is null when the issue has no daily item.
         */
        public String getIssueCustomAttribute(int index, String attribute) {
            if (index >= 0 && index < issues.size()) {
                IssueEntry entry = (IssueEntry) issues.get(index);
                if (entry != null && entry.customAttributes != null) {
                    return new String((String) entry.customAttributes.get(attribute));
                }
            }
            return null;
        }

        /**
         * Goes through issueIndexByName, so with repeated names it returns the first issue that
         * was kept.
         */
        public IssueEntry findIssue(String s) {
            Integer value = (Integer) issueIndexByName.get(s);
            if (value != null) {
                return (issues.get(value.intValue()));
            }
            return null;
        }

        /**
         * Finds an issue by name, then that issue's first item whose name attribute equals s2.
         * Null if either argument is null or nothing matches.
         */
        public Hashtable getSection(String s, String s2) {
            if (s != null && s2 != null) {
                IssueEntry entry = findIssue(s);
                if (entry != null) {
                    return (entry.findItemByName(s2));
                }
            }
            return null;
        }

        /**
         * Copies the product attributes and tags the copy with its issue's name. It then files the
         * copy by its type: the first daily item becomes customAttributes, local items go to
         * localItems, magazine items go to magazineItems. Every item, whatever its type, is also
         * appended to items. Each product needs a type attribute, because type.equals is called on
         * it.
         */
        public IssueEntry addItem(IssueEntry entry, Map<String, String> attributes) {
            if (entry != null) {
                Hashtable item = new Hashtable<String, String>(attributes);
                String issueName = entry.getField("name");
                String type = (String)item.get(IssueEntry.TYPE_KEY);
                String name = (String)item.get(IssueEntry.NAME_ATTR);
                item.put(IssueEntry.ISSUE_NAME_KEY, issueName);
                // once the issue has its daily item, further daily items are stored as local
                if(entry.customAttributes != null)
                    if (type.equals(IssueEntry.TYPE_DAILY)) {
                        type = IssueEntry.TYPE_LOCAL;
                        item.put(IssueEntry.TYPE_KEY, type);
                    }

                if (type.equals(IssueEntry.TYPE_DAILY)) {
                        entry.customAttributes = new Hashtable<String, String>(item);
                } else if (type.equals(IssueEntry.TYPE_LOCAL)) {
                        entry.localItems.add(item);
                } else if (type.equals(IssueEntry.TYPE_MAGAZINE)) {
                        // Records the issue under the magazine's name. For example, magazine
                        // weekend in issues A and B gives weekend → [A, B].
                        entry.magazineItems.add(item);
                        String gruppo = (String)item.get(IssueEntry.NAME_ATTR);
                        ArrayList lista = (ArrayList) namesByGroup.get(gruppo);
                        if(lista==null)
                            lista = new ArrayList();
                        lista.add(issueName);
                        namesByGroup.put(gruppo, lista);
                }

                // itemCounts maps an item name to the index it takes in items. The third item
                // stored gets 2, and a later item with the same name overwrites the entry.
                Integer countValue = new Integer(entry.items.size());
                entry.itemCounts.put(name, countValue);
                entry.items.add(item);
            }
            return entry;
        }
    }
