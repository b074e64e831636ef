/*
 * Walks an XML document with Android's pull parser, reading from a file path or from a byte array,
 * with the path preferred when both are set. Each start tag is passed to the handler's onElement
 * with its attributes collected into a map, and each end tag to onEnd. namespace and qName are
 * always passed as null. Handler exceptions are caught as well, so parse returns true only when
 * the whole document was walked.
 */
package com.lansano.newsstand;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class XmlParser {
    byte[]data;
    String path = null;
    public XmlHandler handler = null;

    public XmlParser(String s) {
        this.path = s;
    }

    public XmlParser(byte[] b) {
        this.data = b;
    }

    /**
     * Returns false when neither source is set. Any exception opening or reading the input is
     * printed, and false is returned.
     */
    public boolean parse() {
        boolean result = false;
        try {
            InputStream is;
            if(path!=null)
                is = new FileInputStream(path);
            else if(data!=null)
                is = new ByteArrayInputStream(data);
            else
                return false;
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the document.
            parser.setInput(is, null);
            result = parseDocument(parser);
            is.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return result;
    }

    /**
     * Text and other events are skipped. With no handler, the document is still walked to the end
     * and the result is still true.
     */
    boolean parseDocument(XmlPullParser parser) {
        boolean result = false;
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (handler != null) {
                            // A fresh map is built for each start tag, so a handler may keep the
                            // map it receives.
                            Map<String, String> attributes = new HashMap<String, String>();
                            for (int i = 0, count=parser.getAttributeCount(); i < count; i++) {
                                String attribute = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i);
                                attributes.put(attribute, value);
                            }
                            handler.onElement(this, name, null, null, attributes);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (handler != null) {
                            handler.onEnd(this, name, null, null);
                        }
                        break;
                }
                event = parser.next();
            }
            result = true;
        } catch (Exception e) {
            System.out.println(e.getStackTrace().toString());
        }
        return result;
    }

    public interface XmlHandler {
        public void onElement(XmlParser parser, String name, String namespace, String qName, Map<String, String> attributes);
        public void onEnd(XmlParser parser, String name, String namespace, String qName);
    }
}
