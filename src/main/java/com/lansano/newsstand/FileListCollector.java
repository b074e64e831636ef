/*
 * Reads a file-list XML from the given path, acting as the XmlParser handler. Each FILE start tag
 * that passes the optional section filter becomes a string table in files, with path set to "."
 * and a fresh itemGUID that is also the key in flags.
 */
package com.lansano.newsstand;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

/**
 * Parses an xml file list and collects a table for each FILE element,
 * optionally restricted to the sections in sectionFilter. Each table gets
 * a generated itemGUID, whose status flag starts at "0".
 */
public class FileListCollector implements XmlParser.XmlHandler {
    Hashtable entries;
    public ArrayList files;
    String path;
    Hashtable sectionFilter;
    Hashtable flags;
    int count;
    public FileListCollector(String xmlPath) {
        path = xmlPath;
        files = new ArrayList();
        count = 0;
        flags = new Hashtable();
        entries = new Hashtable();
    }

    /**
     * Clears flags and entries before each pass, but files and count are not reset, so repeated
     * calls add to earlier results. Returns the parser's success flag.
     */
    public boolean collect() {
        flags.clear();
        entries.clear();
        XmlParser parser = new XmlParser(path);
        parser.handler = this;
        return parser.parse();
    }

    @Override
    public void onElement(XmlParser parser, String name, String namespace, String qName, Map<String, String> attributes) {
        if (name.equals("FILES")) {
            return;
        }
        if (name.equals("FILE")) {
            String sectionName = (String) attributes.get("section");
            // A FILE is kept when it has no section attribute or sectionFilter is null. Otherwise
            // its section must map to a value in the filter: with a filter holding only news, a
            // FILE with section sport is skipped.
            if (sectionName != null && sectionFilter != null) {
                String value = (String) sectionFilter.get(sectionName);
                if (value == null) {
                    return;
                }
            }
            count++;
            Hashtable table = new Hashtable<String, String>(attributes);
            table.put("path", ".");
            UUID uuid = UUID.randomUUID();
            String guid = uuid.toString();
            table.put("itemGUID", guid);
            // files receives a copy of the table, and flags uses the same guid as its key, so the
            // two stay linked by itemGUID.
            files.add(new Hashtable<String, String>(table));
            flags.put(guid, "0");
        }
    }

    @Override
    public void onEnd(XmlParser parser, String name, String namespace, String qName) {
    }
}
